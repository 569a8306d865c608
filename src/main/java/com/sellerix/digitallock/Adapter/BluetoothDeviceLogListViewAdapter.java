/*
 * Adapts a list of lock log entries into rows that show time, title, content and an icon. The icon
 * is chosen first by log type, then by key type. Rows are recycled through a Holder stored as the
 * view's tag, so child lookups happen once per inflated row.
 */
package com.sellerix.digitallock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Model.BluetoothDeviceLog;
import com.sellerix.digitallock.R;

import java.util.List;

public class BluetoothDeviceLogListViewAdapter extends BaseAdapter{

    private LayoutInflater inflater;
    private List<BluetoothDeviceLog> bluetoothDeviceLogs;

    public BluetoothDeviceLogListViewAdapter(Context context, List<BluetoothDeviceLog> bluetoothDeviceLogs){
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
        // The row's position serves as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder = null;


        // Inflation and view lookup run only when no recycled view is offered; otherwise the
        // cached Holder is read back from the tag.
        if (null == convertView){
            holder = new Holder();
            convertView = inflater.inflate(R.layout.item_bluetoothdevice_log, parent,false);

            holder.icon = convertView.findViewById(R.id.bluetoothDeviceLog_icon);
            holder.time = convertView.findViewById(R.id.bluetoothDeviceLog_time);
            holder.title = convertView.findViewById(R.id.bluetoothDeviceLog_title);
            holder.content = convertView.findViewById(R.id.bluetoothDeviceLog_content);


            convertView.setTag(holder);
        }
        else {
            holder = (Holder)convertView.getTag();
        }

        // Log types 2, 8 and 15 take their icon from the key type. Types 13 and 14 show the
        // warning icon. Any other log type sets no icon here.
        switch (bluetoothDeviceLogs.get(position).getLogType()){

            case 2:
            case 8:
            case 15:
                // Key types 2 and 9 share the password icon. Types 1, 3 and 6 map to fingerprint,
                // card and bluetooth, and any other key type sets no icon.
                switch (bluetoothDeviceLogs.get(position).getKeyType()){
                    case 1:
                        holder.icon.setBackgroundResource(R.drawable.item_icon_fingerprint);
                        break;
                    case 2:
                    case 9:
                        holder.icon.setBackgroundResource(R.drawable.item_icon_password);
                        break;
                    case 3:
                        holder.icon.setBackgroundResource(R.drawable.item_icon_iccard);
                        break;
                    case 6:
                        holder.icon.setBackgroundResource(R.drawable.item_icon_bluetooth);
                }
                break;

            case 13:
            case 14:
                holder.icon.setBackgroundResource(R.drawable.item_icon_warning);
                break;
        }

        // Time, title and content are set for every row, whatever its log type.
        holder.time.setText(bluetoothDeviceLogs.get(position).getTime());
        holder.title.setText(bluetoothDeviceLogs.get(position).getTitle());
        holder.content.setText(bluetoothDeviceLogs.get(position).getContent());

        return convertView;
    }

    class Holder{
        ImageView icon;
        TextView title;
        TextView time;
        TextView content;
    }
}
