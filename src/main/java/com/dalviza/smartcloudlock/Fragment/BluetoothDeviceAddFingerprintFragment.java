/*
 * Runs fingerprint enrollment on a Bluetooth lock from one screen: the user picks a hand, a
 * finger, a name and the manager flag, then the host activity starts enrollment. Progress comes
 * back as broadcasts, which the inner receiver turns into five tip images, toasts and dialogs. The
 * enroll button's text doubles as the idle-or-enrolling state. On success the key id, type,
 * manager flag, hand, finger and name go out in an "AddFingerprint" broadcast, and a later
 * "SaveFingerprintSuccess" closes the activity. The receiver is registered only while the fragment
 * is both started and visible, across onStart, onStop and onHiddenChanged.
 */
package com.dalviza.smartcloudlock.Fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalviza.smartcloudlock.Activity.BluetoothDevice.BluetoothDeviceKeyActivity;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.DialogManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.qualaria.ynblelib.clj.data.BleDevice;

public class BluetoothDeviceAddFingerprintFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private EditText et_name;
    private CheckBox cb_manager;
    private Button btn_enroll;
    private ImageView img_tips1, img_tips2, img_tips3, img_tips4, img_tips5;

    private BleDevice bleDevice;
    /**
     * hand holds 0 for none, 1 for left or 2 for right, and finger holds 0 for none through 5,
     * both set by onCheckedChanged. enrollTimes counts ECONTINUE broadcasts since the last
     * EWAITING.
     */
    private int hand, finger, enrollTimes;
    /**
     * When true, the manager checkbox is forced checked and disabled, so enrollment is requested
     * as a manager.
     */
    private boolean isForceManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetoothdeivce_add_fingerprint, container, false);
        // Arguments must be read before initComponent, which uses isForceManager, and getArguments
        // must not be null or this throws.
        getDataFromActivity();
        initComponent(view);

        return view;
    }

    private void getDataFromActivity(){
        bleDevice = getArguments().getParcelable("BleDevice");
        isForceManager = getArguments().getBoolean("IsForceManager", false);
    }

    private void initComponent(View view){
        RelativeLayout spaceArea = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_spaceArea);
        RadioButton na_hand = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_noAssignHand);
        RadioButton left_hand = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_leftHand);
        RadioButton right_hand = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_rightHand);
        RadioButton na_finger = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_noAssignFinger);
        RadioButton thumb_finger = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_thumb);
        RadioButton index_finger = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_index);
        RadioButton middle_finger = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_middle);
        RadioButton ring_finger = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_ring);
        RadioButton little_finger = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_little);

        img_tips1 = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_tips1);
        img_tips2 = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_tips2);
        img_tips3 = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_tips3);
        img_tips4 = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_tips4);
        img_tips5 = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_tips5);

        cb_manager = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_managerCheckbox);
        if (isForceManager){//强制为管理员指纹
            cb_manager.setChecked(true);
            cb_manager.setEnabled(false);
        }
        et_name = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_nameEditText);
        btn_enroll = view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_enrollTips);

        spaceArea.setOnClickListener(this);
        na_hand.setOnCheckedChangeListener(this);
        left_hand.setOnCheckedChangeListener(this);
        right_hand.setOnCheckedChangeListener(this);

        na_finger.setOnCheckedChangeListener(this);
        thumb_finger.setOnCheckedChangeListener(this);
        index_finger.setOnCheckedChangeListener(this);
        middle_finger.setOnCheckedChangeListener(this);
        ring_finger.setOnCheckedChangeListener(this);
        little_finger.setOnCheckedChangeListener(this);

        // Listeners are attached above first, so these default selections run onCheckedChanged and
        // set hand and finger to 0.
        na_hand.setChecked(true);
        na_finger.setChecked(true);

        btn_enroll.setOnClickListener(this);
        // Starts in the idle state with all five tips gray.
        setEnrollState(1);
    }

    /**
     * State 1 is idle, with the start label, an orange background and a clickable button. State 2
     * is enrolling, with the cancel label and a green background. Both gray out all five tips, and
     * any other value changes nothing. onClick compares against the labels set here, so the texts
     * must match exactly.
     */
    private void setEnrollState(int state){
        switch (state){
            case 1:
                btn_enroll.setText("开始录入");
                btn_enroll.setBackground(getResources().getDrawable(R.drawable.shape_orange_button));
                btn_enroll.setClickable(true);

                img_tips1.setImageResource(R.drawable.fingerprint_gray);
                img_tips2.setImageResource(R.drawable.fingerprint_gray);
                img_tips3.setImageResource(R.drawable.fingerprint_gray);
                img_tips4.setImageResource(R.drawable.fingerprint_gray);
                img_tips5.setImageResource(R.drawable.fingerprint_gray);
                break;

            case 2:
                btn_enroll.setText("取消录入指纹");
                btn_enroll.setBackground(getResources().getDrawable(R.drawable.shape_grass_green_button));

                img_tips1.setImageResource(R.drawable.fingerprint_gray);
                img_tips2.setImageResource(R.drawable.fingerprint_gray);
                img_tips3.setImageResource(R.drawable.fingerprint_gray);
                img_tips4.setImageResource(R.drawable.fingerprint_gray);
                img_tips5.setImageResource(R.drawable.fingerprint_gray);
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bluetoothDeviceAddFingerprintFragment_spaceArea:
                QualariaUtils.HideKeyboard(view);
                break;

            case R.id.bluetoothDeviceAddFingerprintFragment_enrollTips:
                // The button text is the only record of the state, so the action taken depends on
                // the label last set by setEnrollState. The host activity must be a
                // BluetoothDeviceKeyActivity or the cast throws. The checkbox decides the manager
                // flag, and the second argument is null.
                if (btn_enroll.getText().toString().equalsIgnoreCase("开始录入")){
                    QualariaUtils.HideKeyboard(view);
                    ((BluetoothDeviceKeyActivity) getActivity()).enrollUser(cb_manager.isChecked(), null);
                }else if (btn_enroll.getText().toString().equalsIgnoreCase("取消录入指纹")){
                    // Cancelling needs confirmation, and the state changes only if the user
                    // confirms.
                    showCancelEnrollDialog();
                }
                break;
        }
    }

    /**
     * Each case maps one broadcast action to a UI change, and only actions listed in the filters
     * arrive.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case "EnrollUser.EWAITING"://等待第一次录入指纹
                    // A new capture round restarts the counter, so the tip images fill from the
                    // first one again.
                    enrollTimes = 0;
                    setEnrollState(2);
                    break;

                case "EnrollUser.ECONTINUE"://继续录入
                    Toast.makeText(getActivity(), "请再录入指纹...", Toast.LENGTH_SHORT).show();
                    // Each retry lights the next tip. After EWAITING and three ECONTINUE
                    // broadcasts, enrollTimes is 3 and tips 1 to 3 are lit. Counts above 4 light
                    // nothing, because the fifth tip is kept for EOK.
                    enrollTimes++;
                    switch (enrollTimes){
                        case 1:
                            img_tips1.setImageResource(R.drawable.fingerprint);
                            break;
                        case 2:
                            img_tips2.setImageResource(R.drawable.fingerprint);
                            break;
                        case 3:
                            img_tips3.setImageResource(R.drawable.fingerprint);
                            break;
                        case 4:
                            img_tips4.setImageResource(R.drawable.fingerprint);
                            break;
                    }
                    break;

                case "EnrollUser.EBADQUALITY"://图像质量差，重新录入指纹
                    // The counter is not advanced, so a bad image lights no tip.
                    Toast.makeText(getActivity(), "图像质量差,请重新录入指纹...", Toast.LENGTH_SHORT).show();
                    break;

                case "EnrollUser.EADMINFULL"://管理员用户已满
                    Toast.makeText(getActivity(), "管理员已满", Toast.LENGTH_SHORT).show();
                    // A full device ends the attempt and returns the button to the start state.
                    setEnrollState(1);
                    break;

                case "EnrollUser.EFPFULL"://指纹已满
                    Toast.makeText(getActivity(), "指纹已满", Toast.LENGTH_SHORT).show();
                    setEnrollState(1);
                    break;

                case "EnrollUser.EFPEXIST"://指纹已存在,请重新输入
                    // Only a dialog is shown, and the state and counter stay as they are.
                    showFPExistDialog();
                    break;

                case "EnrollUser.EOK"://录入指纹成功
                    // The fifth tip is lit before the ids are checked, so it shows even when
                    // nothing is saved.
                    img_tips5.setImageResource(R.drawable.fingerprint);
                    int userID = intent.getIntExtra("KeyId", -1);
                    int type = intent.getIntExtra("KeyType", -1);
                    boolean isManager = intent.getIntExtra("KeyProperty", 0) == 1;
                    // A KeyId or KeyType that is missing from the intent reads as -1, and then no
                    // save broadcast is sent and no loading dialog appears. A KeyProperty of 1
                    // marks a manager, and any other value, or none, is sent on as 0.
                    if (userID != -1 && type != -1) {
                        //发送广播保存指纹信息
                        Bundle bundle = new Bundle();
                        bundle.putInt("KeyId", userID);//用户ID
                        bundle.putInt("KeyType", type);
                        bundle.putInt("KeyProperty", isManager ? 1 : 0);
                        bundle.putInt("Hand", hand);
                        bundle.putInt("Finger", finger);
                        bundle.putString("KeyName", et_name.getText().toString());
                        Intent addFingerprintIntent = new Intent();
                        addFingerprintIntent.setAction("AddFingerprint");
                        addFingerprintIntent.putExtras(bundle);
                        getActivity().sendBroadcast(addFingerprintIntent);
                        Toast.makeText(getActivity(), "录入指纹成功", Toast.LENGTH_SHORT).show();
                        // The loading dialog stays until SaveFingerprintSuccess dismisses it.
                        DialogManager.getInstance().showLoadingDialog(getActivity(), "正在保存指纹", true, false);
                    }
                    break;

                case "SaveFingerprintSuccess":
                    Toast.makeText(getActivity(), "保存指纹成功", Toast.LENGTH_SHORT).show();
                    DialogManager.getInstance().dismissLoadingDialog();
                    // Closes the whole host activity, not just this fragment.
                    getActivity().finish();
                    break;
            }
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding resets the button and tips to idle and unregisters, and showing registers again.
        // Together with onStart and onStop this keeps one registration while the fragment is
        // started and visible, since unregistering a receiver that is not registered throws.
        if (hidden){//隐藏
            setEnrollState(1);
            getActivity().unregisterReceiver(broadcastReceiver);
        }else{//显示
            // This filter must list the same actions as the one in onStart, or the receiver would
            // hear different broadcasts depending on where it was registered.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("EnrollUser.EOK");
            intentFilter.addAction("EnrollUser.EWAITING");
            intentFilter.addAction("EnrollUser.ECONTINUE");
            intentFilter.addAction("EnrollUser.EBADQUALITY");
            intentFilter.addAction("EnrollUser.EADMINFULL");
            intentFilter.addAction("EnrollUser.EFPFULL");
            intentFilter.addAction("EnrollUser.EFPEXIST");
            intentFilter.addAction("SaveFingerprintSuccess");
            QualariaUtils.registerReceiver(getActivity(), broadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EnrollUser.EOK");
        intentFilter.addAction("EnrollUser.EWAITING");
        intentFilter.addAction("EnrollUser.ECONTINUE");
        intentFilter.addAction("EnrollUser.EBADQUALITY");
        intentFilter.addAction("EnrollUser.EADMINFULL");
        intentFilter.addAction("EnrollUser.EFPFULL");
        intentFilter.addAction("EnrollUser.EFPEXIST");
        intentFilter.addAction("SaveFingerprintSuccess");
        // A hidden fragment registers when it is shown (onHiddenChanged), as onStop leaves it alone.
        if (!isHidden()) {
            QualariaUtils.registerReceiver(getActivity(), broadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A hidden fragment was already unregistered in onHiddenChanged, so unregistering it again
        // here would throw.
        if (!isHidden()) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only a checked button writes a value, and the unchecked callback of the previously
        // selected button is ignored, so each field holds the last choice checked.
        switch (compoundButton.getId()){
            case R.id.bluetoothDeviceAddFingerprintFragment_noAssignHand:
                if (isChecked)
                    hand = 0;
                break;

            case R.id.bluetoothDeviceAddFingerprintFragment_leftHand:
                if (isChecked)
                    hand = 1;
                break;

            case R.id.bluetoothDeviceAddFingerprintFragment_rightHand:
                if (isChecked)
                    hand = 2;
                break;

            case R.id.bluetoothDeviceAddFingerprintFragment_noAssignFinger:
                if (isChecked)
                    finger = 0;
                break;

            case R.id.bluetoothDeviceAddFingerprintFragment_thumb:
                if (isChecked)
                    finger = 1;
                break;

            case R.id.bluetoothDeviceAddFingerprintFragment_index:
                if (isChecked)
                    finger = 2;
                break;

            case R.id.bluetoothDeviceAddFingerprintFragment_middle:
                if (isChecked)
                    finger = 3;
                break;

            case R.id.bluetoothDeviceAddFingerprintFragment_ring:
                if (isChecked)
                    finger = 4;
                break;

            case R.id.bluetoothDeviceAddFingerprintFragment_little:
                if (isChecked)
                    finger = 5;
                break;
        }
    }

    /**
     * 显示真的要取消录入指纹的对话框
     */
    private void showCancelEnrollDialog(){
        new AlertDialog.Builder(getActivity()).setTitle("真的要取消指纹录入?")
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    // The negative button only dismisses the dialog and leaves enrollment running.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((BluetoothDeviceKeyActivity) getActivity()).cancelEnroll();
                setEnrollState(1);
            }
        })
                .create().show();
    }

    /**
     * 弹出指纹已存在，请重新录入指纹对话框
     */
    private void showFPExistDialog(){
        new AlertDialog.Builder(getActivity()).setTitle("指纹已存在,请重新录入...")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).create().show();
    }
}
