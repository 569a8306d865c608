/*
 * Shows lock operation log entries, one row each with time, content and an icon picked by
 * operation type. The constructor reverses the given list in place. Rows therefore appear in the
 * opposite of the list's original order, and the caller's own list is reordered as well. Rows are
 * recycled through a Holder kept in the view's tag.
 */
package com.sellerix.digitallock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Model.BluetoothLockOperationLog;
import com.sellerix.digitallock.R;

import java.util.Collections;
import java.util.List;

public class BluetoothDeviceOperationLogsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<BluetoothLockOperationLog> bluetoothLockOperationLogs;

    public BluetoothDeviceOperationLogsAdapter(List<BluetoothLockOperationLog> bluetoothLockOperationLogs, Context context) {
        this.bluetoothLockOperationLogs = bluetoothLockOperationLogs;

        // Runs once at construction. Entries added to the list afterwards are not reversed, and a
        // second adapter built on the same list flips it back.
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
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder = null;

        // Inflates and caches child views only for a new row; a recycled row supplies its Holder
        // through the tag.
        if (null == convertView) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.item_operation_log_list, parent, false);

            holder.history_icon = convertView.findViewById(R.id.operation_log_icon);
            holder.history_time = convertView.findViewById(R.id.operation_log_time);
            holder.history_content = convertView.findViewById(R.id.operation_log_content);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        String time = bluetoothLockOperationLogs.get(position).getTime();
        String content = bluetoothLockOperationLogs.get(position).getContent();

        // Type 0 shows the bluetooth icon and type 1 the fingerprint icon. Type 8 and every other
        // type share the history icon.
        switch (bluetoothLockOperationLogs.get(position).getOperationType()){

            case 0:
                holder.history_icon.setBackgroundResource(R.drawable.bluetooth);
                break;
            case 1:
                holder.history_icon.setBackgroundResource(R.drawable.fingerprint);
                break;
            case 8:
                holder.history_icon.setBackgroundResource(R.drawable.history);
                break;
            default:
                holder.history_icon.setBackgroundResource(R.drawable.history);
                break;
        }

        // Time and content strings are copied as they are from the entry, with no formatting here.
        holder.history_time.setText(time);
        holder.history_content.setText(content);

        return convertView;
    }

    /**
     * Child views of one row, cached in its tag.
     */
    class Holder {
        ImageView history_icon;
        TextView history_time;
        TextView history_content;
    }
}
