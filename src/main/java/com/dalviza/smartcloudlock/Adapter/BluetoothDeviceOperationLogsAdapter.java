/*
 * Adapts a list of BluetoothLockOperationLog entries to rows with an icon, time and content,
 * showing them in the reverse of the order given. The icon depends only on the operation type.
 * Rows are recycled through a Holder kept in the view's tag.
 */
package com.dalviza.smartcloudlock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Model.BluetoothLockOperationLog;
import com.dalviza.smartcloudlock.R;

import java.util.Collections;
import java.util.List;

public class BluetoothDeviceOperationLogsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Shares the caller's list rather than a copy, and must be non-null, as the constructor and
     * getCount use it directly.
     */
    private List<BluetoothLockOperationLog> bluetoothLockOperationLogs;

    public BluetoothDeviceOperationLogsAdapter(List<BluetoothLockOperationLog> bluetoothLockOperationLogs, Context context) {
        this.bluetoothLockOperationLogs = bluetoothLockOperationLogs;
        // Reverses the caller's list in place, because the field is the same reference, so the
        // caller sees the new order too. For example, entries a, b, c become c, b, a, and row 0
        // shows c.
        Collections.reverse(this.bluetoothLockOperationLogs);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return bluetoothLockOperationLogs.size();
    }

    @Override
    public Object getItem(int i) {
        return bluetoothLockOperationLogs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        if(view == null){
            holder = new Holder();
            // Inflates the row and caches its views only for a new row. Recycled rows reuse the
            // Holder from the tag.
            view = inflater.inflate(R.layout.item_operation_log_list, viewGroup, false);

            holder.history_icon = view.findViewById(R.id.operation_log_icon);

            holder.history_time = view.findViewById(R.id.operation_log_time);
            holder.history_content = view.findViewById(R.id.operation_log_content);

            view.setTag(holder);
        }else holder = (Holder)view.getTag();

        String time = bluetoothLockOperationLogs.get(i).getTime();
        String content = bluetoothLockOperationLogs.get(i).getContent();
        // Type 1 shows the fingerprint icon and type 0 the Bluetooth icon. Type 8 and every other
        // type show the history icon. Every branch sets an icon, so a recycled row never keeps a
        // stale one.
        switch (bluetoothLockOperationLogs.get(i).getOperationType()){
            case 1:
                holder.history_icon.setBackgroundResource(R.drawable.fingerprint);
                break;
            case 0:
                holder.history_icon.setBackgroundResource(R.drawable.bluetooth);
                break;
            case 8:
            default:
                holder.history_icon.setBackgroundResource(R.drawable.history);
                break;
        }
        holder.history_time.setText(time);
        holder.history_content.setText(content);
        return view;
    }

    class Holder{
        ImageView history_icon;
        TextView history_time;
        TextView history_content;
    }
}
