/*
 * Passes the app's device broadcasts on to the owning activity: a what extra of 99 runs the reset
 * hook, and any other value goes to onDeviceBroadcast.
 */
package com.quaroren.zima;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for device message.
 * 
 */
class BaseDeviceReceiver extends BroadcastReceiver {
	// owner of the receiver.
	final ZimaBaseActivity2 activity;

	BaseDeviceReceiver(ZimaBaseActivity2 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context receiver, Intent intent) {
		if ("com.quaroren.zima.broadcast.device".equals(intent.getAction())) {
			// A missing what extra reads as -1 and so takes the onDeviceBroadcast path.
			int msgWhat = intent.getIntExtra("what", -1);
			if (msgWhat == 99) {
				// hide progress bar before handling message
				if (!activity.app.waitingInit) {
					activity.hideProgress();
				}
				activity.onDeviceReset();
			} else {
				activity.onDeviceBroadcast(receiver, intent);
			}
		}
	}
}
