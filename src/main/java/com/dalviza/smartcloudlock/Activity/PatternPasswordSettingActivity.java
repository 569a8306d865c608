package com.dalviza.smartcloudlock.Activity;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.dalviza.smartcloudlock.Activity.BaseActivity.ActionBarActivity;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.PatternHelper;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.dalviza.smartcloudlock.widget.PatternLockView;

/**
 * Sets the unlock pattern: drawn once, then again to confirm. A pattern of fewer than 4 cells or a
 * confirmation that differs is refused and drawing starts over. Once both match the pattern is
 * stored through PatternHelper and the screen returns RESULT_PATTERN_SAVED (2048), which
 * SettingActivity's request 1024 waits for; leaving earlier returns RESULT_CANCELED.
 */
public class PatternPasswordSettingActivity extends ActionBarActivity implements PatternLockView.OnPatternListener {
    public static final int RESULT_PATTERN_SAVED = 2048;
    public static final int MIN_PATTERN_LENGTH = 4;

    private TextView tips;
    private PatternLockView patternLockView;
    /** The first drawing, waiting for its confirmation; null while the first one is asked for. */
    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pattern_password_setting);
        super.onCreate(savedInstanceState);
        QualariaUtils.setTransparentStatusBar(this);

        tips = findViewById(R.id.patternPasswordSettingActivity_tips);
        patternLockView = findViewById(R.id.patternPasswordSettingActivity_patternView);
        patternLockView.setOnPatternListener(this);
    }

    @Override
    public void initData() {
        setActionBarTitle(getResources().getString(R.string.pattern_setting_title));
    }

    @Override
    public void onPatternDetected(String pattern) {
        // Length is checked first. A short drawing is refused in either step and always restarts
        // from the first drawing.
        if (pattern.length() < MIN_PATTERN_LENGTH) {
            refuse(R.string.pattern_too_short);
        } else if (firstPattern == null) {
            firstPattern = pattern;
            // Cleared so the confirmation is drawn on an empty grid.
            patternLockView.clearPattern();
            tips.setText(R.string.pattern_confirm_tips);
        } else if (firstPattern.equals(pattern)) {
            // Reached only after two equal drawings of at least 4 cells.
            new PatternHelper(this).saveToStorage(pattern);
            Toast.makeText(this, R.string.pattern_set_success, Toast.LENGTH_SHORT).show();
            setResult(RESULT_PATTERN_SAVED);
            finish();
        } else {
            refuse(R.string.pattern_mismatch);
        }
    }

    /** Shows why the drawing was refused and asks for a new first drawing. */
    private void refuse(int messageRes) {
        // Dropping the first drawing makes the next drawing a new first one, not a confirmation.
        firstPattern = null;
        patternLockView.setError();
        tips.setText(messageRes);
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }
}
