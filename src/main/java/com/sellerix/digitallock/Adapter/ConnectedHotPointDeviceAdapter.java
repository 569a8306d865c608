/*
 * Binds PhoneAPDeviceModel objects from the Aliyun device-config SDK to ListView rows. Each row
 * shows a fixed image and the entry's model field as its name. Rows are recycled through a Holder
 * stored as the view tag, and every call resets both views so a reused row shows only its own
 * entry.
 */
package com.sellerix.digitallock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap.PhoneAPDeviceModel;
import com.sellerix.digitallock.R;

import java.util.List;

public class ConnectedHotPointDeviceAdapter extends BaseAdapter {
    private Context context;
    private List<PhoneAPDeviceModel> phoneAPDeviceModels;
    private LayoutInflater inflater;

    public  ConnectedHotPointDeviceAdapter(Context context,List<PhoneAPDeviceModel> phoneAPDeviceModels){
        this.context = context;
        this.phoneAPDeviceModels = phoneAPDeviceModels;
        this.inflater = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return phoneAPDeviceModels.size();
    }

    @Override
    public Object getItem(int position) {
        return phoneAPDeviceModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder viewHolder;
        if (convertView == null){
            viewHolder = new Holder();
            convertView = inflater.inflate(R.layout.item_connected_hot_point_device,parent,false);
            viewHolder.device_image = convertView.findViewById(R.id.connected_hot_point_device_image);
            viewHolder.device_name = convertView.findViewById(R.id.connected_hot_point_device_name);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (Holder) convertView.getTag();
        }
        // The placeholder image is set on every bind, so rows never show a device-specific
        // picture.
        viewHolder.device_image.setImageResource(R.drawable.image_onloading);
        // The public model field is read directly and shown as the name; a null model leaves the
        // text empty.
        String name = phoneAPDeviceModels.get(position).model;
        viewHolder.device_name.setText(name);
        return convertView;
    }

    class Holder{
        ImageView device_image;
        TextView device_name;
    }
}
