/*
 * Lets the user change a lock user's password by typing the old one and the new one twice, then
 * sends the change through ALinkRequestManager. onCreateView reads the target device and lock user
 * from the arguments and wires the three fields. A single text watcher shows each clear button
 * only while its field holds text. The public modifyLockUserPassword validates the fields, posts a
 * message to the host activity's handler and then sends the request. onAttach must run first,
 * because it takes that handler from a host that has to be a ModifyLockUserActivity.
 */
package com.sellerix.digitallock.Fragment;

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
import com.sellerix.digitallock.Activity.ModifyLockUserActivity;
import com.dalviza.smartcloudlock.Model.GatewayDeviceKey;
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Utils.ALinkRequestManager;

public class ModifyLockUserPasswordFragment extends Fragment {

    private String uuid;
    private String subDeviceMac;
    private GatewayDeviceKey lockUser;
    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private Button clearOldPassword;
    private Button clearNewPassword;
    private Button clearConfirmPassword;
    private Handler mHandler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must carry "uuid", "subDeviceMac" and a serializable "lockUser". lockUser
        // is only dereferenced when the request is built, so a missing one shows up at submit
        // time, not here.
        uuid = getArguments().getString("uuid");
        subDeviceMac = getArguments().getString("subDeviceMac");
        lockUser = (GatewayDeviceKey) getArguments().getSerializable("lockUser");
        final View view = inflater.inflate(R.layout.fragment_modifylockuserpassword,container,false);
        initComponent(view);
        return view;
    }

    /**
     *  初始化全部组件并添加监听器
     */
    private void initComponent(View view) {
        oldPassword = view.findViewById(R.id.modify_lock_user_password_old_password);
        newPassword = view.findViewById(R.id.modify_lock_user_password_new_password);
        confirmPassword = view.findViewById(R.id.modify_lock_user_password_confirm_password);
        clearOldPassword = view.findViewById(R.id.modify_lock_user_password_clear_old_password);
        clearNewPassword = view.findViewById(R.id.modify_lock_user_password_clear_new_password);
        clearConfirmPassword = view.findViewById(R.id.modify_lock_user_password_clear_confirm_password);

        // One watcher instance serves all three fields. afterTextChanged rechecks every field, so
        // it never needs to know which one changed.
        EditChangedListener listener = new EditChangedListener();
        oldPassword.addTextChangedListener(listener);
        newPassword.addTextChangedListener(listener);
        confirmPassword.addTextChangedListener(listener);

        // Clearing with setText("") fires the watcher, which then hides this same button.
        clearOldPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldPassword.setText("");
            }
        });
        clearNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPassword.setText("");
            }
        });

        clearConfirmPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPassword.setText("");
            }
        });
    }

    /**
     *  密码编辑框监听器，长度不为0显示删除按钮，否则隐藏
     */
    private class EditChangedListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Each edit re-evaluates all three fields, so the buttons stay in step after any change.
         * Before the first edit the buttons keep whatever visibility the layout gives them.
         */
        @Override
        public void afterTextChanged(Editable s) {

            if(oldPassword.getText().toString().equalsIgnoreCase("")){
                clearOldPassword.setVisibility(View.GONE);
            }
            else {
                clearOldPassword.setVisibility(View.VISIBLE);
            }

            if(newPassword.getText().toString().equalsIgnoreCase("")){
                clearNewPassword.setVisibility(View.GONE);
            }
            else {
                clearNewPassword.setVisibility(View.VISIBLE);
            }

            if(confirmPassword.getText().toString().equalsIgnoreCase("")){
                clearConfirmPassword.setVisibility(View.GONE);
            }
            else {
                clearConfirmPassword.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * When validation fails, only a toast is shown. Nothing reaches the handler or the network.
     */
    public void modifyLockUserPassword(){
        if(checkEditTextValid()) {

            // The message's what is the password radio-button id; the time fragment sends its own
            // radio-button id the same way. mHandler is set in onAttach and must be non-null here.
            Message msg = new Message();
            msg.what = R.id.modify_lock_user_activity_rb_password;
            mHandler.sendMessage(msg);

            // The confirm field is sent as the new password. Validation has already made it equal
            // to the new field. A failed request is told with a toast; the lock's answer arrives
            // as a push.
            ALinkRequestManager.requestModifyPassword(uuid, subDeviceMac, lockUser.getId(), oldPassword.getText().toString(), confirmPassword.getText().toString(), new ALinkRequestManager.RequestCallBack() {
                @Override
                public void onSuccess(Object object) {
                }

                @Override
                public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                    Toast.makeText(getActivity(),"修改密码失败",Toast.LENGTH_SHORT).show();
                }

            }
            );
        }
    }

    @Override
    public void onAttach(Context context) {
        // The cast needs the host to be ModifyLockUserActivity, or attaching throws
        // ClassCastException.
        super.onAttach(context);
        mHandler = ((ModifyLockUserActivity) context).mHandler;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        /**
         * API 23以下只会调用onAttach(Activity activity)方法，
         * 因此需要在此方法中重写一遍
         */
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            mHandler = ((ModifyLockUserActivity) activity).mHandler;
        }
    }

    /**
     *  对修改密码的编辑框进行检测
     */
    private boolean checkEditTextValid() {
        // The checks run in order and stop at the first failure, so only one toast appears. For
        // example, an old password of "12345" (5 characters) reports the old-password error even
        // if the new ones also differ. A length of exactly 6 passes. The final comparison uses
        // equals, so it is case-sensitive.
        boolean isValid = false;
        if(oldPassword.getText().toString().length() < 6) {
            Toast.makeText(getActivity(),"原密码长度不能少于6位",Toast.LENGTH_SHORT).show();
        }
        else if(newPassword.getText().toString().length() < 6) {
            Toast.makeText(getActivity(),"新密码长度不能少于6位",Toast.LENGTH_SHORT).show();
        }
        else if(!newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
            Toast.makeText(getActivity(),"两次输入的新密码不相同",Toast.LENGTH_SHORT).show();
        }
        else{
            isValid = true;
        }
        return isValid;
    }
}
