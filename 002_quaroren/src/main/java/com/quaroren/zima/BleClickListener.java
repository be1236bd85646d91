/*
 * Click handler that calls showLinkDialog(true) on the BleActivity it was built with.
 */
package com.quaroren.zima;

import android.view.View;

class BleClickListener implements View.OnClickListener {

	final BleActivity activity;

	BleClickListener(BleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showLinkDialog(true);
	}
}
