/*
 * Collects a temporary password and its validity window for a gateway sub-device, sends the add
 * request, and closes once a matching status push reports success. initData reads the uuid and
 * subDeviceMac extras and wires the views. A click on either time area opens a date picker for
 * that label. A click on generate runs both validation checks, then sends the request and locks
 * the button for five seconds. The broadcast receiver registered in onCreate reads the outcome
 * from the device's status push and either finishes the screen or shows a failure toast.
 */
package com.sellerix.digitallock.Activity.GatewayDevice;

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
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.dalviza.smartcloudlock.widget.CustomDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TempPasswordActivity extends ActionBarActivity{
    private EditText editText_password;
    private EditText editText_confirmPassword;
    private TextView textView_startTime;
    private TextView textView_endTime;
    private RelativeLayout calendar_startTime;
    private RelativeLayout calendar_endTime;
    private Button button_generate;

    private String uuid;
    private String subDeviceMac;

    /**
     * Keeps the generate button disabled for five seconds after each accepted click, and is
     * replaced by a new instance on every such click.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_temppassword);
        super.onCreate(savedInstanceState);
        QualariaUtils.setTransparentStatusBar(this);
        // The receiver below checks each status change push for this screen's uuid and the
        // add-temporary-password command.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("open.callback.unify.deviceStatusChange");
        QualariaUtils.registerReceiver(this, receiver, intentFilter);
    }

    @Override
    public void initData(){
        setActionBarTitle("临时密码");

        // Both values identify the target lock and go out with the request. getExtras() returns
        // null for an intent without extras, so the launching intent has to carry them.
        uuid = getIntent().getExtras().getString("uuid");
        subDeviceMac = getIntent().getExtras().getString("subDeviceMac");

        initComponent();
    }

    private void initComponent(){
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

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.tempPasswordActivity_startTimeCalender:
                    initDatePicker(textView_startTime);
                    break;
                case R.id.tempPasswordActivity_endTimeCalender:
                    initDatePicker(textView_endTime);
                    break;
                case R.id.tempPasswordActivity_generate:
                    // Validation short-circuits in order: isCalendarValid runs, and may toast,
                    // only after the password fields pass.
                    if (isEditTextValid() && isCalendarValid()){
                        // The confirmation field's text is sent. It equals the first field at this
                        // point, because isEditTextValid already compared them. The picked start
                        // and end label strings go through QualariaUtils.Date2TimeStamp before
                        // sending.
                        ALinkRequestManager.requestAddTempPassword(uuid, subDeviceMac, 0,
                                editText_confirmPassword.getText().toString(),
                                QualariaUtils.Date2TimeStamp(textView_startTime.getText().toString()),
                                QualariaUtils.Date2TimeStamp(textView_endTime.getText().toString()),
                                addTempPasswordRequestCallback);

                        // The button stays unclickable until onFinish, so a second request can't
                        // be sent within the five-second window.
                        button_generate.setClickable(false);
                        // Ticks every 10 ms, and the label shows whole seconds by integer
                        // division. For example, 4990 ms left shows "4s" and 999 ms left shows
                        // "0s". Alpha drops to 0.2 while counting.
                        timer = new CountDownTimer(5000, 10) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                button_generate.setText(millisUntilFinished / 1000 + "s");
                                button_generate.setAlpha(0.2f);
                            }

                            @Override
                            public void onFinish() {
                                // Restores the original label, full opacity and clickability once
                                // the five seconds pass.
                                button_generate.setText("创建");
                                button_generate.setAlpha(1);
                                button_generate.setClickable(true);
                            }
                        };

                        timer.start();
                    }
                    break;
            }

        }
    };

    /**
     * 初始化日期选择控件
     */
    private void initDatePicker(final TextView textView) {
        // The picker range runs from the current minute to a fixed far end. The initial selection
        // is the label's current text, or now when the label is empty, so reopening a picker
        // starts at the earlier choice.
        String beginTime = QualariaUtils.getCurrentTimeCutOffMinute();
        String endTime = "2117-12-31 23:59";
        String currentTime;
        if (textView.getText().toString().equalsIgnoreCase("")){
            currentTime = QualariaUtils.getCurrentTimeCutOffMinute();
        }
        else {
            currentTime = textView.getText().toString();
        }

        CustomDatePicker customDatePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                // The picked string goes straight into the label. isCalendarValid later parses it
                // with the pattern yyyy-MM-dd HH:mm, so the picker's output has to match that
                // format.
                textView.setText(time);
            }
        }, beginTime, endTime, currentTime);

        customDatePicker.showSpecificTime(true);
        customDatePicker.setIsLoop(false);
        customDatePicker.show(beginTime);
    }

    ALinkRequestManager.RequestCallBack addTempPasswordRequestCallback = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object object) {

        }

        @Override
        public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

        }
    };

    /**
     * Needs at least 6 characters in the first field and an exact, case-sensitive match with the
     * confirmation field. Only the first failing rule is toasted. For example, "12345" typed in
     * both fields fails on length. "123456" against "123457" fails on the mismatch.
     */
    private boolean isEditTextValid(){
        boolean isEditTextValid = false;

        if (editText_password.getText().toString().length()<6){
            Toast.makeText(this, "密码长度不能少于6位", Toast.LENGTH_SHORT).show();
        }
        else if (!editText_password.getText().toString().equals(editText_confirmPassword.getText().toString())){
            Toast.makeText(this, "两次输入的密码不相同", Toast.LENGTH_SHORT).show();
        }
        else {
            isEditTextValid = true;
        }

        return isEditTextValid;
    }

    /**
     * Both labels must be filled, and the start must fall strictly before the end. Picking the
     * same minute for both is rejected with the "start not before end" toast. Only the first
     * missing label is reported.
     */
    private boolean isCalendarValid(){
        boolean isCalendarValid = false;

        if (textView_startTime.getText().toString().equalsIgnoreCase("")){
            Toast.makeText(this, "请选择起始时间", Toast.LENGTH_SHORT).show();
        }
        else if (textView_endTime.getText().toString().equalsIgnoreCase("")){
            Toast.makeText(this, "请选择失效时间", Toast.LENGTH_SHORT).show();
        }
        else {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                // Parsing into Date makes the comparison go by actual time rather than by string
                // order.
                Date startTime = simpleDateFormat.parse(textView_startTime.getText().toString());
                Date endTime = simpleDateFormat.parse(textView_endTime.getText().toString());

                if (startTime.before(endTime)){
                    isCalendarValid = true;
                }
                else {
                    Toast.makeText(this, "起始时间不能大于或等于失效时间", Toast.LENGTH_SHORT).show();
                }
            } catch (ParseException e) {
            }
        }

        return isCalendarValid;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Expects JSON carrying params.data; a push without OpParams or CmdSDS, or from another
            // device, is ignored.
            String receiveMessage = intent.getExtras().getString("receiveMessage");
            JSONObject jsonObject = JSON.parseObject(receiveMessage);
            JSONObject data = jsonObject.getJSONObject("params").getJSONObject("data");
            String opParams = data.containsKey("OpParams") ? data.getJSONObject("OpParams").getString("value") : "";
            int cmdSDS = data.containsKey("CmdSDS") && uuid.equals(jsonObject.getJSONObject("params").getString("uuid")) ? data.getJSONObject("CmdSDS").getInteger("value") : 0;
            // Only CMDSDS_ADD_TEMP_PASSWORD (0x13) is handled here, and other status changes are
            // ignored. OpParams "0" counts as success and closes the screen. Any other value shows
            // a failure toast and keeps the screen open for another try.
            if (cmdSDS == ALinkRequestManager.CMDSDS_ADD_TEMP_PASSWORD){
                if (opParams.equalsIgnoreCase("0")){
                    Toast.makeText(TempPasswordActivity.this, "创建临时密码成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
                else {
                    Toast.makeText(TempPasswordActivity.this, "创建临时密码失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the receiver registered in onCreate, so status pushes no longer reach this
        // activity after it is destroyed.
        unregisterReceiver(receiver);
    }

    private class EditChangedListener implements TextWatcher {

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
