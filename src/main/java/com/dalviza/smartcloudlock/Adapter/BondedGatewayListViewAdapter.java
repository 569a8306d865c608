/*
 * Shows bonded gateways in a ListView, one row per Gateway in the list passed in. getView inflates
 * the row layout once, caches its child views in a Holder kept as the view tag, and on each bind
 * rewrites thumbnail, name and online status from the Gateway at that position, recycled rows
 * included. Thumbnails load asynchronously through the Universal Image Loader singleton.
 */
package com.dalviza.smartcloudlock.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Model.Gateway;
import com.dalviza.smartcloudlock.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BondedGatewayListViewAdapter
        extends BaseAdapter{
    private LayoutInflater inflater;
    private List<Gateway> gateways;
    private Context context;
    /**
     * Holds the caller's list itself, so the count and rows follow its current contents once the
     * adapter is notified.
     */
    public BondedGatewayListViewAdapter(Context context, List<Gateway> gateways){
        this.context = context;
        this.gateways = gateways;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return gateways.size();
    }

    @Override
    public Object getItem(int position) {
        return gateways.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if(convertView == null){
            holder = new Holder();
            convertView = this.inflater.inflate(R.layout.item_bondedgatewaylistview,parent,false);
            holder.gateway_thumbnail = convertView.findViewById(R.id.bonded_gateway_listView_gateway_thumbnail);
            holder.gateway_name = convertView.findViewById(R.id.bonded_gateway_listView_gateway_name);
            holder.gateway_onlineState = convertView.findViewById(R.id.bonded_gateway_listView_gateway_onlineState);
            holder.gateway_onlineStatePoint = convertView.findViewById(R.id.bonded_gateway_listView_gateway_onlineStatePoint);
            convertView.setTag(holder);


        }else{
            holder = (Holder)convertView.getTag();
        }

        // getModel must not return null, since equalsIgnoreCase is called on it below; the same
        // holds for getOnlineState on models other than the Bluetooth lock.
        String gatewayThumbnail = this.gateways.get(position).getThumbnail();
        String gatewayDisplayName = this.gateways.get(position).getDisplayName();
        String gatewayNickName = this.gateways.get(position).getNickName();
        String gatewayOnlineState = this.gateways.get(position).getOnlineState();
        String gatewayModel = this.gateways.get(position).getModel();

        // Rebuilt on every bind: a placeholder while loading, a fallback image on error, memory
        // and disk caching, and RGB_565 decoding at two bytes per pixel.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_onloading)
                .showImageOnFail(R.drawable.image_onfail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoader.getInstance().displayImage(gatewayThumbnail,holder.gateway_thumbnail,options);


        // The name is chosen in this order: nickname, then the bluetooth_smart_lock string for the
        // Bluetooth lock model, then the display name. An empty nickname still wins, since only
        // null is tested.
        if(gatewayNickName != null){
            holder.gateway_name.setText(gatewayNickName);
        }else{
            if(gatewayModel.equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK_BLUETOOTH")){
                //蓝牙锁,就设置为智能蓝牙门锁
                holder.gateway_name.setText(R.string.bluetooth_smart_lock);
            }else{
                holder.gateway_name.setText(gatewayDisplayName);
            }

        }

        //蓝牙门锁不需要设置在线状态
        if(!gatewayModel.equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK_BLUETOOTH")){
            //设置当前的在线状态
            if(gatewayOnlineState.equalsIgnoreCase("on")){//网关在线
                // Only "on", in any letter case, counts as online; every other value, such as
                // "off" or "", gets the offline text, colour and dot.
                holder.gateway_onlineState.setText(R.string.online);
                holder.gateway_onlineState.setTextColor(this.context.getResources().getColor(R.color.deviceOnline));
                holder.gateway_onlineStatePoint.setImageResource(R.drawable.online_point);
            }else{//网关离线
                holder.gateway_onlineState.setText(R.string.offline);
                holder.gateway_onlineState.setTextColor(this.context.getResources().getColor(R.color.deviceOffline));
                holder.gateway_onlineStatePoint.setImageResource(R.drawable.offline_point);
            }
        }else{
            // Cleared so that a recycled row which last showed a gateway does not keep that
            // gateway's status.
            holder.gateway_onlineState.setText("");
            holder.gateway_onlineStatePoint.setImageDrawable(null);
        }


        return convertView;
    }

    class Holder{
        //网关缩略图
        ImageView gateway_thumbnail;
        //网关名称
        TextView gateway_name;
        //在线状态
        TextView gateway_onlineState;
        //在线状态图标
        ImageView gateway_onlineStatePoint;
    }
}
