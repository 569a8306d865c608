/*
 * Shows the catalogue of addable device models from a fastjson array and sends a tapped row to a
 * pairing guide. The constructor first drops a fixed set of models from the array. getView then
 * reads icon, deviceName and model from each remaining JSONObject and binds them into a recycled
 * row. The click listener, reset on every bind, opens the Bluetooth lock guide for the Bluetooth
 * lock model and the gateway pairing guide for every other model, passing name and model as
 * extras.
 */
package com.dalviza.smartcloudlock.Adapter;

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
import com.dalviza.smartcloudlock.Activity.BluetoothDevice.BluetoothDeviceConnectTipsActivity;
import com.dalviza.smartcloudlock.Activity.GatewayDevice.GatewayDevicePairingTipsActivity;
import com.dalviza.smartcloudlock.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Iterator;

public class DeviceListAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;
    JSONArray jsonData;

    public DeviceListAdapter(Context context, JSONArray jsonData) {
    	this.context=context;
    	
    	// Removing matches through the iterator edits the caller's array in place, so the caller
    	// sees the shortened array too. Every element must be a JSONObject with a non-null model,
    	// or the cast or equalsIgnoreCase throws.
    	for (Iterator iterator = jsonData.iterator(); iterator.hasNext();) {
			JSONObject objArrayItem = (JSONObject)iterator.next(); 
        	String model=objArrayItem.getString("model");
    		if (model.equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK_LOCK")
				||
				model.equalsIgnoreCase("QUALARIA_SECURITY_GATEWAY_ALOCK_GATEWAY")
    			||
    			model.equalsIgnoreCase("QUALARIA_SECURITY_GATEWAY_ALOCK_GATEWAY_SAFEBOX")
				||
				model.equalsIgnoreCase("QUALARIA_SECURITY_GATEWAY_SAFEBOX_TEMPLATE")
    			|| 
    			 model.equalsIgnoreCase("QUALARIA_SECURITY_GATEWAY_5155_GW")
				||
				model.equalsIgnoreCase("QUALARIA_SECURITY_GATEWAY_SMART_GATEWAY01")
				||
				model.equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK02")
				||
				model.equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK01")
    			) {
				//过滤掉这些产品
    			iterator.remove(); 

			}
		}
    	
        // Stored after filtering, so getCount and positions refer only to the entries that remain.
        this.jsonData = jsonData;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return jsonData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.item_devicelist, parent, false);
            holder.device_icon = convertView.findViewById(R.id.device_list_device_icon);
            holder.device_name = convertView.findViewById(R.id.device_list_device_name);
            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();

        }

        // Each field is read from the JSONObject at position; model must be present for the click
        // check below.
        String deviceIcon = jsonData.getJSONObject(position).getString("icon");
        final String deviceName = jsonData.getJSONObject(position).getString("deviceName");
        final String deviceModel = jsonData.getJSONObject(position).getString("model");

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_onloading)
                .showImageOnFail(R.drawable.image_onfail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // Uses the same loader options as the bonded gateway list: placeholder, failure image,
        // memory and disk caching, and RGB_565.
        ImageLoader.getInstance().displayImage(deviceIcon,holder.device_icon,options);

        //设置设备名称
        holder.device_name.setText(deviceName);

        //设置点击事件
        convertView.setOnClickListener(new View.OnClickListener() {
            // deviceName and deviceModel are final locals captured on each bind, so a recycled row
            // always opens the guide for the item it currently shows.
            @Override
            public void onClick(View v) {
                //跳转网关或者绑定设备的界面
                if(deviceModel.equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK_BLUETOOTH")){
                    //跳转到蓝牙锁配网的引导界面
                    Intent intent = new Intent(DeviceListAdapter.this.context, BluetoothDeviceConnectTipsActivity.class);
                    // Here the extras go directly on the intent, and in the other branch through a
                    // Bundle; both store the same two string extras under the same keys.
                    intent.putExtra("deviceName",deviceName);
                    intent.putExtra("deviceModel",deviceModel);
                    DeviceListAdapter.this.context.startActivity(intent);
                }else{
                    //跳转的网关设备配网的界面
                    Intent intent = new Intent(DeviceListAdapter.this.context, GatewayDevicePairingTipsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("deviceName",deviceName);
                    bundle.putString("deviceModel",deviceModel);
                    intent.putExtras(bundle);
                    DeviceListAdapter.this.context.startActivity(intent);
                }
            }
        });

        return convertView;
    }

    class Holder {
        ImageView device_icon;
        TextView device_name;
    }
}
