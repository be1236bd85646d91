/*
 * Shows its layout, then closes itself at once; before closing, it starts MainActivity only while
 * the application's setupDone flag is still false.
 */
package com.quaroren.zima;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quaroren.zimaupdate.R;

public class OtgActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_otg);
		ZimaApplication app = (ZimaApplication) getApplication();
		if (!app.setupDone) {
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
		}
		finish();
	}

}
