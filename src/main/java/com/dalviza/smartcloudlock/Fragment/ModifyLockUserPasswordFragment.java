/*
 * Lets the user change one lock user's password. It reads the device uuid, the sub-device MAC and
 * a GatewayDeviceKey from the fragment arguments, builds three password fields each with its own
 * clear button, and sends the change through ALinkRequestManager.requestModifyPassword. The host
 * must be a ModifyLockUserActivity, which hands over its Handler in onAttach;
 * modifyLockUserPassword posts a message to that Handler before the request starts. One shared
 * TextWatcher shows each clear button only while its field holds text. modifyLockUserPassword is
 * public and needs both the inflated view and the Handler in place before it is called.
 */
package com.dalviza.smartcloudlock.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.dalviza.smartcloudlock.Activity.ModifyLockUserActivity;
import com.dalviza.smartcloudlock.Model.GatewayDeviceKey;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;

public class ModifyLockUserPasswordFragment extends Fragment {

    /**
     * These identify the target lock for the request and are filled from the "uuid" and
     * "subDeviceMac" arguments in onCreateView.
     */
    private String uuid;
    private String subDeviceMac;
    /**
     * This is the lock user whose password is changed; its getId() value goes into the request as
     * the third argument.
     */
    private GatewayDeviceKey lockUser;
    private EditText oldPassword,newPassword,confirmPassword;
    private Button clearOldPassword,clearNewPassword,clearConfirmPassword;
    /**
     * The host ModifyLockUserActivity supplies this in onAttach; it is null until the fragment is
     * attached, so modifyLockUserPassword cannot post before then.
     */
    private Handler mHandler;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        // getArguments() must be non-null and carry all three entries, because the request later
        // reads lockUser.getId().
        uuid = getArguments().getString("uuid");
        subDeviceMac = getArguments().getString("subDeviceMac");
        lockUser = (GatewayDeviceKey)getArguments().getSerializable("lockUser");
        View view = inflater.inflate(R.layout.fragment_modifylockuserpassword, container, false);
        initComponent(view);
        return view;
    }

    private void initComponent(View view){
        oldPassword = view.findViewById(R.id.modify_lock_user_password_old_password);
        newPassword = view.findViewById(R.id.modify_lock_user_password_new_password);
        confirmPassword = view.findViewById(R.id.modify_lock_user_password_confirm_password);
        clearOldPassword = view.findViewById(R.id.modify_lock_user_password_clear_old_password);
        clearNewPassword = view.findViewById(R.id.modify_lock_user_password_clear_new_password);
        clearConfirmPassword = view.findViewById(R.id.modify_lock_user_password_clear_confirm_password);

        // A single watcher can serve all three fields because afterTextChanged re-checks every
        // field instead of only the one that changed.
        EditChangedListener editChangedListener = new EditChangedListener();
        oldPassword.addTextChangedListener(editChangedListener);
        newPassword.addTextChangedListener(editChangedListener);
        confirmPassword.addTextChangedListener(editChangedListener);

        // Clearing a field with setText("") fires the watcher, which then hides this same clear
        // button.
        clearOldPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                oldPassword.setText("");
            }
        });
        clearNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPassword.setText("");
            }
        });
        clearConfirmPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPassword.setText("");
            }
        });
    }

    public void modifyLockUserPassword(){
        // A validation failure shows a toast and returns, so neither the Handler message nor the
        // request is sent.
        if(checkEditTextValid()) {
            Message message  = new Message();
            message.what = R.id.modify_lock_user_activity_rb_password;//表示password请求正在进行
            // The message is posted before the network call, so the activity is told the password
            // request started whether it later succeeds or fails.
            mHandler.sendMessage(message);

            // The confirm field is sent as the new password. The validation has already required
            // it to equal the new field.
            ALinkRequestManager.requestModifyPassword(uuid, subDeviceMac, lockUser.getId(), oldPassword.getText().toString(), confirmPassword.getText().toString(), new ALinkRequestManager.RequestCallBack() {
                @Override
                public void onSuccess(Object object) {

                }

                @Override
                public void onFailed(TransitoryRequest request, AError error) {
                    // The toast says that changing the password failed.
                    Toast.makeText(getActivity(),"修改密码失败",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    //检查用户输入是否合法
    private boolean checkEditTextValid(){
        // The checks run in order and only the first failure is reported. For example, an old
        // password "12345" (5 characters) gives the old-password length toast even if the two new
        // fields also differ.
        boolean result = false;
        if(oldPassword.getText().toString().length() < 6){
            Toast.makeText(getActivity(),"原密码长度不能少于6位",Toast.LENGTH_SHORT).show();
        }else if(newPassword.getText().toString().length() < 6){
            Toast.makeText(getActivity(),"新密码长度不能少于6位",Toast.LENGTH_SHORT).show();
        }else if(!newPassword.getText().toString().equals(confirmPassword.getText().toString())){
            Toast.makeText(getActivity(),"两次输入的新密码不相同",Toast.LENGTH_SHORT).show();
        }else{
            result = true;
        }
        return result;
    }

    //文本变化监听器，当文本有内容的时候，需要显示清除按键
    private class EditChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
        /**
         * This runs after an edit in any of the three fields. Until the first edit, the clear
         * buttons keep the visibility set in the layout.
         */
        @Override
        public void afterTextChanged(Editable s) {
            // equalsIgnoreCase("") is true only for empty text, so a single typed character is
            // enough to show the button.
            if(oldPassword.getText().toString().equalsIgnoreCase("")){
                clearOldPassword.setVisibility(View.GONE);
            }else{
                clearOldPassword.setVisibility(View.VISIBLE);
            }
            if(newPassword.getText().toString().equalsIgnoreCase("")){
                clearNewPassword.setVisibility(View.GONE);
            }else{
                clearNewPassword.setVisibility(View.VISIBLE);
            }
            if(confirmPassword.getText().toString().equalsIgnoreCase("")){
                clearConfirmPassword.setVisibility(View.GONE);
            }else{
                clearConfirmPassword.setVisibility(View.VISIBLE);
            }
        }
    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is a ModifyLockUserActivity. On API
        // 23 and later the framework calls this overload, and super.onAttach(context) in turn
        // calls onAttach(Activity) below.
        mHandler = ((ModifyLockUserActivity)context).mHandler;
    }

    //在api<23以下使用
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The version check stops this path from repeating the assignment on API 23 and later,
        // where the Context overload has already done it. Older platforms call only this overload.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            mHandler = ((ModifyLockUserActivity)activity).mHandler;
        }
    }

}
