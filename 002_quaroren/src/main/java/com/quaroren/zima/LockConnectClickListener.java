/*
 * Next button: it opens the next step only while the activity's canNext flag is true, so clicks
 * before that do nothing.
 */
package com.quaroren.zima;

import android.view.View;

/**
 * Next button click listener.
 * 下一步
 */
class LockConnectClickListener implements View.OnClickListener {
	// activity
	final ConnectLockActivity owner;

	LockConnectClickListener(ConnectLockActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (owner.canNext) {
			owner.openNext();
		}
	}
}
