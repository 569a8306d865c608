/*
 * Binds a list of Gateway models to ListView rows, one row per entry, each showing a thumbnail, a
 * name and an online indicator. getView inflates a row only when the ListView offers no recycled
 * view, caches its child views in a Holder stored as the row's tag, and then refills every field
 * from the entry at that position. The name prefers the nickname, and rows for the Bluetooth lock
 * model skip the online indicator. The adapter keeps the list it was given by reference, so
 * changes to that list show after notifyDataSetChanged.
 */
package com.sellerix.digitallock.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.sellerix.digitallock.R;

import java.util.List;

public class BondedGatewayListViewAdapter extends BaseAdapter {
    private Context context;
    private List<Gateway> gateways;
    private LayoutInflater inflater;

    public  BondedGatewayListViewAdapter(Context context,List<Gateway> gateways){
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
        Holder viewHolder;
        // A null convertView means a new row is inflated with attachToRoot false, because the
        // ListView adds the row itself. Otherwise the Holder cached in the recycled row's tag
        // avoids repeated findViewById lookups.
        if (convertView == null){
            viewHolder = new Holder();
            convertView = inflater.inflate(R.layout.item_bondedgatewaylistview,parent,false);
            viewHolder.gateway_thumbnail = convertView.findViewById(R.id.bonded_gateway_listView_gateway_thumbnail);
            viewHolder.gateway_name = convertView.findViewById(R.id.bonded_gateway_listView_gateway_name);
            viewHolder.gateway_onlineState = convertView.findViewById(R.id.bonded_gateway_listView_gateway_onlineState);
            viewHolder.gateway_onlineStatePoint = convertView.findViewById(R.id.bonded_gateway_listView_gateway_onlineStatePoint);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (Holder) convertView.getTag();
        }
        String gatewayThumbnail = gateways.get(position).getThumbnail();
        String gatewayDisplayName = gateways.get(position).getDisplayName();
        String gatewayNickName = gateways.get(position).getNickName();
        String gatewayOnlineState = gateways.get(position).getOnlineState();
        String gatewayModel = gateways.get(position).getModel();


        // The options are rebuilt on every call. They set loading and failure placeholders, memory
        // and disk caching, and RGB_565, which stores two bytes per pixel instead of four.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_onloading)
                .showImageOnFail(R.drawable.image_onfail)
                .cacheInMemory(true)        //在内存中缓存
                .cacheOnDisk(true)          //在磁盘中缓存
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoader.getInstance().displayImage(gatewayThumbnail,viewHolder.gateway_thumbnail,options);
        // A non-null nickname wins, even an empty one. Otherwise the Bluetooth lock model gets a
        // fixed string resource and any other model gets its display name. gatewayModel must not
        // be null here, or equalsIgnoreCase throws.
        if (gatewayNickName != null){
            viewHolder.gateway_name.setText(gatewayNickName);
        }else {
            if (gatewayModel.equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK_BLUETOOTH")){
                viewHolder.gateway_name.setText(R.string.bluetooth_smart_lock);
            }else {
                viewHolder.gateway_name.setText(gatewayDisplayName);
            }
        }

        // Bluetooth lock rows show no online text or dot, so a recycled row keeps none of its
        // previous gateway's.
        if (!gatewayModel.equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK_BLUETOOTH")){
            // Only "on", in any letter case, counts as online. Any other non-null state, such as
            // "off" or "", shows the offline text, colour and dot, and a null state throws here.
            if (gatewayOnlineState.equalsIgnoreCase("on")){
                viewHolder.gateway_onlineState.setText(R.string.online);
                viewHolder.gateway_onlineState.setTextColor(context.getResources().getColor(R.color.deviceOnline));
                viewHolder.gateway_onlineStatePoint.setImageResource(R.drawable.online_point);
            }else {
                viewHolder.gateway_onlineState.setText(R.string.offline);
                viewHolder.gateway_onlineState.setTextColor(context.getResources().getColor(R.color.deviceOffline));
                viewHolder.gateway_onlineStatePoint.setImageResource(R.drawable.offline_point);
            }
        }else {
            viewHolder.gateway_onlineState.setText("");
            viewHolder.gateway_onlineStatePoint.setImageDrawable(null);
        }

        return convertView;
    }

    /**
     * Holds the four child views of one inflated row, so recycled rows skip the lookups.
     */
    class Holder{
        ImageView gateway_thumbnail;
        TextView gateway_name;
        TextView gateway_onlineState;
        ImageView gateway_onlineStatePoint;
    }
}
