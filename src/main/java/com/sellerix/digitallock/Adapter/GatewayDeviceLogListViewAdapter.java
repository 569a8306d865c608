/*
 * Binds GatewayDeviceLog entries to ListView rows with an icon, a time, a title and a body.
 * getView reuses recycled rows through a Holder in the view tag. It picks the icon background from
 * the entry's numeric icon type and copies the three text fields straight from the entry. Every
 * bind sets all four views, so nothing from a recycled row's earlier entry remains.
 */
package com.sellerix.digitallock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Model.GatewayDeviceLog;
import com.sellerix.digitallock.R;

import java.util.List;

public class GatewayDeviceLogListViewAdapter extends BaseAdapter {
    private List<GatewayDeviceLog> operationLogList;

    private LayoutInflater inflater;

    public GatewayDeviceLogListViewAdapter(Context context, List<GatewayDeviceLog> operationLogList){
        this.operationLogList = operationLogList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return operationLogList.size();
    }

    @Override
    public Object getItem(int position) {
        return operationLogList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    //position 代表是listView位置索引值
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder viewHolder;
        if (convertView == null){
            viewHolder = new Holder();
            convertView = inflater.inflate(R.layout.item_gatewaydevice_log,parent,false);
            viewHolder.icon = convertView.findViewById(R.id.gatewayDeviceLog_icon);
            viewHolder.time = convertView.findViewById(R.id.gatewayDeviceLog_time);
            viewHolder.title = convertView.findViewById(R.id.gatewayDeviceLog_title);
            viewHolder.body = convertView.findViewById(R.id.gatewayDeviceLog_content);


            convertView.setTag(viewHolder);
        }else {
            viewHolder = (Holder) convertView.getTag();
        }

        // Types 4 and 5, and any value outside 1 to 9, show no icon.
        int iconType = operationLogList.get(position).getIconType();
        // Icons are set as the view background, not as its image source. Types 1, 2, 3, 6, 7, 8
        // and 9 each map to one drawable; for example, type 6 picks the Bluetooth icon.
        switch (iconType){
            case 1:
                viewHolder.icon.setBackgroundResource(R.drawable.item_icon_fingerprint);
                break;
            case 2:
                viewHolder.icon.setBackgroundResource(R.drawable.item_icon_password);
                break;
            case 3:
                viewHolder.icon.setBackgroundResource(R.drawable.item_icon_iccard);
                break;
            case 6:
                viewHolder.icon.setBackgroundResource(R.drawable.item_icon_bluetooth);
                break;
            case 7:
                viewHolder.icon.setBackgroundResource(R.drawable.item_icon_phone);
                break;
            case 8:
                viewHolder.icon.setBackgroundResource(R.drawable.item_icon_warning);
                break;
            case 9:
                viewHolder.icon.setBackgroundResource(R.drawable.item_icon_notificate);
                break;
            default:
                // Resource id 0 clears the background, so a recycled row that showed an icon turns
                // blank for unmapped types.
                viewHolder.icon.setBackgroundResource(0);
                break;
        }
        // Time, title and body are shown exactly as the entry stores them, with no formatting
        // here.
        viewHolder.time.setText(operationLogList.get(position).getTime());
        viewHolder.title.setText(operationLogList.get(position).getTitle());
        viewHolder.body.setText(operationLogList.get(position).getBody());
        return convertView;
    }

    /**
     * Caches one row's icon and its three text views, found once at inflation.
     */
    class Holder{
        ImageView icon;
        TextView time;
        TextView title;
        TextView body;
    }
}
