/*
 * Settings screen for logout, password reset and the pattern-lock feature. The pattern-lock switch
 * is saved in the PatternPasswordInfo preferences and also controls whether the set-pattern row
 * can be tapped. Turning the switch on with no stored pattern opens pattern setup with request
 * code 1024, and onActivityResult turns the switch off again unless a pattern was saved. The
 * receiver registered in onCreate and unregistered in onDestroy closes this screen when a
 * VerifyPatternPasswordFail broadcast arrives. Logout first asks for confirmation in a popup, then
 * tells the channel binding and logs out; on success it broadcasts, and on failure it registers
 * the channel again.
 */
package com.sellerix.digitallock.Activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.openaccount.ui.OpenAccountUIService;
import com.aliyun.alink.business.helper.ChannelBindHelper;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.ut.device.UTDevice;
import com.dalviza.smartcloudlock.MyApplication;
import com.sellerix.digitallock.R;
import com.dalviza.smartcloudlock.Utils.PatternHelper;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.dalviza.smartcloudlock.widget.PopupWindowFactory;
import com.dalviza.smartcloudlock.Activity.PatternPasswordSettingActivity;
import com.dalviza.smartcloudlock.Activity.PatternPasswordVerifyActivity;

public class SettingActivity extends Activity implements View.OnClickListener {

    private RelativeLayout setPatternPassword;
    private Switch isVerifyPatternPassword;
    private PatternHelper patternHelper;

    /**
     * The filter built in onCreate holds only the VerifyPatternPasswordFail action, so the one
     * case in this switch covers every broadcast the receiver gets.
     */
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "VerifyPatternPasswordFail":
                    SettingActivity.this.finish();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QualariaUtils.setTransparentStatusBar(this);
        setContentView(R.layout.activity_setting);
        initComponent();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("VerifyPatternPasswordFail");
        QualariaUtils.registerReceiver(this, receiver, intentFilter);
    }

    private void initComponent() {
        LinearLayout returnArrow = findViewById(R.id.product_left);
        returnArrow.setOnClickListener(this);
        TextView title = findViewById(R.id.top_title);
        title.setText(R.string.setting);

        RelativeLayout logout = findViewById(R.id.settingActivity_logout);
        logout.setOnClickListener(this);

        RelativeLayout modifyPassword = findViewById(R.id.settingActivity_modifyPassword);
        modifyPassword.setOnClickListener(this);

        setPatternPassword = findViewById(R.id.settingActivity_setPatternPassword);
        setPatternPassword.setOnClickListener(this);

        isVerifyPatternPassword = findViewById(R.id.settingActivity_isVerifyPatternPassword);
        // The row starts dimmed and unclickable when the stored flag is false, which includes the
        // case where it was never written.
        if(getIsVerifyPatternPassword()==false){
            setPatternPassword.setClickable(false);
            setPatternPassword.setAlpha(0.2f);
        }
        patternHelper = new PatternHelper(this);
        // The switch shows on only when the flag is set and a pattern exists. This setChecked runs
        // before the listener is attached, so it neither writes preferences nor opens setup.
        isVerifyPatternPassword.setChecked(getIsVerifyPatternPassword() && patternHelper.getFromStorage() != null);
        isVerifyPatternPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                //存储“是否开启启动手势密码登录”
                SharedPreferences sp = getSharedPreferences("PatternPasswordInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("IsVerifyPatternPassword", isChecked);
                // commit writes synchronously, so later getIsVerifyPatternPassword calls see the
                // new value at once.
                editor.commit();

                if (isChecked == true) {
                    setPatternPassword.setClickable(true);
                    setPatternPassword.setAlpha(1.0f);

                    // Request code 1024 must match the check in onActivityResult, or a cancelled
                    // setup would leave the switch on.
                    if (patternHelper.getFromStorage() == null) {
                        Intent intent = new Intent(SettingActivity.this, PatternPasswordSettingActivity.class);
                        startActivityForResult(intent, 1024);
                    }

                } else {
                    setPatternPassword.setClickable(false);
                    setPatternPassword.setAlpha(0.2f);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_PATTERN_SAVED counts as a pattern having been saved; back or any other result
        // turns the switch off again, so the feature is never left on without a pattern.
        if (requestCode == 1024 && resultCode != PatternPasswordSettingActivity.RESULT_PATTERN_SAVED) {
            // The change from true to false fires the checked listener, which stores false and
            // dims the row again.
            isVerifyPatternPassword.setChecked(false);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.product_left:
                finish();
                break;
            case R.id.settingActivity_logout:
                PopupWindowFactory.getInstance().showWarningPopupWindow(SettingActivity.this, getResources().getString(R.string.tips), getResources().getString(R.string.logout_tips), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupWindowFactory.getInstance().dismissPopupWindow();
                        // The channel binding is told about the logout before the request is sent.
                        // onFailure calls registerChannel with the device's UTDID, which reverses
                        // this step when logout does not succeed.
                        ChannelBindHelper.getInstance().onLoginChanged(false);
                        AlinkLoginBusiness.getInstance().logout(SettingActivity.this, new IAlinkLoginCallback() {
                            @Override
                            public void onSuccess() {
                                Toast.makeText(SettingActivity.this, getResources().getString(R.string.logout_success), Toast.LENGTH_LONG).show();
                                Intent intent = new Intent();
                                // Broadcasts this action so other components listening for it can
                                // react to the logout before this screen finishes.
                                intent.setAction("android.intent.action.loginout.success");
                                sendBroadcast(intent);
                                SettingActivity.this.finish();
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                Toast.makeText(SettingActivity.this, getResources().getString(R.string.logout_fail) + message, Toast.LENGTH_LONG).show();
                                ChannelBindHelper.getInstance().registerChannel(UTDevice.getUtdid(MyApplication.getContext()),"AGOO",true);
                            }
                        });
                    }
                });
                break;
            case R.id.settingActivity_modifyPassword:
                OpenAccountUIService openAccountUIService = OpenAccountSDK.getService(OpenAccountUIService.class);
                openAccountUIService.showResetPassword(SettingActivity.this, new LoginCallback() {
                    @Override
                    public void onSuccess(OpenAccountSession openAccountSession) {
                        // A successful password reset sets the remaining pattern-verification
                        // attempts back to 5 in the same preferences file that holds the switch
                        // flag.
                        setReaminVerifyPatternPasswordTimes(5);
                    }

                    @Override
                    public void onFailure(int code, String message) {

                    }
                });
                break;
            case R.id.settingActivity_setPatternPassword:
                // A new helper reads storage at click time, so a pattern saved since onCreate is
                // found. With no stored pattern, setup opens directly. Otherwise the current
                // pattern must be verified first, and IsGotoSetting is passed to the verify
                // screen.
                PatternHelper patternHelper = new PatternHelper(this);
                if (patternHelper.getFromStorage() == null) {
                    intent = new Intent(this, PatternPasswordSettingActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, PatternPasswordVerifyActivity.class);
                    intent.putExtra("IsGotoSetting", true);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Returns false when the key has never been written.
     */
    private boolean getIsVerifyPatternPassword() {
        return getSharedPreferences("PatternPasswordInfo", MODE_PRIVATE).getBoolean("IsVerifyPatternPassword", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Stores the attempt count under the ReaminVerifyPatternPasswordTimes key and uses commit, so
     * the value is written before this method returns.
     */
    private void setReaminVerifyPatternPasswordTimes(int times) {
        SharedPreferences sp = getSharedPreferences("PatternPasswordInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ReaminVerifyPatternPasswordTimes", times);
        editor.commit();
    }
}
