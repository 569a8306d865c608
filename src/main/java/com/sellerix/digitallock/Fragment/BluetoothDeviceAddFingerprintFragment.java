/*
 * Drives a fingerprint-enrollment screen for a BLE lock device that is passed in the fragment
 * arguments. Radio buttons record the chosen hand and finger, and a broadcast receiver reacts to
 * EnrollUser.* progress actions. Those actions light five tip images and switch the button between
 * its start and cancel states. On EOK the fragment rebroadcasts the enrolled user together with
 * hand, finger and name as "AddFingerprint", then holds a loading dialog until
 * "SaveFingerprintSuccess" finishes the activity. The receiver is registered only while the
 * fragment is both started and not hidden, so onStart, onStop and onHiddenChanged must stay in
 * step.
 */
package com.sellerix.digitallock.Fragment;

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

import com.qualaria.ynblelib.clj.data.BleDevice;
import com.sellerix.digitallock.R;
import com.dalviza.smartcloudlock.Utils.DialogManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

public class BluetoothDeviceAddFingerprintFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private BleDevice bleDevice;
    /**
     * When true, the manager checkbox is forced on and disabled in initComponent.
     */
    private boolean isForceManager;
    /**
     * 0 means not assigned. hand is 1 for left and 2 for right; finger runs from 1 (thumb) to 5
     * (little). Both are copied into the AddFingerprint broadcast.
     */
    private int hand,finger;
    /**
     * Counts ECONTINUE events since the last EWAITING; values 1 to 4 light tips 1 to 4.
     */
    private int enrollTimes;
    /**
     * The button's text doubles as the enrollment state: onClick compares it against the labels
     * written by setEnrollState.
     */
    private Button btn_enroll;
    private EditText et_name;
    private CheckBox cb_manager;
    private ImageView img_tips1,img_tips2,img_tips3,img_tips4,img_tips5;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_bluetoothdeivce_add_fingerprint,container,false);
        getDataFromActivity();
        initComponent(view);
        return view;
    }

    private void getDataFromActivity(){
        // Requires arguments to have been set before the view is created; getArguments() returning
        // null would throw here.
        bleDevice=getArguments().getParcelable("BleDevice");
        isForceManager=getArguments().getBoolean("IsForceManager",false);

    }
    private void initComponent(View view){
        RelativeLayout spaceArea=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_spaceArea);
        RadioButton noAssignHand=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_noAssignHand);
        RadioButton leftHand=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_leftHand);
        RadioButton rightHand=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_rightHand);
        RadioButton noAssignFinger=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_noAssignFinger);
        RadioButton thumbFinger=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_thumb);
        RadioButton indexFinger=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_index);
        RadioButton middleFinger=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_middle);
        RadioButton ringFinger=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_ring);
        RadioButton littleFinger=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_little);
        img_tips1=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_tips1);
        img_tips2=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_tips2);
        img_tips3=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_tips3);
        img_tips4=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_tips4);
        img_tips5=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_tips5);
        cb_manager=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_managerCheckbox);
        if(isForceManager){
            cb_manager.setChecked(true);
            cb_manager.setEnabled(false);
        }
        et_name=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_nameEditText);
        btn_enroll=view.findViewById(R.id.bluetoothDeviceAddFingerprintFragment_enrollTips);
        spaceArea.setOnClickListener(this);
        noAssignHand.setOnCheckedChangeListener(this);
        leftHand.setOnCheckedChangeListener(this);
        rightHand.setOnCheckedChangeListener(this);
        noAssignFinger.setOnCheckedChangeListener(this);
        thumbFinger.setOnCheckedChangeListener(this);
        indexFinger.setOnCheckedChangeListener(this);
        middleFinger.setOnCheckedChangeListener(this);
        ringFinger.setOnCheckedChangeListener(this);
        littleFinger.setOnCheckedChangeListener(this);
        // Set after the listeners are attached, so onCheckedChanged runs and hand and finger start
        // at 0 (not assigned).
        noAssignHand.setChecked(true);
        noAssignFinger.setChecked(true);
        btn_enroll.setOnClickListener(this);
        // Starts in the idle state with all tips gray.
        setEnrollState(1);
    }
    //设置录入按钮状态
    //1:没有按下录入按钮的状态(可点击)
    //2:已经按下录入按钮的状态
    private void setEnrollState(int state){
        // Both states reset all five tips to gray. The label text written here is what onClick
        // matches on, so renaming a label requires changing the matching comparison in onClick.
        switch(state){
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
        }

    }
    @Override
    public void onClick(View view) {
        // The same listener serves the enroll button and the blank area; a tap on the blank area
        // only dismisses the keyboard.
        switch(view.getId()){
            case R.id.bluetoothDeviceAddFingerprintFragment_enrollTips:
                // In the idle state a tap only hides the keyboard; in the waiting state it asks
                // for confirmation before cancelling.
                if (btn_enroll.getText().toString().equalsIgnoreCase("开始录入")){
                    QualariaUtils.HideKeyboard(view);
                }else if(btn_enroll.getText().toString().equalsIgnoreCase("取消录入指纹")){
                    showCancelEnrollDialog();
                }
                break;
            case R.id.bluetoothDeviceAddFingerprintFragment_spaceArea:
                QualariaUtils.HideKeyboard(view);
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding resets the button to idle and drops the receiver. Showing registers the same
        // action list as onStart, so the two filters must be kept identical.
        if(hidden){
            setEnrollState(1);
            getActivity().unregisterReceiver(broadcastReceiver);
        }else{
            IntentFilter intentFilter=new IntentFilter();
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
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("EnrollUser.EOK");
        intentFilter.addAction("EnrollUser.EWAITING");
        intentFilter.addAction("EnrollUser.ECONTINUE");
        intentFilter.addAction("EnrollUser.EBADQUALITY");
        intentFilter.addAction("EnrollUser.EADMINFULL");
        intentFilter.addAction("EnrollUser.EFPFULL");
        intentFilter.addAction("EnrollUser.EFPEXIST");
        intentFilter.addAction("SaveFingerprintSuccess");
        // A hidden fragment registers when it is shown (onHiddenChanged), as onStop leaves it alone.
        if(!isHidden()){
            QualariaUtils.registerReceiver(getActivity(), broadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A hidden fragment was already unregistered when it was hidden, so it is skipped here to
        // avoid a second unregister.
        if(!isHidden()){
            getActivity().unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Radio groups also fire for the button being unchecked; only the newly checked one is
        // acted on, so each field holds the latest selection.
        if(isChecked){
            switch(compoundButton.getId()){
                case R.id.bluetoothDeviceAddFingerprintFragment_leftHand:
                    hand=1;
                    break;
                case R.id.bluetoothDeviceAddFingerprintFragment_rightHand:
                    hand=2;
                    break;
                case R.id.bluetoothDeviceAddFingerprintFragment_thumb:
                    finger=1;
                    break;
                case R.id.bluetoothDeviceAddFingerprintFragment_index:
                    finger=2;
                    break;
                case R.id.bluetoothDeviceAddFingerprintFragment_middle:
                    finger=3;
                    break;
                case R.id.bluetoothDeviceAddFingerprintFragment_ring:
                    finger=4;
                    break;
                case R.id.bluetoothDeviceAddFingerprintFragment_little:
                    finger=5;
                    break;
                case R.id.bluetoothDeviceAddFingerprintFragment_noAssignHand:
                    hand=0;
                    break;
                case R.id.bluetoothDeviceAddFingerprintFragment_noAssignFinger:
                    finger=0;
                    break;
            }
        }
    }

    protected BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // Every action handled here must also be added to the IntentFilter in onStart and in
            // onHiddenChanged, or it is never delivered.
            switch(action){
                case "EnrollUser.EWAITING":
                    // EWAITING marks a fresh enrollment: the count restarts and the button
                    // switches to its cancel state.
                    enrollTimes=0;
                    setEnrollState(2);
                    break;
                case "EnrollUser.EOK":
                    // The fifth tip is lit only on final success, not by a count.
                    img_tips5.setImageResource(R.drawable.fingerprint);
                    int userId=intent.getIntExtra("UserID",-1);
                    int type=intent.getIntExtra("Type",-1);
                    boolean isManager=intent.getBooleanExtra("IsManager",false);
                    // -1 is the getIntExtra default, so a missing UserID or Type skips the
                    // AddFingerprint broadcast and the loading dialog; the fifth tip is lit either
                    // way.
                    if(userId!=-1&&type!=-1){
                        Bundle bundle=new Bundle();
                        bundle.putInt("UserID",userId);
                        bundle.putInt("Type",type);
                        bundle.putBoolean("IsManager",isManager);
                        bundle.putInt("Hand",hand);
                        bundle.putInt("Finger",finger);
                        // The name is read at the moment EOK arrives and may be an empty string.
                        bundle.putString("Name",et_name.getText().toString());
                        Intent addFingerprintIntent=new Intent();
                        addFingerprintIntent.setAction("AddFingerprint");
                        addFingerprintIntent.putExtras(bundle);
                        getActivity().sendBroadcast(addFingerprintIntent);
                        Toast.makeText(getActivity(),"录入指纹成功",Toast.LENGTH_SHORT).show();
                        // This dialog stays open until a SaveFingerprintSuccess broadcast
                        // dismisses it.
                        DialogManager.getInstance().showLoadingDialog(getActivity(),"正在保存指纹",true,false);
                    }
                    break;
                case "EnrollUser.ECONTINUE":
                    Toast.makeText(getActivity(),"请再录入指纹...",Toast.LENGTH_SHORT).show();
                    // Example: the third ECONTINUE after EWAITING makes enrollTimes 3 and lights
                    // tip 3. A fifth or later ECONTINUE matches no case, so no image changes.
                    enrollTimes+=1;
                    switch(enrollTimes){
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
                case "EnrollUser.EBADQUALITY":
                    // A poor-quality capture only shows a toast; the count and the images keep
                    // their values.
                    Toast.makeText(getActivity(),"图像质量差,请重新录入指纹...",Toast.LENGTH_SHORT).show();
                    break;
                case "EnrollUser.EADMINFULL":
                    Toast.makeText(getActivity(),"管理员已满",Toast.LENGTH_SHORT).show();
                    // A full admin slot or a full fingerprint store ends the attempt by returning
                    // the button to idle.
                    setEnrollState(1);
                    break;
                case "EnrollUser.EFPFULL":
                    Toast.makeText(getActivity(),"指纹已满",Toast.LENGTH_SHORT).show();
                    setEnrollState(1);
                    break;
                case "EnrollUser.EFPEXIST":
                    // The button state is left as is, so the user can retry without restarting.
                    showFPExistDialog();
                    break;
                case "SaveFingerprintSuccess":
                    Toast.makeText(getActivity(),"保存指纹成功",Toast.LENGTH_SHORT).show();
                    DialogManager.getInstance().dismissLoadingDialog();
                    // Finishing the host activity ends the screen, which triggers onStop and
                    // unregisters the receiver.
                    getActivity().finish();
                    break;
            }
        }
    };

    private void showCancelEnrollDialog(){
        // Both buttons simply close the dialog; neither listener changes the enrollment state or
        // the button label.
        AlertDialog dialog=new AlertDialog.Builder(getActivity())
                .setTitle("真的要取消指纹录入?")
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        return;
                    }
                })
                .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .create();
        dialog.show();
    }

    private void showFPExistDialog(){
        // The single button only dismisses the dialog; enrollment continues in its current state.
        AlertDialog dialog=new AlertDialog.Builder(getActivity())
                .setTitle("指纹已存在,请重新录入...")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .create();
                dialog.show();
    }
}
