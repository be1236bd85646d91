/*
 * Watchdog for the progress dialog. Once a second, while the activity is running, it posts an
 * empty message to timeoutHandler if the dialog is up and lastActivityMillis is more than 20 s
 * old.
 */
package com.quaroren.zima;

import android.os.Looper;
import android.os.Message;

import com.quaroren.zima.util.StringUtils;

/**
 * Timeout thread of modal.
 * 
 */
class ProgressTimeoutThread extends Thread {
	// owner of the thread
	final ZimaBaseActivity2 activity;

	ProgressTimeoutThread(ZimaBaseActivity2 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		Looper.prepare();
		while (activity.running) {
			long now = System.currentTimeMillis();
			// 如果处于等待,并且超过20秒无动作发生,通知隐藏进度框
			if ((!activity.idle)
					&& (now - activity.lastActivityMillis) > 20 * 1000) {
				Message msg = new Message();
				activity.timeoutHandler.sendMessage(msg);
			}
			StringUtils.sleepQuietly(1000);
		}
	}
}
