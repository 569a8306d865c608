/*
 * Collects a name and a numeric password entered twice, with an optional forced-manager flag, and
 * runs a password-enrollment screen through broadcasts. Tapping save validates the two password
 * fields, shows a loading dialog and disables the button. The broadcast receiver then reacts to
 * EnrollUser result actions: it forwards a success as an "AddPassword" broadcast that carries the
 * typed name, and it finishes the activity on "SavePasswordSuccess". The receiver is meant to be
 * registered only while the fragment is started and not hidden, and onStart/onStop and
 * onHiddenChanged share that job by checking isHidden().
 */
package com.sellerix.digitallock.Fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualaria.ynblelib.clj.data.BleDevice;
import com.sellerix.digitallock.R;
import com.dalviza.smartcloudlock.Utils.DialogManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

/**
 * 添加密码的 Fragment
 */
public class BluetoothDeviceAddPasswordFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private EditText et_name, et_password, et_confirm;
    private CheckBox cb_manager;
    private Button btn_save;
    /**
     * Read from the "IsForceManager" argument and defaults to false; when true, initComponent
     * locks the manager checkbox on.
     */
    private boolean isForceManager;
    /**
     * Parcelable taken from the "BleDevice" argument each time the view is created.
     */
    private BleDevice bleDevice;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetoothdeivce_add_password, container, false);
        // Arguments are read before initComponent because initComponent uses isForceManager.
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments Bundle.
        getDataFromActivity();
        initComponent(view);
        return view;
    }

    private void getDataFromActivity() {
        bleDevice = getArguments().getParcelable("BleDevice");
        isForceManager = getArguments().getBoolean("IsForceManager", false);
    }

    private void initComponent(View view) {
        et_name = view.findViewById(R.id.bluetoothDeviceAddPasswordFragment_nameEditText);
        et_password = view.findViewById(R.id.bluetoothDeviceAddPasswordFragment_newPasswordEditText);
        et_confirm = view.findViewById(R.id.bluetoothDeviceAddPasswordFragment_confirmPasswordEditText);
        cb_manager = view.findViewById(R.id.bluetoothDeviceAddPasswordFragment_managerCheckbox);
        CheckBox cb_passwordVisible = view.findViewById(R.id.bluetoothDeviceAddPasswordFragment_newPasswordVisible);
        CheckBox cb_confirmVisible = view.findViewById(R.id.bluetoothDeviceAddPasswordFragment_confirmPasswordVisible);
        btn_save = view.findViewById(R.id.bluetoothDeviceAddPasswordFragment_saveButton);

        RelativeLayout spaceLayout = view.findViewById(R.id.bluetoothDeviceAddPasswordFragment_spaceArea);

        // Checking and then disabling the box means the user cannot clear the manager option.
        if(isForceManager) {
            cb_manager.setChecked(true);
            cb_manager.setEnabled(false);
        }

        // The blank area and the save button both go to onClick, and the two visibility checkboxes
        // go to onCheckedChanged.
        spaceLayout.setOnClickListener(this);
        cb_passwordVisible.setOnCheckedChangeListener(this);
        cb_confirmVisible.setOnCheckedChangeListener(this);
        btn_save.setOnClickListener(this);
    }

    /**
     * 隐藏时注销广播接收器，重新显示时再注册
     * @param hidden 该 fragment 是否隐藏，true 为隐藏，反之不隐藏
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding drops the receiver so a hidden fragment ignores enrollment results. Showing
        // rebuilds the same six-action filter that onStart uses.
        if(hidden)
            getActivity().unregisterReceiver(broadcastReceiver);
        else {
            IntentFilter broadcastFilter = new IntentFilter();
            broadcastFilter.addAction("EnrollUser.EOK");
            broadcastFilter.addAction("EnrollUser.EEXIST");
            broadcastFilter.addAction("EnrollUser.EADMINFULL");
            broadcastFilter.addAction("EnrollUser.EPWDFULL");
            broadcastFilter.addAction("EnrollUser.EPWDEXIST");
            broadcastFilter.addAction("SavePasswordSuccess");

            QualariaUtils.registerReceiver(getActivity(), broadcastReceiver, broadcastFilter);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("EnrollUser.EOK");
        broadcastFilter.addAction("EnrollUser.EEXIST");
        broadcastFilter.addAction("EnrollUser.EADMINFULL");
        broadcastFilter.addAction("EnrollUser.EPWDFULL");
        broadcastFilter.addAction("EnrollUser.EPWDEXIST");
        broadcastFilter.addAction("SavePasswordSuccess");

        // A hidden fragment registers when it is shown (onHiddenChanged), as onStop leaves it alone.
        if(!isHidden())
            QualariaUtils.registerReceiver(getActivity(), broadcastReceiver, broadcastFilter);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a visible fragment has a registration to drop here, because onStart and
        // onHiddenChanged register only while the fragment is not hidden.
        if(!isHidden())
            getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Each failure action dismisses the loading dialog, shows a toast and re-enables save so the
     * user can try again.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "EnrollUser.EOK":
                    // The incoming intent is reused, so any extras it already carries travel on
                    // with the typed name. The action is renamed to "AddPassword", which is not in
                    // this fragment's filter, so the resent intent does not come back to this
                    // receiver.
                    intent.putExtra("Name", et_name.getText().toString());
                    intent.setAction("AddPassword");

                    getActivity().sendBroadcast(intent);

                    // Save is re-enabled, and the "adding password" dialog is replaced by a
                    // "saving password" dialog that stays until a later action dismisses it.
                    btn_save.setEnabled(true);
                    DialogManager.getInstance().dismissLoadingDialog();
                    DialogManager.getInstance().showLoadingDialog(getActivity(), "正在保存密码", true, false);
                    break;
                case "EnrollUser.EADMINFULL":
                    Toast.makeText(getActivity(), "管理员已满", Toast.LENGTH_SHORT).show();
                    DialogManager.getInstance().dismissLoadingDialog();
                    btn_save.setEnabled(true);
                    break;
                case "EnrollUser.EPWDFULL":
                    Toast.makeText(getActivity(), "密码已满", Toast.LENGTH_SHORT).show();
                    DialogManager.getInstance().dismissLoadingDialog();
                    btn_save.setEnabled(true);
                    break;
                // Both existence codes lead to the same "password already exists" toast.
                case "EnrollUser.EEXIST":
                case "EnrollUser.EPWDEXIST":
                    Toast.makeText(getActivity(), "密码已存在", Toast.LENGTH_SHORT).show();
                    DialogManager.getInstance().dismissLoadingDialog();
                    btn_save.setEnabled(true);
                    break;
                case "SavePasswordSuccess":
                    Toast.makeText(getActivity(), "保存密码成功", Toast.LENGTH_SHORT).show();
                    DialogManager.getInstance().dismissLoadingDialog();
                    // Success closes the whole host activity, not only this fragment.
                    getActivity().finish();
                    break;
            }
        }
    };

    /**
     * 切换密码输入框的明文 / 密文显示
     * 146：数字明文显示，18：数字密码
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch(buttonView.getId()) {
            case R.id.bluetoothDeviceAddPasswordFragment_newPasswordVisible:
                // Checked shows the digits in clear text and unchecked masks them. Both branches
                // keep TYPE_CLASS_NUMBER, so the numeric keyboard stays in place.
                if(isChecked){
                    et_password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    et_password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                }
                // Changing the input type can move the caret, so it is put back after the last
                // character.
                et_password.setSelection(et_password.getText().length());
                break;
            case R.id.bluetoothDeviceAddPasswordFragment_confirmPasswordVisible:
                if(isChecked){
                    et_confirm.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    et_confirm.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                }
                et_confirm.setSelection(et_confirm.getText().length());
                break;
        }
    }

    /**
     * 检查输入框是否合法，
     * 输入框不能为空，两次输入框都要相等，且长度不少于6位
     */
    private boolean checkEditTextValid(){
        // The checks run in the order empty, match, length, and the first failure wins. For
        // example, "123" against "124" reports the mismatch rather than the length, "12345"
        // entered twice reports the six-character minimum, and "123456" entered twice passes.
        String password = et_password.getText().toString();
        String confirm = et_confirm.getText().toString();

        if(password.equalsIgnoreCase("")){
            Toast.makeText(getActivity(), "密码不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(!password.equals(confirm)){
            Toast.makeText(getActivity(), "两次密码输入不一致", Toast.LENGTH_SHORT).show();
            return false;
        }
        else {
            if(password.length() < 6){
                Toast.makeText(getActivity(), "密码长度不能少于6位字符", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bluetoothDeviceAddPasswordFragment_saveButton:
                QualariaUtils.HideKeyboard(view);
                // A valid form shows the loading dialog and disables save until the receiver
                // handles an EnrollUser result. An invalid form leaves the button enabled after
                // its toast.
                if(checkEditTextValid()){
                    DialogManager.getInstance().showLoadingDialog(getActivity(), "正在添加密码", true, false);
                    btn_save.setEnabled(false);
                }
                break;
            case R.id.bluetoothDeviceAddPasswordFragment_spaceArea:
                QualariaUtils.HideKeyboard(view);
                break;
        }
    }

}
