/*
 * Background timer started when a search is switched on. It polls the owner's searching flag every
 * 100 ms, 150 times (about 15 s), and posts message 9527 to the owner's handler only if searching
 * never went false during that time.
 */
package com.quaroren.zima;

import android.os.Looper;
import android.os.Message;

import com.quaroren.zima.util.StringUtils;

/**
 * Thread to toggle the search state.
 * 
 */
class BleToggleThread extends Thread {
	// Toggle listener.
	final BaseFragment listener;

	BleToggleThread(BaseFragment listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void run() {
		Looper.prepare();
		boolean quit = false;
		for (int i = 0; i < 15 * 10; i++) {
			StringUtils.sleepQuietly(100);
			if (!listener.owner.searching) {
				quit = true;
				break;
			}
		}
		if (!quit) {
			final Message msg = new Message();
			msg.what = 9527;
			listener.owner.handler.sendMessage(msg);
		}
	}
}
