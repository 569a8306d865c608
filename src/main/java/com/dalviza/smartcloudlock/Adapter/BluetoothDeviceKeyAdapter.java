/*
 * Adapts a list of QualariaKey entries to rows that show an icon and a name by key type, the key
 * index as an ID, and an admin or user label. Rows are recycled through a Holder stored as the
 * view's tag, so getView sets every shown field on each call. The list is held by reference, so
 * each call reads whatever the caller's list holds at that moment.
 */
package com.dalviza.smartcloudlock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Model.QualariaKey;
import com.dalviza.smartcloudlock.R;

import java.util.List;

public class BluetoothDeviceKeyAdapter extends BaseAdapter{
    private LayoutInflater inflater;// 动态布局映射
    /**
     * May be null. getCount then reports 0, so the list view asks for no rows.
     */
    private List<QualariaKey> qualariaKeys;
    /**
     * Kept for the label lookups in getView.
     */
    private Context context;

    public BluetoothDeviceKeyAdapter(Context context, List<QualariaKey> qualariaKeys) {
        this.qualariaKeys = qualariaKeys;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return qualariaKeys != null? qualariaKeys.size():0;
    }

    @Override
    public QualariaKey getItem(int position) {
        return qualariaKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Inflates the row and caches its four child views only for a new row. Recycled rows reuse
        // the Holder from the tag.
        if(convertView == null){
            holder = new Holder();
            convertView = inflater.inflate(R.layout.item_bluetoothdevice_key_list, parent, false);
            holder.keyIcon = convertView.findViewById(R.id.bluetoothDeviceKeyList_icon);
            holder.keyName = convertView.findViewById(R.id.bluetoothDeviceKeyList_keyName);
            holder.keyID = convertView.findViewById(R.id.bluetoothDeviceKeyList_keyID);
            holder.keyProperty = convertView.findViewById(R.id.bluetoothDeviceKeyList_keyProperty);
            convertView.setTag(holder);
        }
        else holder = (Holder)convertView.getTag();

        // For example, keyIndex 5 gives the id label, a colon and 5.
        holder.keyID.setText(context.getResources().getString(R.string.id) + ":" + qualariaKeys.get(position).getKeyIndex());

        // Only MANAGER_PROPERTY shows the admin label. Every other value shows the user label.
        holder.keyProperty.setText(qualariaKeys.get(position).getKeyProperty()==QualariaKey.MANAGER_PROPERTY?context.getResources().getString(R.string.admin):context.getResources().getString(R.string.user));

        // Types 1, 3, 2 and 6 are fingerprint, card, password and Bluetooth. Any other type shows
        // its own name and no icon.
        switch (qualariaKeys.get(position).getKeyType()){
            case QualariaKey.FINGERPRINT_KEY: // 指纹
                holder.keyIcon.setBackgroundResource(R.drawable.item_icon_fingerprint);
                // A null or empty name falls back to the type label, a hyphen and the index. For
                // example, index 3 gives the fingerprint label followed by -3. The other three
                // cases build their fallback the same way.
                holder.keyName.setText(qualariaKeys.get(position).getKeyName()!=null && !qualariaKeys.get(position).getKeyName().equalsIgnoreCase("")?qualariaKeys.get(position).getKeyName():context.getResources().getString(R.string.fingerprint)+"-"+qualariaKeys.get(position).getKeyIndex());
                break;
            case QualariaKey.RFIC_KEY: // 感应卡
                holder.keyIcon.setBackgroundResource(R.drawable.item_icon_iccard);
                holder.keyName.setText(qualariaKeys.get(position).getKeyName()!=null && !qualariaKeys.get(position).getKeyName().equalsIgnoreCase("")?qualariaKeys.get(position).getKeyName():context.getResources().getString(R.string.proximity_card)+"-"+qualariaKeys.get(position).getKeyIndex());
                break;
            case QualariaKey.PASSWORD_KEY: // 密码
                holder.keyIcon.setBackgroundResource(R.drawable.item_icon_password);
                holder.keyName.setText(qualariaKeys.get(position).getKeyName()!=null && !qualariaKeys.get(position).getKeyName().equalsIgnoreCase("")?qualariaKeys.get(position).getKeyName():context.getResources().getString(R.string.password)+"-"+qualariaKeys.get(position).getKeyIndex());
                break;
            case QualariaKey.BLUETOOTH_KEY: // 蓝牙
                holder.keyIcon.setBackgroundResource(R.drawable.item_icon_bluetooth);
                holder.keyName.setText(qualariaKeys.get(position).getKeyName()!=null && !qualariaKeys.get(position).getKeyName().equalsIgnoreCase("")?qualariaKeys.get(position).getKeyName():context.getResources().getString(R.string.bluetooth)+"-"+qualariaKeys.get(position).getKeyIndex());
                break;
            default:
                // Resource 0 clears any icon left on a recycled row by another key type.
                holder.keyIcon.setBackgroundResource(0);
                // There is no fallback here, so a null name shows as empty text.
                holder.keyName.setText(qualariaKeys.get(position).getKeyName());
                break;
        }
        return convertView;
    }

    /**
     * Caches the row's child views, so findViewById runs once per inflated row.
     */
    class Holder{
        ImageView keyIcon;
        TextView keyID;
        TextView keyName;
        TextView keyProperty;
    }

    private String handTransform(int hand){
        String handName = "";
        switch (hand){
            case 0:
                handName = "未指定";
                break;
            case 1:
                handName = context.getString(R.string.device_fingerprint_leftHand);
                break;
            case 2:
                handName = context.getString(R.string.device_fingerprint_rightHand);
                break;
        }
        return handName;
    }

    private String fingerTransform(int finger){
        String fingerName = "";
        switch (finger){
            case 0:
                fingerName = "未指定";
                break;
            case 1:
                fingerName = context.getString(R.string.device_fingerprint_thumbFinger);
                break;
            case 2:
                fingerName = context.getString(R.string.device_fingerprint_indexFinger);
                break;
            case 3:
                fingerName = context.getString(R.string.device_fingerprint_middleFinger);
                break;
            case 4:
                fingerName = context.getString(R.string.device_fingerprint_ringFinger);
                break;
            case 5:
                fingerName = context.getString(R.string.device_fingerprint_littleFinger);
                break;
        }
        return fingerName;
    }
}
