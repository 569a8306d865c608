/*
 * Binds GatewayDeviceLog entries to ListView rows made of a fixed message icon, the entry's
 * content and its time. A Holder cached in the row's tag avoids view lookups on recycled rows, and
 * every bind rewrites all three views. Unlike GatewayDeviceLogListViewAdapter over the same model,
 * it ignores the icon type and shows content rather than title and body.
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

public class OperationLogListViewAdapter extends BaseAdapter {
    private Context context;
    private List<GatewayDeviceLog> operationLogList;

    private LayoutInflater inflater;

    public OperationLogListViewAdapter(Context context, List<GatewayDeviceLog> operationLogList){
        this.context = context;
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


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder viewHolder;
        if (convertView == null){
            viewHolder = new Holder();
            convertView = inflater.inflate(R.layout.item_operationlog,parent,false);
            viewHolder.operationLog_type = convertView.findViewById(R.id.operationLog_type);
            viewHolder.operationLog_name = convertView.findViewById(R.id.operationLog_name);
            viewHolder.operationLog_time = convertView.findViewById(R.id.operationLog_time);

            convertView.setTag(viewHolder);
        }else {
            viewHolder = (Holder) convertView.getTag();
        }

        String operationLogContent = operationLogList.get(position).getContent();
        String operationLogTime = operationLogList.get(position).getTime();
        // The icon is a fixed background, the same for every entry whatever its type.
        viewHolder.operationLog_type.setBackgroundResource(R.drawable.message_notify);
        // getContent fills the view held as operationLog_name, and getTime fills the time view; a
        // null value shows empty text.
        viewHolder.operationLog_name.setText(operationLogContent);
        viewHolder.operationLog_time.setText(operationLogTime);
        return convertView;
    }

    /**
     * Caches one row's icon and two text views, found once at inflation.
     */
    class Holder{
        ImageView operationLog_type;
        TextView operationLog_name;
        TextView operationLog_time;
    }
}
