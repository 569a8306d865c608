/*
 * Shows an about screen with the app's version name, a row that checks for updates, a row that
 * opens the vendor's website in a browser, and a back arrow. onCreate inflates the layout before
 * initComponent looks up and wires the views, and a single onClick dispatches all three clicks by
 * view id.
 */
package com.dalviza.smartcloudlock.Activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.VersionUtils;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

public class AboutActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QualariaUtils.setTransparentStatusBar(this);
        setContentView(R.layout.activity_about);

        // Must run after setContentView, because findViewById only finds views in the layout that
        // is already inflated; before that every lookup would be null.
        initComponent();
    }

    private void initComponent() {
        LinearLayout returnArrow = findViewById(R.id.product_left);
        returnArrow.setOnClickListener(this);
        TextView title = findViewById(R.id.top_title);
        title.setText("关于");

        TextView versionCode = findViewById(R.id.aboutActivity_versionCode);
        RelativeLayout checkUpdateLayout = findViewById(R.id.aboutActivity_checkUpdate);
        RelativeLayout companyWebsiteLayout = findViewById(R.id.aboutActivity_companyWebsite);

        versionCode.setText(VersionUtils.getVersionName(this));

        checkUpdateLayout.setOnClickListener(this);
        companyWebsiteLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.aboutActivity_checkUpdate:
                VersionUtils.checkUpdate(this, true);
                break;
            case R.id.aboutActivity_companyWebsite:
                // An implicit ACTION_VIEW intent with a web URI lets the system pick an app that
                // can show the page.
                Intent intent = new Intent();
                intent.setData(Uri.parse("http://www.vendor.example/"));
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
                break;
            case R.id.product_left:
                // The back arrow just closes this screen and returns to the one below it on the
                // task stack.
                finish();
                break;
        }
    }
}
