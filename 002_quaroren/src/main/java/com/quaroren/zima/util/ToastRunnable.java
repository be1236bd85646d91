/*
 * Shows a long toast with its message on the activity that DialogUtils.currentActivity holds when
 * the runnable runs, not when it was created.
 */
package com.quaroren.zima.util;

import android.widget.Toast;

class ToastRunnable implements Runnable {
	private final String message;

	ToastRunnable(String message) {
		this.message = message;
	}

	@Override
	public void run() {
		Toast.makeText(DialogUtils.currentActivity, message, Toast.LENGTH_LONG)
				.show();
	}
}
