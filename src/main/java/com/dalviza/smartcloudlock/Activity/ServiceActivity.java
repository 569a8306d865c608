package com.dalviza.smartcloudlock.Activity;

import android.os.Bundle;

import com.dalviza.smartcloudlock.Activity.BaseActivity.ActionBarActivity;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

/**
 * The service page opened from the Me tab: the title bar with its back arrow over the service
 * text.
 */
public class ServiceActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, in the same order as the other
        // ActionBarActivity screens.
        setContentView(R.layout.activity_service);
        super.onCreate(savedInstanceState);
        QualariaUtils.setTransparentStatusBar(this);
    }

    @Override
    public void initData() {
        setActionBarTitle(getResources().getString(R.string.service_title));
    }
}
