/*
 * Adapts a list of BluetoothDeviceLog entries to rows with an icon, time, title and content. The
 * icon is picked first by log type and, for some log types, by key type. The three text fields are
 * copied straight from the entry. Rows are recycled through a Holder kept in the view's tag.
 */
package com.dalviza.smartcloudlock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Model.BluetoothDeviceLog;
import com.dalviza.smartcloudlock.R;

import java.util.List;

public class BluetoothDeviceLogListViewAdapter extends BaseAdapter {
    private LayoutInflater inflater;// 动态布局映射
    /**
     * Held by reference and must be non-null, as getCount reads its size directly.
     */
    private List<BluetoothDeviceLog> bluetoothDeviceLogs;

    public BluetoothDeviceLogListViewAdapter(Context context, List<BluetoothDeviceLog> bluetoothDeviceLogs) {
        this.bluetoothDeviceLogs = bluetoothDeviceLogs;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return bluetoothDeviceLogs.size();
    }

    @Override
    public Object getItem(int position) {
        return bluetoothDeviceLogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if(convertView == null){
            holder = new Holder();
            convertView = inflater.inflate(R.layout.item_bluetoothdevice_log, parent, false);
            holder.icon = convertView.findViewById(R.id.bluetoothDeviceLog_icon);
            holder.time = convertView.findViewById(R.id.bluetoothDeviceLog_time);
            holder.title = convertView.findViewById(R.id.bluetoothDeviceLog_title);
            holder.content = convertView.findViewById(R.id.bluetoothDeviceLog_content);
            convertView.setTag(holder);
        }else holder = (Holder)convertView.getTag();

        // Log types 2, 8 and 15 choose the icon from the entry's key type, and 13 and 14 show the
        // warning icon. Any other log type sets no icon here.
        switch (bluetoothDeviceLogs.get(position).getLogType()) {
            case 2:
            case 8:
            case 15:
                // 按钥匙类型显示图标
                switch (bluetoothDeviceLogs.get(position).getKeyType()){
                    // Key types 3, 1 and 6 use the same card, fingerprint and Bluetooth icons as
                    // the key list. Types 2 and 9 share the password icon, and unmatched key types
                    // set no icon.
                    case 3:
                        holder.icon.setBackgroundResource(R.drawable.item_icon_iccard);
                            break;
                    case 1:
                        holder.icon.setBackgroundResource(R.drawable.item_icon_fingerprint);
                            break;
                    case 2:
                    case 9:
                        holder.icon.setBackgroundResource(R.drawable.item_icon_password);
                            break;
                    case 6:
                        holder.icon.setBackgroundResource(R.drawable.item_icon_bluetooth);
                        break;
                    default:break;
                }
                break;
            case 13:
            case 14:
                // 告警类日志
                holder.icon.setBackgroundResource(R.drawable.item_icon_warning);
                break;
            default:break;
        }
        // The texts are set on every call, so a recycled row never keeps another entry's text.
        holder.time.setText(bluetoothDeviceLogs.get(position).getTime());
        holder.title.setText(bluetoothDeviceLogs.get(position).getTitle());
        holder.content.setText(bluetoothDeviceLogs.get(position).getContent());
        return convertView;
    }

    class Holder{
        ImageView icon;
        TextView time;
        TextView title;
        TextView content;
    }
}
