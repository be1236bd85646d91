package com.quaroren.zima;

import android.view.View;

/**
 * Click listener of device information button.
 * 
 */
class BleInfoClickListener implements View.OnClickListener {
	// BleActivity instance
	final BleActivity owner;

	BleInfoClickListener(BleActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.openKeyDetail();
	}
}
