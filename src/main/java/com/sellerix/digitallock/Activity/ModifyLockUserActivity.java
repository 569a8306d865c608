/*
 * Edits one lock user's password, validity time, or both, and closes when the lock reports
 * success. The lock user, the device uuid and the sub-device MAC come in through the intent and
 * are passed to one or two fragments. These are shown one at a time in a frame and switched by
 * radio buttons. The save button asks whichever fragment is current to send its change. A
 * broadcast on the device status-change action carries the result: a matching command code with
 * result "0" closes the screen, and any other result shows a failure toast.
 */
package com.sellerix.digitallock.Activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalviza.smartcloudlock.Activity.BaseActivity.ActionBarActivity;
import com.sellerix.digitallock.Fragment.ModifyLockUserPasswordFragment;
import com.sellerix.digitallock.Fragment.ModifyLockUserTimeFragment;
import com.dalviza.smartcloudlock.Model.GatewayDeviceKey;
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

public class ModifyLockUserActivity extends ActionBarActivity{

    /**
     * Read from the intent before initComponent, which decides which fragments exist from its type
     * and user type.
     */
    private GatewayDeviceKey lockUser;
    /**
     * Tracks the visible fragment; the save listener and switchContent both compare against it by
     * reference.
     */
    private Fragment currentFragment;
    private Fragment passwordFragment;
    private Fragment timeFragment;
    private Button btn_modify;
    /**
     * Sends through the fragment on screen; when only one fragment exists, that one is current.
     */
    private View.OnClickListener modifyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(currentFragment == passwordFragment){
                ((ModifyLockUserPasswordFragment)passwordFragment).modifyLockUserPassword();
            }else if(currentFragment == timeFragment){
                ((ModifyLockUserTimeFragment)timeFragment).modifyLockUserTime();
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Radio buttons also report being unchecked; acting only on isChecked keeps one tap
            // from switching twice.
            if (isChecked) {
                QualariaUtils.HideKeyboard(buttonView);
                switch (buttonView.getId()) {
                    case R.id.modify_lock_user_activity_rb_password:
                        switchContent(currentFragment,passwordFragment);
                        break;
                    case R.id.modify_lock_user_activity_rb_time:
                        switchContent(currentFragment,timeFragment);
                        break;
                    default:
                }
            }
        }
    };


    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case R.id.modify_lock_user_activity_rb_password:
                    btn_modify.setClickable(false);
                    timer.start();
                    break;
                case R.id.modify_lock_user_activity_rb_time:
                    btn_modify.setClickable(false);
                    timer.start();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs 5000 ms with a tick every 10 ms; the label shows whole seconds left, e.g. 3999 ms left
     * gives 3999 / 1000 = 3 and "3s". onFinish restores the label, the blue style and
     * clickability.
     */
    private CountDownTimer timer = new CountDownTimer(5000, 10) {
        @Override
        public void onTick(long millisUntilFinished) {
            //每次计时会回调该方法  更新button的背景颜色 设置显示的时间
            btn_modify.setText((millisUntilFinished / 1000) + "s");
            // The gray background is set again on every tick, about every 10 ms.
            btn_modify.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
        }

        @Override
        public void onFinish() {
            //计时完毕时触发
            btn_modify.setText("保存");
            btn_modify.setBackground(getResources().getDrawable(R.drawable.blue_button_bg));
            btn_modify.setClickable(true);

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_modifylockuser);
        lockUser = (GatewayDeviceKey)getIntent().getSerializableExtra("lockUser");
        initComponent();
        super.onCreate(savedInstanceState);

        QualariaUtils.setTransparentStatusBar(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("open.callback.unify.deviceStatusChange");
        QualariaUtils.registerReceiver(this, receiver, intentFilter);
    }

    private void initComponent(){
        Bundle bundle = new Bundle();
        bundle.putString("uuid",getIntent().getStringExtra("uuid"));
        bundle.putString("subDeviceMac",getIntent().getStringExtra("subDeviceMac"));
        bundle.putSerializable("lockUser",lockUser);

        RadioGroup radioGroup = findViewById(R.id.modify_lock_user_activity_radioGroup);

        // Type 2 gives a password fragment and user type 3 a time fragment; only a user with both
        // gets the radio group and its listeners, and starts on the password fragment.
        if(lockUser.getType() == 2 && lockUser.getUserType() == 3){
            passwordFragment = new ModifyLockUserPasswordFragment();
            passwordFragment.setArguments(bundle);
            timeFragment = new ModifyLockUserTimeFragment();
            timeFragment.setArguments(bundle);
            setDefaultFragment(passwordFragment);
            RadioButton rb_password = findViewById(R.id.modify_lock_user_activity_rb_password);
            RadioButton rb_time = findViewById(R.id.modify_lock_user_activity_rb_time);
            rb_password.setOnCheckedChangeListener(mOnCheckedChangeListener);
            rb_time.setOnCheckedChangeListener(mOnCheckedChangeListener);
        }else if(lockUser.getType() == 2){
            // With one fragment the radio group is hidden and has no listeners, so switchContent
            // is never reached.
            radioGroup.setVisibility(View.GONE);
            passwordFragment = new ModifyLockUserPasswordFragment();
            passwordFragment.setArguments(bundle);
            setDefaultFragment(passwordFragment);
        }else if(lockUser.getUserType() == 3){
            radioGroup.setVisibility(View.GONE);
            timeFragment = new ModifyLockUserTimeFragment();
            timeFragment.setArguments(bundle);
            setDefaultFragment(timeFragment);
        }
        btn_modify = findViewById(R.id.modify_lock_user_activity_button_save);
        btn_modify.setOnClickListener(modifyOnClickListener);

        FrameLayout frameLayout =  findViewById(R.id.modify_lock_user_activity_fragment);
        // Tapping the fragment frame hides the soft keyboard.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QualariaUtils.HideKeyboard(v);
            }
        });
    }
    /**
     * 设置默认fragment
     * @param fragment
     */
    private void setDefaultFragment(Fragment fragment) {
        //1.获得fragment管理者
        FragmentManager fm = getFragmentManager();
        //2.开启fragment事务
        FragmentTransaction transaction = fm.beginTransaction();
        //3.替换布局文件中framelayout里面fragment
        transaction.replace(R.id.modify_lock_user_activity_fragment, fragment);
        // currentFragment is set at once, even though commit only schedules the transaction.
        currentFragment = fragment;
        //4.提交事务
        transaction.commit();
    }

    @Override
    public void initData() {
        setActionBarTitle("修改密码设置");
    }

    /**
     * 切换fragment时不重新加载，只隐藏当前的，显示（或首次add）下一个
     */
    public void switchContent(Fragment from, Fragment to) {
        // Hiding rather than replacing keeps the hidden fragment and its typed input alive; the
        // first visit adds the target, later visits only show it.
        if (from != to) {
            currentFragment = to;
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // 先判断是否被add过
            if (!to.isAdded()) { // 隐藏当前的fragment，add下一个到Activity中
                transaction.hide(from).add(R.id.modify_lock_user_activity_fragment, to).commit();
            } else {// 隐藏当前的fragment，显示下一个
                transaction.hide(from).show(to).commit();
            }
        }
    }
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The push arrives as JSON text in the receiveMessage extra, and the params.data path
            // is read from it.
            String message = intent.getExtras().getString("receiveMessage");
            JSONObject jsonObject = JSON.parseObject(message);
            JSONObject params = jsonObject.getJSONObject("params");
            JSONObject dataObject = params.getJSONObject("data");

            // Only pushes of this screen's device count; they may lack OpParams or CmdSDS.
            String OpParams = dataObject.containsKey("OpParams") ? dataObject.getJSONObject("OpParams").getString("value") : "";
            // CmdSDS becomes 0 for a push with another uuid or without CmdSDS; an absent OpParams
            // becomes an empty string, which never equals "0".
            int CmdSDS = getIntent().getStringExtra("uuid").equals(params.getString("uuid")) && dataObject.containsKey("CmdSDS") ? dataObject.getJSONObject("CmdSDS").getInteger("value") : 0;
            if(CmdSDS == ALinkRequestManager.CMDSDS_MODIFY_PASSWORD){//修改密码监听
                // Result "0" counts as success: e.g. CmdSDS equal to CMDSDS_MODIFY_PASSWORD with
                // OpParams "0" toasts success and closes, while "1" only toasts failure and keeps
                // the screen open.
                if(OpParams.equalsIgnoreCase("0")){
                    Toast.makeText(ModifyLockUserActivity.this,"修改密码成功",Toast.LENGTH_SHORT).show();
                    ModifyLockUserActivity.this.finish();
                }else{
                    Toast.makeText(ModifyLockUserActivity.this,"修改密码失败",Toast.LENGTH_SHORT).show();
                }
            }
            // A separate if, not an else, so the same push is tested against both codes; the time
            // change follows the same "0" rule.
            if(CmdSDS == ALinkRequestManager.CMDSDS_MODIFY_TEMP_LOCK_USER_TIME){//修改临时密码时间监听
                if(OpParams.equalsIgnoreCase("0")){
                    Toast.makeText(ModifyLockUserActivity.this,"修改临时密码时间成功",Toast.LENGTH_SHORT).show();
                    ModifyLockUserActivity.this.finish();
                }else{
                    Toast.makeText(ModifyLockUserActivity.this,"修改临时密码时间失败",Toast.LENGTH_SHORT).show();
                }
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver stops once the screen is gone.
        unregisterReceiver(receiver);
    }
}
