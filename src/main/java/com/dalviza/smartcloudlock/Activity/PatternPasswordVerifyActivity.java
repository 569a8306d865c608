package com.dalviza.smartcloudlock.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalviza.smartcloudlock.Activity.BaseActivity.ActionBarActivity;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.PatternHelper;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.dalviza.smartcloudlock.widget.PatternLockView;

/**
 * Checks the drawn pattern against the stored one. MainActivity opens it at launch
 * (IsGotoSetting false), SettingActivity before changing the pattern (IsGotoSetting true).
 * The tries left live in the "PatternPasswordInfo" preferences under
 * "ReaminVerifyPatternPasswordTimes" (5 when unset, as MainActivity reads it). A wrong pattern
 * costs one try; at none left "VerifyPatternPasswordFail" is broadcast (MainActivity logs out and
 * clears the pattern, SettingActivity closes). A right pattern gives back all tries and closes
 * the screen, opening the setting screen when asked to. Backing out of the launch check broadcasts
 * "VerifyPatternPasswordGiveUp", on which MainActivity closes the app.
 */
public class PatternPasswordVerifyActivity extends ActionBarActivity implements PatternLockView.OnPatternListener {
    private static final int MAX_VERIFY_TIMES = 5;

    private TextView tips;
    private PatternLockView patternLockView;
    private boolean isGotoSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pattern_password_verify);
        super.onCreate(savedInstanceState);
        QualariaUtils.setTransparentStatusBar(this);

        isGotoSetting = getIntent().getBooleanExtra("IsGotoSetting", false);
        tips = findViewById(R.id.patternPasswordVerifyActivity_tips);
        patternLockView = findViewById(R.id.patternPasswordVerifyActivity_patternView);
        patternLockView.setOnPatternListener(this);
        // The back arrow leaves the same way as the back key.
        findViewById(R.id.product_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void initData() {
        setActionBarTitle(getResources().getString(R.string.pattern_verify_title));
    }

    @Override
    public void onPatternDetected(String pattern) {
        if (pattern.length() < PatternPasswordSettingActivity.MIN_PATTERN_LENGTH) {
            // Too short to be any stored pattern: refused without costing a try.
            patternLockView.setError();
            tips.setText(R.string.pattern_too_short);
            return;
        }
        // When nothing is stored, the stored value is null and never equals a drawing, so every
        // drawing costs a try.
        if (pattern.equals(new PatternHelper(this).getFromStorage())) {
            // A right pattern restores all 5 tries, however many were left.
            setReaminVerifyPatternPasswordTimes(MAX_VERIFY_TIMES);
            if (isGotoSetting) {
                // Started before finish so the setting screen takes this one's place.
                startActivity(new Intent(this, PatternPasswordSettingActivity.class));
            }
            finish();
            return;
        }

        // Example: with 2 left, a wrong pattern stores 1 and shows it. With 1 left, it stores 0
        // and fails. The lower count is stored before any message, so reopening the screen does
        // not give the try back.
        int reaminTimes = getReaminVerifyPatternPasswordTimes() - 1;
        setReaminVerifyPatternPasswordTimes(reaminTimes);
        // Using <= means a count already at 0 or below also fails at once.
        if (reaminTimes <= 0) {
            Toast.makeText(this, R.string.pattern_verify_fail, Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.setAction("VerifyPatternPasswordFail");
            sendBroadcast(intent);
            finish();
        } else {
            patternLockView.setError();
            tips.setText(getResources().getString(R.string.pattern_wrong_remain, reaminTimes));
        }
    }

    @Override
    public void onBackPressed() {
        // Only the launch check reports giving up. Backing out of the check before setting just
        // closes.
        if (!isGotoSetting) {
            Intent intent = new Intent();
            intent.setAction("VerifyPatternPasswordGiveUp");
            sendBroadcast(intent);
        }
        super.onBackPressed();
    }

    private int getReaminVerifyPatternPasswordTimes() {
        SharedPreferences sp = getSharedPreferences("PatternPasswordInfo", MODE_PRIVATE);
        return sp.getInt("ReaminVerifyPatternPasswordTimes", MAX_VERIFY_TIMES);
    }

    private void setReaminVerifyPatternPasswordTimes(int times) {
        SharedPreferences sp = getSharedPreferences("PatternPasswordInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ReaminVerifyPatternPasswordTimes", times);
        // commit writes before returning, so the new count is saved before the broadcast or
        // finish.
        editor.commit();
    }
}
