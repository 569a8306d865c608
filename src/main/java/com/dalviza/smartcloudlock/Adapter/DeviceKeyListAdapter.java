/*
 * Lists a lock's user keys, one row per GatewayDeviceKey, with name, user type, key type and
 * number. getView maps the numeric user type and key type to fixed Chinese labels and builds a
 * fallback name from the key type and id when the key has no usable name. It shows a modify button
 * only for some keys, and pressing it hands that row's key to the onItemModifyClickListener given
 * to the constructor.
 */
package com.dalviza.smartcloudlock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Model.GatewayDeviceKey;
import com.dalviza.smartcloudlock.R;

import java.util.List;

/**
 * 门锁用户密钥列表
 */

public class DeviceKeyListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<GatewayDeviceKey> lockUsers;
    /**
     * Called without a null check, so it must not be null whenever a modify button can be pressed.
     */
    private onItemModifyClickListener onItemModifyClickListener;

    public DeviceKeyListAdapter(Context context, List<GatewayDeviceKey> lockUsers, onItemModifyClickListener onItemModifyClickListener){
        this.context = context;
        this.lockUsers = lockUsers;
        this.onItemModifyClickListener = onItemModifyClickListener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.lockUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return this.lockUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if(convertView == null){
            holder = new Holder();
            convertView = this.inflater.inflate(R.layout.item_devicekeylist,parent,false);
            holder.key_icon = convertView.findViewById(R.id.device_key_list_key_icon);
            holder.key_name = convertView.findViewById(R.id.device_key_list_key_name);
            holder.key_user_type = convertView.findViewById(R.id.device_key_list_key_user_type);
            holder.key_type = convertView.findViewById(R.id.device_key_list_key_type);
            holder.key_id = convertView.findViewById(R.id.device_key_list_key_id);
            holder.key_modify = convertView.findViewById(R.id.device_key_list_key_modify);
            convertView.setTag(holder);
        }else{
            holder = (Holder)convertView.getTag();
        }

        //密钥名称
        String deviceKeyName = this.lockUsers.get(position).getName();
        //用户类型
        int deviceKeyUserType = this.lockUsers.get(position).getUserType();
        //密钥类型
        int deviceKeyType = this.lockUsers.get(position).getType();
        //密钥ID
        int deviceKeyId = this.lockUsers.get(position).getId();
        //密钥类型名称
        String deviceKeyTypeString = "";
        //设置密钥前的图标
        holder.key_icon.setImageResource(R.mipmap.once_password);
        //用户类型
        switch (deviceKeyUserType){
            // User types 1, 2 and 3 become ordinary user, administrator and temporary user. Other
            // values leave key_user_type untouched, so a recycled row keeps its previous label.
            case 1:
                //普通用户
                holder.key_user_type.setText("普通用户");
                break;
            case 2:
                //管理员
                holder.key_user_type.setText("管理员");
                break;
            case 3:
                //临时用户
                holder.key_user_type.setText("临时用户");
                break;
            default:
                break;
        }
        //密钥类型
        switch (deviceKeyType){
            //未知
            case 0:
                // deviceKeyTypeString holds the key-type label used in the name fallback and in
                // the type text below; for types outside 0 to 6 it stays empty.
                deviceKeyTypeString = "未知";
                break;
            //指纹
            case 1:
                deviceKeyTypeString = "指纹";
                holder.key_type.setText("类型:指纹");
                break;
            //密码
            case 2:
                deviceKeyTypeString = "密码";
                holder.key_type.setText("类型:密码");
                break;
            //卡
            case 3:
                deviceKeyTypeString = "卡";
                holder.key_type.setText("类型:卡");
                break;
            //钥匙
            case 4:
                deviceKeyTypeString = "钥匙";
                holder.key_type.setText("类型:钥匙");
                break;
            //遥控
            case 5:
                deviceKeyTypeString = "遥控";
                holder.key_type.setText("类型:遥控");
                break;
            //蓝牙
            case 6:
                deviceKeyTypeString = "蓝牙";
                holder.key_type.setText("类型:蓝牙");
                break;
            default:
                break;
        }





        // A null name, or one that is empty once spaces are removed, is replaced by the type label
        // plus the id. A password key with id 12 shows "密码12", and an unknown type shows just
        // "12". Only ordinary spaces are removed, so a name made only of tabs is kept.
        if(deviceKeyName != null){
            if(deviceKeyName.replace(" ", "").equalsIgnoreCase("")){
                holder.key_name.setText(deviceKeyTypeString + deviceKeyId);
            }else{
                holder.key_name.setText(deviceKeyName);
            }
        }else{
            holder.key_name.setText(deviceKeyTypeString + deviceKeyId);
        }
        // For a fingerprint key with id 5, the row ends up showing "-指纹" and "编号<5>-".
        holder.key_type.setText("-" + deviceKeyTypeString);
        holder.key_id.setText("编号<" + deviceKeyId + ">-");



        // True unless the user type is 3 (temporary) or the key type is 2 (password). For example,
        // user type 1 with key type 2 gives false, so the modify button is shown.
        boolean isNormalUser = (deviceKeyUserType != 3) & (deviceKeyType != 2);
        if(isNormalUser){
            // INVISIBLE keeps the button's space in the layout, so rows line up whether or not it
            // shows.
            holder.key_modify.setClickable(false);
            holder.key_modify.setVisibility(View.INVISIBLE);

        }else{
            holder.key_modify.setClickable(true);
            holder.key_modify.setVisibility(View.VISIBLE);
            // Set again on every bind so that the position the listener captures matches the row
            // the recycled view now shows.
            holder.key_modify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemModifyClickListener.onModify(lockUsers.get(position));
                }
            });
        }




        return convertView;
    }


    class Holder{
        //密钥图标
        ImageView key_icon;
        //密钥名称
        TextView  key_name;
        //密钥用户类型
        TextView  key_user_type;
        //密钥类型
        TextView  key_type;
        //密钥的ID
        TextView  key_id;
        //是否可以修改密钥名称
        TextView  key_modify;

    }


    /**
     * 门锁密钥管理列表点击事件回调
     */
    public interface onItemModifyClickListener{
        /**
         * Receives the key taken from the list at the clicked row's position.
         */
        void onModify(GatewayDeviceKey deviceKey);
    }
}
