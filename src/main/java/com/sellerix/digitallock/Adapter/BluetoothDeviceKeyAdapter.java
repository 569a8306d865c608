/*
 * Feeds a list view with one row per lock key. Each row shows the key's index, whether it is an
 * admin or user key, an icon by key type, and a display name. getView inflates a row only when no
 * recycled view is given, and caches its four child views in a Holder set as the view's tag. It
 * then fills them from the key at that position. A null key list counts as empty.
 */
package com.sellerix.digitallock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellerix.digitallock.Model.QualariaKey;
import com.sellerix.digitallock.R;

import java.util.List;

public class BluetoothDeviceKeyAdapter extends BaseAdapter{

    private LayoutInflater inflater;
    private List<QualariaKey> qualariaKeys;
    /**
     * Used to read the string resources for labels when rows are filled.
     */
    private Context context;

    public BluetoothDeviceKeyAdapter(Context context, List<QualariaKey> qualariaKeys){
        this.qualariaKeys = qualariaKeys;

        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the list shows nothing instead of reading from it.
        return qualariaKeys!=null? qualariaKeys.size():0;
    }

    @Override
    public QualariaKey getItem(int position) {
        // Position has to be below getCount(), as the list itself only asks for.
        return qualariaKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row brings its Holder in the tag, so findViewById runs only for newly
        // inflated rows.
        Holder holder = null;
        if (null == convertView){
            holder = new Holder();
            convertView = inflater.inflate(R.layout.item_bluetoothdevice_key_list,parent,false);

            holder.keyIcon = convertView.findViewById(R.id.bluetoothDeviceKeyList_icon);
            holder.keyName = convertView.findViewById(R.id.bluetoothDeviceKeyList_keyName);
            holder.keyID = convertView.findViewById(R.id.bluetoothDeviceKeyList_keyID);
            holder.keyProperty = convertView.findViewById(R.id.bluetoothDeviceKeyList_keyProperty);

            convertView.setTag(holder);
        }
        else {
            holder = (Holder)convertView.getTag();
        }

        // The id string resource is followed by a colon and the key index, so index 3 ends in
        // ":3".
        holder.keyID.setText(context.getResources().getString(R.string.id) + ":" +qualariaKeys.get(position).getKeyIndex());
        // Only MANAGER_PROPERTY shows the admin label, and every other property value shows the
        // user label.
        holder.keyProperty.setText((qualariaKeys.get(position).getKeyProperty()== QualariaKey.MANAGER_PROPERTY)? context.getResources().getString(R.string.admin):context.getResources().getString(R.string.user));
        // Types 1, 2, 3 and 6 map to fingerprint, password, card and bluetooth. Any other type
        // shows its own name and no icon.
        switch (qualariaKeys.get(position).getKeyType()){
            case QualariaKey.FINGERPRINT_KEY:
                holder.keyIcon.setBackgroundResource(R.drawable.item_icon_fingerprint);
                // A stored name is used when it is non-null and non-empty. Otherwise the row falls
                // back to the type label, a dash and the index. For example, an unnamed
                // fingerprint key with index 2 reads as the fingerprint label followed by "-2".
                // The same rule repeats for each key type below.
                holder.keyName.setText((qualariaKeys.get(position).getKeyName()!=null && !qualariaKeys.get(position).getKeyName().equalsIgnoreCase("")) ? qualariaKeys.get(position).getKeyName():context.getResources().getString(R.string.fingerprint) + "-" + qualariaKeys.get(position).getKeyIndex());
                break;
            case QualariaKey.PASSWORD_KEY:
                holder.keyIcon.setBackgroundResource(R.drawable.item_icon_password);
                holder.keyName.setText((qualariaKeys.get(position).getKeyName()!=null && !qualariaKeys.get(position).getKeyName().equalsIgnoreCase("")) ? qualariaKeys.get(position).getKeyName():context.getResources().getString(R.string.password) + "-" + qualariaKeys.get(position).getKeyIndex());
                break;
            case QualariaKey.RFIC_KEY:
                holder.keyIcon.setBackgroundResource(R.drawable.item_icon_iccard);
                holder.keyName.setText((qualariaKeys.get(position).getKeyName()!=null && !qualariaKeys.get(position).getKeyName().equalsIgnoreCase("")) ? qualariaKeys.get(position).getKeyName():context.getResources().getString(R.string.proximity_card) + "-" + qualariaKeys.get(position).getKeyIndex());
                break;
            case QualariaKey.BLUETOOTH_KEY:
                holder.keyIcon.setBackgroundResource(R.drawable.item_icon_bluetooth);
                holder.keyName.setText((qualariaKeys.get(position).getKeyName()!=null && !qualariaKeys.get(position).getKeyName().equalsIgnoreCase("")) ? qualariaKeys.get(position).getKeyName():context.getResources().getString(R.string.bluetooth) + "-" + qualariaKeys.get(position).getKeyIndex());
                break;
            default:
                // Resource 0 clears any icon left over from a recycled row of another type.
                holder.keyIcon.setBackgroundResource(0);
                holder.keyName.setText(qualariaKeys.get(position).getKeyName());
                break;
        }
        return convertView;
    }

    private String handTransform(int hand){
        String handString = "";
        switch (hand){
            case 0:
                handString = "未指定";
                break;
            case 1:
                handString = context.getString(R.string.device_fingerprint_leftHand);
                break;
            case 2:
                handString = context.getString(R.string.device_fingerprint_rightHand);
                break;
        }
        return handString;
    }

    private String fingerTransform(int finger){
        String fingerString = "";
        switch (finger){
            case 0:
                fingerString = "未指定";
                break;
            case 1:
                fingerString = context.getString(R.string.device_fingerprint_thumbFinger);
                break;
            case 2:
                fingerString = context.getString(R.string.device_fingerprint_indexFinger);
                break;
            case 3:
                fingerString = context.getString(R.string.device_fingerprint_middleFinger);
                break;
            case 4:
                fingerString = context.getString(R.string.device_fingerprint_ringFinger);
                break;
            case 5:
                fingerString = context.getString(R.string.device_fingerprint_littleFinger);
                break;
        }
        return fingerString;
    }

    /**
     * Child views of one row, created once per inflated row and kept in its tag.
     */
    class Holder{
        ImageView keyIcon;
        TextView keyName;
        TextView keyID;
        TextView keyProperty;
    }
}
