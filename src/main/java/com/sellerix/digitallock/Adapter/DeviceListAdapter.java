/*
 * Shows a JSON array of device descriptions as a list whose rows have an icon and a name, and
 * opens a setup screen when a row is tapped. The constructor first strips entries whose model is
 * in a fixed exclusion list and then keeps the filtered array. getView reads icon, deviceName and
 * model by position. Bluetooth lock rows open BluetoothDeviceConnectTipsActivity, and every other
 * row opens GatewayDevicePairingTipsActivity, each with the device name and model as extras.
 */
package com.sellerix.digitallock.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.smartcloudlock.Activity.BluetoothDevice.BluetoothDeviceConnectTipsActivity;
import com.dalviza.smartcloudlock.Activity.GatewayDevice.GatewayDevicePairingTipsActivity;
import com.sellerix.digitallock.R;

import java.util.Iterator;

public class DeviceListAdapter extends BaseAdapter {
    Context context;
    JSONArray jsonData;
    LayoutInflater inflater;

    public DeviceListAdapter(Context context, JSONArray jsonData){
        this.context = context;

        // Removal goes through the iterator, so entries leave the array during iteration without a
        // concurrent-modification error. The array is the caller's own object, so the caller sees
        // the filtered contents too. Every entry needs a non-null model string, since
        // equalsIgnoreCase is called on it.
        Iterator<Object> it = jsonData.iterator();
        while (it.hasNext()){
            JSONObject data = (JSONObject) it.next();
            String model = data.getString("model");
            //去掉不需要显示的型号的设备
            if (model.equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK_LOCK") ||
                    model.equalsIgnoreCase("QUALARIA_SECURITY_GATEWAY_ALOCK_GATEWAY") ||
                    model.equalsIgnoreCase("QUALARIA_SECURITY_GATEWAY_ALOCK_GATEWAY_SAFEBOX") ||
                    model.equalsIgnoreCase("QUALARIA_SECURITY_GATEWAY_SAFEBOX_TEMPLATE")||
                    model.equalsIgnoreCase("QUALARIA_SECURITY_GATEWAY_5155_GW") ||
                    model.equalsIgnoreCase("QUALARIA_SECURITY_GATEWAY_SMART_GATEWAY01") ||
                    model.equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK02")||
                    model.equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK01")){
                it.remove();
            }

        }

        // Stored after filtering, so getCount and getView see only the remaining entries.
        this.jsonData = jsonData;
        this.inflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return jsonData.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed as items; getView reads jsonData by position instead.
        return null;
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
            convertView = inflater.inflate(R.layout.item_devicelist,parent,false);
            viewHolder.device_icon = convertView.findViewById(R.id.device_list_device_icon);
            viewHolder.device_name = convertView.findViewById(R.id.device_list_device_name);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (Holder) convertView.getTag();
        }
        String deviceIcon = jsonData.getJSONObject(position).getString("icon");
        // deviceName and deviceModel are final so the click listeners below can capture them. A
        // missing model makes the comparison below throw.
        final String deviceName = jsonData.getJSONObject(position).getString("deviceName");
        final String deviceModel = jsonData.getJSONObject(position).getString("model");

        //加载图片
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_onloading)
                .showImageOnFail(R.drawable.image_onfail)
                .cacheInMemory(true)        //在内存中缓存
                .cacheOnDisk(true)          //在磁盘中缓存
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoader.getInstance().displayImage(deviceIcon,viewHolder.device_icon,options);
        //设置文本
        viewHolder.device_name.setText(deviceName);

        // A listener is set on every bind, replacing the one from the row's previous entry, so a
        // recycled row always opens the screen for its current device.
        if (deviceModel.equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK_BLUETOOTH")){
            //跳转蓝牙连接提示页面
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Extras go straight onto the intent here, while the other branch wraps the
                    // same two keys in a Bundle. Both reach the started activity as intent extras.
                    Intent intent = new Intent(context, BluetoothDeviceConnectTipsActivity.class);
                    intent.putExtra("deviceName",deviceName);
                    intent.putExtra("deviceModel",deviceModel);
                    context.startActivity(intent);
                }
            });
        }else {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, GatewayDevicePairingTipsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("deviceName",deviceName);
                    bundle.putString("deviceModel",deviceModel);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        }


        return convertView;
    }

    /**
     * Caches the icon and name views of one row, found once at inflation.
     */
    class Holder{
        ImageView device_icon;
        TextView device_name;
    }
}
