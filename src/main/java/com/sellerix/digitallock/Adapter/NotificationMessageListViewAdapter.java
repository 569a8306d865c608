/*
 * Binds NotificationMessage entries to ListView rows showing a fixed notification icon, a time, a
 * title and the message text. Rows are recycled through a Holder in the view tag, and each bind
 * refills all four views. The title prefers the message's nickname and falls back to its display
 * name.
 */
package com.sellerix.digitallock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Model.NotificationMessage;
import com.sellerix.digitallock.R;

import java.util.List;

public class NotificationMessageListViewAdapter extends BaseAdapter {
    private List<NotificationMessage> notificationMessages;

    private LayoutInflater inflater;

    public NotificationMessageListViewAdapter(Context context, List<NotificationMessage> notificationMessages){
        this.notificationMessages = notificationMessages;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return notificationMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return notificationMessages.get(position);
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
            convertView = inflater.inflate(R.layout.item_notification_message,parent,false);
            viewHolder.icon = convertView.findViewById(R.id.notificationMessage_icon);
            viewHolder.time = convertView.findViewById(R.id.notificationMessage_time);
            viewHolder.title = convertView.findViewById(R.id.notificationMessage_title);
            viewHolder.content = convertView.findViewById(R.id.notificationMessage_content);


            convertView.setTag(viewHolder);
        }else {
            viewHolder = (Holder) convertView.getTag();
        }

        // The same icon is set for every message, so the icon never varies from row to row.
        viewHolder.icon.setBackgroundResource(R.drawable.item_icon_notificate);
        viewHolder.time.setText(notificationMessages.get(position).getTime());
        // Only a null nickname triggers the fallback; an empty nickname is shown as is, giving a
        // blank title.
        viewHolder.title.setText(notificationMessages.get(position).getNickName()==null?notificationMessages.get(position).getDisplayName():notificationMessages.get(position).getNickName());

        // The message text comes from getMsg unchanged.
        viewHolder.content.setText(notificationMessages.get(position).getMsg());
        return convertView;
    }

    /**
     * Caches one row's icon and three text views, found once at inflation.
     */
    class Holder{
        ImageView icon;
        TextView time;
        TextView title;
        TextView content;
    }
}
