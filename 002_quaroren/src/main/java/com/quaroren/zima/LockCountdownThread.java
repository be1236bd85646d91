/*
 * Counts down before connecting: it posts the numbers 6 down to 1 to the activity's UI thread
 * about one second apart, then, roughly six seconds in, posts LockFinishRunnable, which calls
 * buildDeviceFilter.
 */
package com.quaroren.zima;

import android.os.Looper;

import com.quaroren.zima.util.StringUtils;

/**
 * Thread to show connect count down.
 * 
 */
class LockCountdownThread extends Thread {
	// ConnectLockActivity instance
	final ConnectLockActivity owner;

	LockCountdownThread(ConnectLockActivity owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		Looper.prepare();
		for (int i = 6; i > 0; i--) {
			owner.runOnUiThread(new LockCountdownRunnable(this, i));
			StringUtils.sleepQuietly(1000);
		}
		owner.runOnUiThread(new LockFinishRunnable(this));
	}
}
