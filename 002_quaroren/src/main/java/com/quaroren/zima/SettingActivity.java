/*
 * Settings screen with a new-version row and an app-log row; a tap on either the text or the arrow
 * image of a row is handled the same way.
 */
package com.quaroren.zima;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaroren.zimaupdate.R;

public class SettingActivity extends ZimaBaseActivity2 {

	TextView newVersionText, appLogText;
	ImageView getKeyLayout, appLogNext;

	View.OnClickListener newVersionClickListener = new SettingClickListener(this);
	View.OnClickListener appLogClickListener = new SettingLogClickListener(this);

	/**
	 * Binds the views and attaches listeners. The text and the arrow image of each row share one
	 * listener, so tapping either one does the same thing.
	 */
	private void buildDeviceFilter() {
		newVersionText = (TextView) findViewById(R.id.textViewNewAppVersion);
		getKeyLayout = (ImageView) findViewById(R.id.imageViewNewAppVersionNext);
		appLogText = (TextView) findViewById(R.id.textViewAppLog);
		appLogNext = (ImageView) findViewById(R.id.imageViewAppLogNext);

		newVersionText.setOnClickListener(newVersionClickListener);
		getKeyLayout.setOnClickListener(newVersionClickListener);
		appLogText.setOnClickListener(appLogClickListener);
		appLogNext.setOnClickListener(appLogClickListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);

		actionBar.setTitle(R.string.action_title_none);

		// Must follow setContentView, since findViewById looks in that layout.
		buildDeviceFilter();
	}
}
