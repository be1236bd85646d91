/*
 * Closes the owning activity's progress dialog whenever any message arrives, ignoring its content;
 * ProgressTimeoutThread posts an empty one when a wait runs too long.
 */
package com.quaroren.zima;

import android.os.Handler;
import android.os.Message;

/**
 * Handler in ZimaBaseActivity
 * 
 */
class BaseActivityHandler extends Handler {
	// owner of the handler.
	final ZimaBaseActivity2 activity;

	BaseActivityHandler(ZimaBaseActivity2 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.hideProgress();
	}

}
