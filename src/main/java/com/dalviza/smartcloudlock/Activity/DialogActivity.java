package com.dalviza.smartcloudlock.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalviza.smartcloudlock.R;

/**
 * Shows a pushed door event as a dialog while the app is in front. NotificationService starts it
 * with the event text (time and message) in the "message" extra; OK closes it.
 */
public class DialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_message);
        // Only the OK button closes it. A touch outside does nothing.
        setFinishOnTouchOutside(false);

        TextView message = findViewById(R.id.dialogActivity_message);
        // A missing extra shows as empty text.
        message.setText(getIntent().getStringExtra("message"));

        Button ok = findViewById(R.id.dialogActivity_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
