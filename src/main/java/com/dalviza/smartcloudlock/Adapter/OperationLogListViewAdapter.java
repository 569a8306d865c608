/*
 * Shows operation log entries, one row per GatewayDeviceLog, each with a fixed message icon, the
 * entry's content as its name, and its time. It uses the same model as the gateway device log list
 * but reads getContent instead of the title and body fields. Rows are recycled through a Holder
 * stored as the view tag.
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

public class OperationLogListViewAdapter
        extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<GatewayDeviceLog> operationLogList;
    /**
     * Keeps the caller's list itself, not a copy.
     */
    public OperationLogListViewAdapter(Context context, List<GatewayDeviceLog> operationLogList){
        this.context = context;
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
            convertView = this.inflater.inflate(R.layout.item_operationlog,parent,false);
            holder.operationLog_type  = convertView.findViewById(R.id.operationLog_type);
            holder.operationLog_name  = convertView.findViewById(R.id.operationLog_name);
            holder.operationLog_time  = convertView.findViewById(R.id.operationLog_time);

            convertView.setTag(holder);
        }else{
            holder = (Holder)convertView.getTag();
        }

        // Content and time are taken as strings and shown unchanged; a null value displays as
        // empty text.
        String operationLogContent = this.operationLogList.get(position).getContent();
        String operationLogTime = this.operationLogList.get(position).getTime();

        // The same background icon is shown on every row, whatever the entry holds.
        holder.operationLog_type.setBackgroundResource(R.drawable.message_notify);
        holder.operationLog_name.setText(operationLogContent);
        holder.operationLog_time.setText(operationLogTime);
        return convertView;
    }

    /**
     * Caches the three child views so that recycled rows skip findViewById.
     */
    class Holder{
        //消息类型
        ImageView operationLog_type;
        //消息标题
        TextView operationLog_name;
        //消息的时间
        TextView operationLog_time;
    }
}
