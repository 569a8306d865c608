/*
 * Lists the devices that have connected to the phone's hotspot, one row per PhoneAPDeviceModel,
 * each showing a fixed image and the device's model field as its name. Row views are inflated once
 * and reused through a Holder stored as the view tag.
 */
package com.dalviza.smartcloudlock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap.PhoneAPDeviceModel;
import com.dalviza.smartcloudlock.R;

import java.util.List;

/**
 * 已经连接到热点的设备列表
 */

public class ConnectedHotPointDeviceAdapter
        extends BaseAdapter{
    private LayoutInflater inflater;
    private Context context;
    private List<PhoneAPDeviceModel> phoneAPDeviceModels;

    /**
     * The list is held by reference, so the rows follow its contents after the adapter is
     * notified.
     */
    public ConnectedHotPointDeviceAdapter(Context context, List<PhoneAPDeviceModel> phoneAPDeviceModels){
        this.context = context;
        this.phoneAPDeviceModels = phoneAPDeviceModels;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.phoneAPDeviceModels.size();
    }

    @Override
    public Object getItem(int position) {
        return this.phoneAPDeviceModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if(convertView == null){
            holder = new Holder();
            convertView = this.inflater.inflate(R.layout.item_connected_hot_point_device,parent,false);
            holder.device_image = convertView.findViewById(R.id.connected_hot_point_device_image);
            holder.device_name = convertView.findViewById(R.id.connected_hot_point_device_name);
            convertView.setTag(holder);
        }else{
            holder = (Holder)convertView.getTag();
        }
        // Every row gets the same loading placeholder; no image is fetched for each device.
        holder.device_image.setImageResource(R.drawable.image_onloading);
        // The public model field is shown as the name; a null model displays as empty text.
        holder.device_name.setText(this.phoneAPDeviceModels.get(position).model);

        return convertView;
    }

    class Holder{
        //设备图片
        ImageView device_image;
        //设备名称
        TextView  device_name;
    }
}
