/*
 * Shows notification messages, one row per NotificationMessage, each with the same notification
 * icon, the message time, a title and the message text. Rows are recycled through a Holder stored
 * as the view tag.
 */
package com.dalviza.smartcloudlock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Model.NotificationMessage;
import com.dalviza.smartcloudlock.R;

import java.util.List;

public class NotificationMessageListViewAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<NotificationMessage> notificationMessages;
    /**
     * The list is kept by reference and read on each getCount and getView call.
     */
    public NotificationMessageListViewAdapter(Context context,List<NotificationMessage> notificationMessages){
        this.notificationMessages = notificationMessages;
        this.inflater = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return this.notificationMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.notificationMessages.get(position);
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
            convertView = this.inflater.inflate(R.layout.item_notification_message,parent,false);
            holder.icon = convertView.findViewById(R.id.notificationMessage_icon);
            holder.time = convertView.findViewById(R.id.notificationMessage_time);
            holder.title = convertView.findViewById(R.id.notificationMessage_title);
            holder.content = convertView.findViewById(R.id.notificationMessage_content);
            convertView.setTag(holder);
        }else{
            holder = (Holder)convertView.getTag();
        }
        // The icon does not depend on the message, so every row shows the same background.
        holder.icon.setBackgroundResource(R.drawable.item_icon_notificate);
        holder.time.setText(this.notificationMessages.get(position).getTime());
        // The title uses the nickname and falls back to the display name only when the nickname is
        // null; an empty nickname gives an empty title.
        holder.title.setText(this.notificationMessages.get(position).
                getNickName() == null ? this.notificationMessages.get(position).getDisplayName() :
                this.notificationMessages.get(position).getNickName());
        // getMsg supplies the body text; the item at position is fetched anew for each field.
        holder.content.setText(this.notificationMessages.get(position).getMsg());
        return convertView;
    }

    class Holder{
        ImageView icon;
        TextView  time;
        TextView  title;
        TextView  content;
    }
}
