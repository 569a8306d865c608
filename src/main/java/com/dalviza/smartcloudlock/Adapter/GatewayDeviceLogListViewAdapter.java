/*
 * Shows a gateway device's log entries, one row per GatewayDeviceLog, with an icon chosen from the
 * entry's icon type plus its time, title and body. Row views are inflated once and reused through
 * a Holder tag, and every bind rewrites all four views.
 */
package com.dalviza.smartcloudlock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Model.GatewayDeviceLog;
import com.dalviza.smartcloudlock.R;

import java.util.List;

public class GatewayDeviceLogListViewAdapter
        extends BaseAdapter{
    private LayoutInflater inflater;
    /**
     * Held by reference; the list is read on each getCount and getView call.
     */
    private List<GatewayDeviceLog> operationLogList;
    public GatewayDeviceLogListViewAdapter(Context context,List<GatewayDeviceLog> operationLogList){
        this.operationLogList = operationLogList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.operationLogList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.operationLogList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if(convertView == null){
            holder = new Holder();
            convertView = this.inflater.inflate(R.layout.item_gatewaydevice_log,parent,false);
            holder.icon = convertView.findViewById(R.id.gatewayDeviceLog_icon);
            holder.time = convertView.findViewById(R.id.gatewayDeviceLog_time);
            holder.title = convertView.findViewById(R.id.gatewayDeviceLog_title);
            holder.body = convertView.findViewById(R.id.gatewayDeviceLog_content);
            convertView.setTag(holder);
        }else{
            holder = (Holder)convertView.getTag();
        }
        //设置通知图标
        switch (this.operationLogList.get(position).getIconType()){
            //指纹开门图标
            case 1:
                // Icon types 1, 2, 3, 6, 7, 8 and 9 map to the fingerprint, password, card,
                // Bluetooth, phone app, alarm and notification icons; 4, 5 and any other value
                // fall to the default. The icon is set as the view's background, not its image
                // source.
                holder.icon.setBackgroundResource(R.drawable.item_icon_fingerprint);
                break;
            //密码开门图标
            case 2:
                holder.icon.setBackgroundResource(R.drawable.item_icon_password);
                break;
            //卡开门图标
            case 3:
                holder.icon.setBackgroundResource(R.drawable.item_icon_iccard);
                break;
            //蓝牙开门图标
            case 6:
                holder.icon.setBackgroundResource(R.drawable.item_icon_bluetooth);
                break;
            //手机app开门图标
            case 7:
                holder.icon.setBackgroundResource(R.drawable.item_icon_phone);
                break;
            //报警图标
            case 8:
                holder.icon.setBackgroundResource(R.drawable.item_icon_warning);
                break;
            //通知图标
            case 9:
                holder.icon.setBackgroundResource(R.drawable.item_icon_notificate);
                break;
            //其他类型无图标
            default:
                // Resource id 0 removes the background, so a recycled row that showed another
                // entry's icon is left blank.
                holder.icon.setBackgroundResource(0);
                break;
        }
        // The time comes from the model as a string and is shown as given, with no formatting
        // here.
        holder.time.setText(this.operationLogList.get(position).getTime());
        holder.title.setText(this.operationLogList.get(position).getTitle());
        holder.body.setText(this.operationLogList.get(position).getBody());

        return convertView;
    }

    /**
     * Per-row cache of the four child views, stored with setTag and read back with getTag on
     * reuse.
     */
    class Holder{
        ImageView icon;
        TextView  time;
        TextView  title;
        TextView  body;
    }
}
