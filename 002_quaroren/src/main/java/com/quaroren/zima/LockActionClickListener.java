/*
 * Connect button: each click calls the activity's buildDeviceFilter, the same call the retry
 * button and the end of the countdown make.
 */
package com.quaroren.zima;

import android.view.View;

/**
 * Connect button click listener.
 * 
 */
class LockActionClickListener implements View.OnClickListener {
	// activity
	final ConnectLockActivity owner;

	LockActionClickListener(ConnectLockActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.buildDeviceFilter();
	}
}
