/*
 * Fragment counterpart of BaseDeviceReceiver: it filters for the device broadcast action, calls
 * onDeviceReset for what 99 and onDeviceBroadcast otherwise, and unlike the activity receiver
 * hides no progress dialog.
 */
package com.quaroren.zima;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for device message in fragment.
 * 
 */
class FragmentDeviceReceiver extends BroadcastReceiver {
	// owner of the receiver.
	final ZimaBaseFragment owner;

	FragmentDeviceReceiver(ZimaBaseFragment owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onReceive(Context receiver, Intent intent) {
		if ("com.quaroren.zima.broadcast.device".equals(intent.getAction())) {
			int msgWhat = intent.getIntExtra("what", -1);
			if (msgWhat == 99) {
				owner.onDeviceReset();
			} else {
				owner.onDeviceBroadcast(receiver, intent);
			}
		}
	}
}
