/*
 * Lets the user create a temporary password for the lock identified by the uuid and subDeviceMac
 * extras, using two password fields and a start and end time chosen with a date picker. Pressing
 * the generate button checks the password first, then the time range, sends the request through
 * ALinkRequestManager and disables the button for five seconds with a countdown. The outcome
 * arrives as a device-status broadcast. The receiver registered in onCreate matches that broadcast
 * by command and uuid, and closes the screen on success. The receiver is unregistered in
 * onDestroy.
 */
package com.dalviza.smartcloudlock.Activity.GatewayDevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.dalviza.smartcloudlock.Activity.BaseActivity.ActionBarActivity;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.dalviza.smartcloudlock.widget.CustomDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TempPasswordActivity extends ActionBarActivity {
    private EditText    editText_password;
    private EditText    editText_confirmPassword;
    private TextView    textView_startTime;
    private TextView    textView_endTime;
    private RelativeLayout calendar_startTime;
    private RelativeLayout calendar_endTime;
    private Button      button_generate;

    /**
     * Device identifiers read from the launching intent's extras. uuid is sent with the request
     * and is also used to match incoming pushes to this screen.
     */
    private String uuid;
    private String subDeviceMac;

    /**
     * Countdown that keeps the generate button disabled after a request. Each accepted press
     * replaces it with a new instance.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_temppassword);
        super.onCreate(savedInstanceState);
        QualariaUtils.setTransparentStatusBar(this);
        IntentFilter intentFilter = new IntentFilter();
        // This is the action on which device-status pushes, including the command result below,
        // are delivered.
        intentFilter.addAction("open.callback.unify.deviceStatusChange");
        QualariaUtils.registerReceiver(this, receiver, intentFilter);
    }

    @Override
    public void initData() {
        setActionBarTitle("临时密码");
        // getExtras() is expected to be non-null, because a launch without extras would throw
        // here.
        uuid = getIntent().getExtras().getString("uuid");
        subDeviceMac = getIntent().getExtras().getString("subDeviceMac");
        initComponent();
    }

    private void initComponent() {
        editText_password = findViewById(R.id.tempPasswordActivity_password);
        editText_confirmPassword = findViewById(R.id.tempPasswordActivity_confirmPassword);
        textView_startTime = findViewById(R.id.tempPasswordActivity_startTimeTextView);
        textView_endTime = findViewById(R.id.tempPasswordActivity_endTimeTextView);
        calendar_startTime = findViewById(R.id.tempPasswordActivity_startTimeCalender);
        calendar_endTime = findViewById(R.id.tempPasswordActivity_endTimeCalender);
        button_generate = findViewById(R.id.tempPasswordActivity_generate);

        EditChangedListener editChangedListener = new EditChangedListener();
        editText_password.addTextChangedListener(editChangedListener);
        editText_confirmPassword.addTextChangedListener(editChangedListener);

        calendar_startTime.setOnClickListener(onClickListener);
        calendar_endTime.setOnClickListener(onClickListener);
        button_generate.setOnClickListener(onClickListener);
    }

    /**
     * Opens a picker that runs from the current minute up to a fixed far-future limit. The chosen
     * time is written back into textView, which is where isCalendarValid later reads it.
     */
    private void initDatePicker(final TextView textView) {
        String beginTime = QualariaUtils.getCurrentTimeCutOffMinute();
        // Written in the same yyyy-MM-dd HH:mm form that isCalendarValid parses.
        String endTime = "2117-12-31 23:59";
        String currentTime;
        // Reopening the picker starts from the time already chosen, and an empty field starts from
        // now.
        if(textView.getText().toString().equalsIgnoreCase("")){
            currentTime = QualariaUtils.getCurrentTimeCutOffMinute();
        }else currentTime = textView.getText().toString();
        CustomDatePicker customDatePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) { // 回调接口，获得选中的时间
                textView.setText(time);
            }
        }, beginTime, endTime, currentTime);

        customDatePicker.showSpecificTime(true); // 显示时和分
        customDatePicker.setIsLoop(false); // 不允许循环滚动
        customDatePicker.show(beginTime);
    }

    /**
     * Passes only when the password has at least 6 characters and matches the confirmation
     * exactly. Each failure shows its own toast.
     */
    private boolean isEditTextValid(){
        boolean isValid = false;

        if(editText_password.getText().toString().length() < 6){
            Toast.makeText(TempPasswordActivity.this, "密码长度不能少于6位", Toast.LENGTH_SHORT).show();
        }else{
            if(!editText_password.getText().toString().equals(editText_confirmPassword.getText().toString())){
                Toast.makeText(TempPasswordActivity.this, "两次输入的密码不相同", Toast.LENGTH_SHORT).show();
            }else {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Checks that both times have been chosen and that the start is strictly before the end, in
     * that order, showing a toast only for the first failure. For example, a start and end of
     * 10:00 on the same day fail, because before() is false for equal instants.
     */
    private boolean isCalendarValid(){
        boolean isValid = false;

        if(textView_startTime.getText().toString().equalsIgnoreCase("")){
            Toast.makeText(TempPasswordActivity.this, "请选择起始时间", Toast.LENGTH_SHORT).show();
        }else if(textView_endTime.getText().toString().equalsIgnoreCase("")){
            Toast.makeText(TempPasswordActivity.this, "请选择失效时间", Toast.LENGTH_SHORT).show();
        }else{
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

                Date startTime = sdf.parse(textView_startTime.getText().toString());
                Date endTime = sdf.parse(textView_endTime.getText().toString());

                if(!startTime.before(endTime)){
                    Toast.makeText(TempPasswordActivity.this, "起始时间不能大于或等于失效时间", Toast.LENGTH_SHORT).show();
                }else {
                    isValid = true;
                }
            } catch (ParseException e) {
                // 时间格式无法解析时视为无效
            }
        }

        return  isValid;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tempPasswordActivity_startTimeCalender:
                    initDatePicker(textView_startTime);
                    break;
                case R.id.tempPasswordActivity_endTimeCalender:
                    initDatePicker(textView_endTime);
                    break;
                case R.id.tempPasswordActivity_generate:
                    // && short-circuits, so the time checks and their toasts run only once the
                    // password passes. A single press therefore shows at most one error toast.
                    if(isEditTextValid() && isCalendarValid()) {
                        // The confirmation text is sent, which equals the password once
                        // isEditTextValid has passed. Both times go through Date2TimeStamp from
                        // the same strings the validator just parsed.
                        ALinkRequestManager.requestAddTempPassword(uuid, subDeviceMac, 0,
                                editText_confirmPassword.getText().toString(),
                                QualariaUtils.Date2TimeStamp(textView_startTime.getText().toString()),
                                QualariaUtils.Date2TimeStamp(textView_endTime.getText().toString()),
                                addTempPasswordRequestCallback);
                        // Blocks repeat presses until the timer below makes the button clickable
                        // again.
                        button_generate.setClickable(false);

                        // Runs for five seconds and ticks every 10 ms. The label shows whole
                        // seconds left by integer division, so 4990 ms left shows 4s and 999 ms
                        // shows 0s.
                        timer = new CountDownTimer(5000, 10) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                button_generate.setText(millisUntilFinished / 1000 + "s");
                                button_generate.setAlpha(0.2f);
                            }

                            @Override
                            public void onFinish() {
                                // Restores the label, full opacity and clickability, undoing the
                                // changes made on press and in onTick.
                                button_generate.setText("创建");
                                button_generate.setAlpha(1);
                                button_generate.setClickable(true);
                            }
                        };
                        timer.start();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    ALinkRequestManager.RequestCallBack addTempPasswordRequestCallback = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object msg) {

        }

        @Override
        public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

        }
    };

    /**
     * The creation result arrives as a device-status push. Only CmdSDS 19 from this screen's
     * device is handled. OpParams "0" closes the screen; any other value keeps it open so the user
     * can retry. Other pushes, which may lack OpParams or CmdSDS, are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Assumes every push on this action carries params.data, because a push without them
            // makes these lookups throw.
            String content = intent.getExtras().getString("receiveMessage");
            JSONObject jsonObject = JSON.parseObject(content);
            JSONObject jsonObject_params = jsonObject.getJSONObject("params");
            JSONObject jsonObject_data = jsonObject_params.getJSONObject("data");
            // A push that matches on CmdSDS and uuid but has no OpParams gets "", so it shows the
            // failure toast and the screen stays open.
            String value_opParams = jsonObject_data.containsKey("OpParams") ? jsonObject_data.getJSONObject("OpParams").getString("value") : "";
            int value_cmdSDS = jsonObject_data.containsKey("CmdSDS") ? jsonObject_data.getJSONObject("CmdSDS").getInteger("value") : 0;
            if (value_cmdSDS == ALinkRequestManager.CMDSDS_ADD_TEMP_PASSWORD && uuid.equals(jsonObject_params.getString("uuid"))) {
                if (value_opParams.equalsIgnoreCase("0")) {
                    Toast.makeText(TempPasswordActivity.this, "创建临时密码成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(TempPasswordActivity.this, "创建临时密码失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver stops getting pushes once the
        // screen is gone.
        unregisterReceiver(receiver);
    }

    private class EditChangedListener implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
