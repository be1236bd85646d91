/*
 * Retry button; a click simply calls buildDeviceFilter again, the same as the connect button.
 */
package com.quaroren.zima;

import android.view.View;

/**
 * Retry button.
 * 
 */
class LockRetryClickListener implements View.OnClickListener {
	// owner activity
	final ConnectLockActivity owner;

	LockRetryClickListener(ConnectLockActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.buildDeviceFilter();
	}
}
