/*
 * Shows the About screen: a top bar with a back arrow and title, the app's version name, and two
 * tappable rows. The arrow and both rows share the single onClick. It either closes the screen,
 * asks VersionUtils to check for an update, or opens the company website in whatever app handles a
 * view intent for that address.
 */
package com.sellerix.digitallock.Activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellerix.digitallock.R;
import com.dalviza.smartcloudlock.Utils.VersionUtils;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

public class AboutActivity extends Activity implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		QualariaUtils.setTransparentStatusBar(this);

		setContentView(R.layout.activity_about);

        initComponent();
	}

	/**
	 * Must run after setContentView, since every findViewById here looks in the activity_about
	 * layout.
	 */
	private void initComponent(){
        LinearLayout returnArrow = findViewById(R.id.product_left);
        returnArrow.setOnClickListener(this);
        TextView topTitle = findViewById(R.id.top_title);
        topTitle.setText("关于");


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
			case R.id.product_left:
				this.finish();
				break;
			case R.id.aboutActivity_checkUpdate:
				VersionUtils.checkUpdate(this,true);
				break;
			case R.id.aboutActivity_companyWebsite:
				Intent intent = new Intent();
				// ACTION_VIEW with a web address lets the system pick a browser to open it.
				intent.setData(Uri.parse("http://www.vendor.example/"));
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
}
