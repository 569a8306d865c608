/*
 * Finishes in onCreate without setting any layout, so it never shows a screen.
 */
package com.sellerix.digitallock.Activity;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
