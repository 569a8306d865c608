/*
 * Binds GatewayDeviceKey entries to ListView rows that show a key's name, user type, key type and
 * number, plus a modify button. getView maps the numeric user type and key type to fixed labels.
 * When the key has no usable name, it builds a fallback name from the type label and the id. The
 * modify button is shown only for temporary users or password keys, and pressing it hands the
 * row's entry to the listener given to the constructor.
 */
package com.sellerix.digitallock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Model.GatewayDeviceKey;
import com.sellerix.digitallock.R;

import java.util.List;

public class DeviceKeyListAdapter extends BaseAdapter {
    private Context context;

    /**
     * Called from click handlers without a null check, so a null listener throws once a visible
     * button is pressed.
     */
    private onItemModifyClickListener onItemModifyClickListener;

    private List<GatewayDeviceKey> lockUsers;

    private LayoutInflater inflater;

    public interface onItemModifyClickListener{
        void onModify(GatewayDeviceKey gatewayDeviceKey);
    }


    public DeviceKeyListAdapter(Context context, List<GatewayDeviceKey> lockUsers, onItemModifyClickListener onItemModifyClickListener){
        this.context = context;
        this.lockUsers = lockUsers;
        this.onItemModifyClickListener = onItemModifyClickListener;
        this.inflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return lockUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return lockUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder viewHolder;
        if (convertView == null){
            viewHolder = new Holder();
            convertView = inflater.inflate(R.layout.item_devicekeylist,parent,false);
            viewHolder.key_icon = convertView.findViewById(R.id.device_key_list_key_icon);
            viewHolder.key_name = convertView.findViewById(R.id.device_key_list_key_name);
            viewHolder.key_user_type = convertView.findViewById(R.id.device_key_list_key_user_type);
            viewHolder.key_type = convertView.findViewById(R.id.device_key_list_key_type);
            viewHolder.key_id = convertView.findViewById(R.id.device_key_list_key_id);
            viewHolder.key_modify = convertView.findViewById(R.id.device_key_list_key_modify);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (Holder) convertView.getTag();
        }
        String deviceKeyName = lockUsers.get(position).getName();
        int deviceKeyUserType = lockUsers.get(position).getUserType();
        int deviceKeyType = lockUsers.get(position).getType();

        int deviceKeyId = lockUsers.get(position).getId();

        // Starts empty, so key types outside 0 to 6 leave the label blank in the fallback name and
        // in the type text.
        String deviceKeyTypeString = "";
        viewHolder.key_icon.setImageResource(R.mipmap.once_password);
        // User types 1, 2 and 3 get a label. Any other value leaves a recycled row's previous
        // label in place, because the default case sets nothing.
        switch (deviceKeyUserType){
            case 1:
                viewHolder.key_user_type.setText("普通用户");
                break;
            case 2:
                viewHolder.key_user_type.setText("管理员");
                break;
            case 3:
                viewHolder.key_user_type.setText("临时用户");
                break;
            default:
                break;
        }
        // Type 0 sets only the label string. Types 1 to 6 also write a prefixed type text, which
        // the dash form set further down replaces before the row is returned.
        switch (deviceKeyType){
            case 0:
                deviceKeyTypeString="未知";
                break;
            case 1:
                deviceKeyTypeString="指纹";
                viewHolder.key_type.setText("类型:"+deviceKeyTypeString);
                break;
            case 2:
                deviceKeyTypeString="密码";
                viewHolder.key_type.setText("类型:"+deviceKeyTypeString);
                break;
            case 3:
                deviceKeyTypeString="卡";
                viewHolder.key_type.setText("类型:"+deviceKeyTypeString);
                break;
            case 4:
                deviceKeyTypeString="钥匙";
                viewHolder.key_type.setText("类型:"+deviceKeyTypeString);
                break;
            case 5:
                deviceKeyTypeString="遥控";
                viewHolder.key_type.setText("类型:"+deviceKeyTypeString);
                break;
            case 6:
                deviceKeyTypeString="蓝牙";
                viewHolder.key_type.setText("类型:"+deviceKeyTypeString);
                break;
            default:
                break;
        }

        // A null name, or one made only of spaces, falls back to the type label followed by the
        // id. For example, type 2 with id 7 shows the case-2 label then 7. replace removes only
        // space characters, so a name made of tabs is shown as is.
        if (deviceKeyName == null){
            viewHolder.key_name.setText(deviceKeyTypeString+deviceKeyId);
        }else {
            if (deviceKeyName.replace(" ","").equalsIgnoreCase("")){
                viewHolder.key_name.setText(deviceKeyTypeString+deviceKeyId);
            }else {
                viewHolder.key_name.setText(deviceKeyName);
            }
        }

        // Both texts are set on every bind, so the type and number always come from this entry.
        viewHolder.key_type.setText("-"+deviceKeyTypeString);
        viewHolder.key_id.setText("编号<"+deviceKeyId+">-");

        //只有临时用户或密码类型的钥匙可以修改
        boolean userNotTemporary = deviceKeyUserType != 3;//3为临时用户
        boolean typeNotPassword = deviceKeyType != 2;//2为密码
        // This is a non-short-circuit AND, and the button hides only when the key is neither a
        // temporary user's nor a password. For example, user type 3 with type 1 gives false & true
        // = false, so the button shows.
        boolean notClickable = userNotTemporary&typeNotPassword;

        if (notClickable){
            // A hidden button may keep a listener from an earlier bind, but it is invisible and
            // unclickable.
            viewHolder.key_modify.setClickable(false);
            viewHolder.key_modify.setVisibility(View.INVISIBLE);
        }else {
            viewHolder.key_modify.setClickable(true);
            viewHolder.key_modify.setVisibility(View.VISIBLE);
            // The listener captures the final position and looks the entry up when pressed, so it
            // reads whatever lockUsers holds at that index at click time.
            viewHolder.key_modify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemModifyClickListener.onModify(lockUsers.get(position));
                }
            });
        }



        return convertView;
    }

    class Holder{
        ImageView key_icon;
        TextView key_name;
        TextView key_user_type;
        TextView key_type;
        TextView key_id;
        TextView key_modify;
    }
}
