/*
 * Settings screen with three actions: logging out, resetting the account password, and turning the
 * pattern lock on or off. The pattern state lives in the private SharedPreferences file
 * "PatternPasswordInfo", under the IsVerifyPatternPassword flag and the
 * ReaminVerifyPatternPasswordTimes counter. The switch shows the flag together with whether
 * PatternHelper has a stored pattern. Turning it on with no pattern opens the setup screen with
 * request code 1024, and onActivityResult turns it back off if no pattern was saved. A receiver
 * registered in onCreate and removed in onDestroy closes the screen when pattern verification
 * fails.
 */
package com.dalviza.smartcloudlock.Activity;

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
import com.dalviza.smartcloudlock.MyApplication;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.PatternHelper;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.dalviza.smartcloudlock.widget.PopupWindowFactory;
import com.ut.device.UTDevice;

public class SettingActivity extends Activity implements View.OnClickListener {
    private Switch isVerifyPatternPassword;
    private RelativeLayout setPatternPassword;
    private PatternHelper patternHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QualariaUtils.setTransparentStatusBar(this);
        setContentView(R.layout.activity_setting);
        initComponent();
        // The filter matches only VerifyPatternPasswordFail, the one action the receiver below
        // acts on, by finishing this screen.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("VerifyPatternPasswordFail");
        QualariaUtils.registerReceiver(this, receiver, intentFilter);
    }

    private void initComponent() {
        LinearLayout returnArrow = findViewById(R.id.product_left);
        returnArrow.setOnClickListener(this);
        TextView topTitle = findViewById(R.id.top_title);
        topTitle.setText(R.string.setting);
        RelativeLayout logout = findViewById(R.id.settingActivity_logout);
        logout.setOnClickListener(this);
        RelativeLayout modifyPassword = findViewById(R.id.settingActivity_modifyPassword);
        modifyPassword.setOnClickListener(this);
        setPatternPassword = findViewById(R.id.settingActivity_setPatternPassword);
        setPatternPassword.setOnClickListener(this);
        isVerifyPatternPassword = findViewById(R.id.settingActivity_isVerifyPatternPassword);
        // This comes after setOnClickListener, which makes the row clickable again, so the dimmed
        // row really ignores taps while the flag is off.
        if (getIsVerifyPatternPassword() == false) {
            setPatternPassword.setClickable(false);
            setPatternPassword.setAlpha(0.20f);
        }

        patternHelper = new PatternHelper(this);
        // The switch is checked only when the flag is true and a pattern is stored, so a true flag
        // with no pattern shows as off. The state is set before the listener is attached, so this
        // initial setChecked writes nothing to the preferences.
        isVerifyPatternPassword.setChecked(getIsVerifyPatternPassword() && patternHelper.getFromStorage() != null);

        isVerifyPatternPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Every change writes the flag, including the programmatic setChecked(false) from
                // onActivityResult. commit writes synchronously before the row is updated.
                SharedPreferences sp = getSharedPreferences("PatternPasswordInfo", MODE_PRIVATE);  //私有数据
                SharedPreferences.Editor editor = sp.edit();//获取编辑器
                editor.putBoolean("IsVerifyPatternPassword", isChecked);
                editor.commit();//提交修改
                if (isChecked == true) {
                    setPatternPassword.setClickable(true);
                    setPatternPassword.setAlpha(1);
                    // Switching on without a saved pattern starts setup for a result. Code 1024 is
                    // what onActivityResult checks to undo the switch if setup is abandoned.
                    if (patternHelper.getFromStorage() == null) {
                        Intent intent = new Intent(SettingActivity.this, PatternPasswordSettingActivity.class);
                        startActivityForResult(intent, 1024);
                    }
                } else {
                    // Switching off only disables and dims the entry row and leaves any stored
                    // pattern in PatternHelper's storage.
                    setPatternPassword.setClickable(false);
                    setPatternPassword.setAlpha(0.20f);
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_PATTERN_SAVED from the setup screen, including back-out,
        // turns the switch off again, which through the listener stores false and dims the entry.
        if (requestCode == 1024 && resultCode != PatternPasswordSettingActivity.RESULT_PATTERN_SAVED) {
            isVerifyPatternPassword.setChecked(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.product_left:
                finish();
                break;
            case R.id.settingActivity_logout:
                PopupWindowFactory.getInstance().showWarningPopupWindow(
                        SettingActivity.this,
                        getResources().getString(R.string.tips),
                        getResources().getString(R.string.logout_tips)
                        , new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PopupWindowFactory.getInstance().dismissPopupWindow();
                                // The push channel is told about the logout before the logout call
                                // is made. The failure branch below registers it again with this
                                // device's id, so it stays bound while the user is still logged
                                // in.
                                ChannelBindHelper.getInstance().onLoginChanged(false);
                                AlinkLoginBusiness.getInstance().logout(SettingActivity.this, new IAlinkLoginCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Toast.makeText(SettingActivity.this, getResources().getString(R.string.logout_success), Toast.LENGTH_LONG).show();
                                        Intent intent = new Intent();
                                        // Other components listening for this action string learn
                                        // that logout succeeded before this screen closes.
                                        intent.setAction("android.intent.action.loginout.success");
                                        sendBroadcast(intent);
                                        finish();
                                    }

                                    @Override
                                    public void onFailure(int code, String message) {
                                        // The server message is appended right after the localized
                                        // failure text, with no separator.
                                        Toast.makeText(SettingActivity.this, getResources().getString(R.string.logout_fail) + message, Toast.LENGTH_LONG).show();
                                        ChannelBindHelper.getInstance().registerChannel(
                                                UTDevice.getUtdid(MyApplication.getContext()),
                                                "AGOO",
                                                true);
                                    }
                                });
                            }
                        });
                break;
            case R.id.settingActivity_modifyPassword:
                OpenAccountUIService openAccountUIService = OpenAccountSDK.getService(OpenAccountUIService.class);
                openAccountUIService.showResetPassword(this, new LoginCallback() {
                    @Override
                    public void onSuccess(OpenAccountSession openAccountSession) {
                        // After a successful password reset, the remaining pattern-attempt counter
                        // is restored to 5.
                        setReaminVerifyPatternPasswordTimes(5);
                    }

                    @Override
                    public void onFailure(int code, String message) {

                    }
                });
                break;
            case R.id.settingActivity_setPatternPassword:
                // A new local PatternHelper shadows the field here and reads storage again at the
                // moment of the click.
                PatternHelper patternHelper = new PatternHelper(this);
                // With no stored pattern the user goes straight to setup. With one, they must
                // verify the current pattern first, and IsGotoSetting tells the verify screen
                // where to continue.
                if (patternHelper.getFromStorage() == null) {
                    Intent intent = new Intent(this, PatternPasswordSettingActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, PatternPasswordVerifyActivity.class);
                    intent.putExtra("IsGotoSetting", true);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * An absent key reads as false, so a fresh install starts with the pattern check off and the
     * entry row dimmed.
     */
    private boolean getIsVerifyPatternPassword() {
        SharedPreferences sp = getSharedPreferences("PatternPasswordInfo", MODE_PRIVATE);  //私有数据
        return sp.getBoolean("IsVerifyPatternPassword", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This matches the registration in onCreate, so the receiver cannot outlive the activity.
        unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "VerifyPatternPasswordFail":
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Writes the attempt count under the key name exactly as spelled. SettingActivity itself never
     * reads this key back.
     */
    private void setReaminVerifyPatternPasswordTimes(int times) {
        SharedPreferences sp = getSharedPreferences("PatternPasswordInfo", MODE_PRIVATE);  //私有数据
        SharedPreferences.Editor editor = sp.edit();//获取编辑器
        editor.putInt("ReaminVerifyPatternPasswordTimes", times);
        editor.commit();//提交修改
    }
}
