/*
 * Ends a running BLE search when BleToggleThread posts message 9527 after its 15-second wait.
 */
package com.quaroren.zima;

import android.os.Handler;
import android.os.Message;

/**
 * Toggle search operations.
 * 
 */
class BleHandler extends Handler {
	// owner of the handler
	final BleActivity owner;

	BleHandler(BleActivity owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		final int what = msg.what;
		if (what == 9527) {
			// Checks searching first, so toggleSearch is not called again for a search the user
			// already stopped.
			if (owner.searching) {
				owner.searching = false;
				owner.toggleSearch();
			}
		}
	}
}
