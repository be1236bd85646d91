/*
 * Initializes the lock session on a worker thread, posting 2 before and 64 with the status and
 * serviceSync after, then frees the controller.
 */
package com.quaroren.zima.app;

import android.os.Looper;

class ReadVersionThread extends Thread {
	final DeviceController	owner;

	ReadVersionThread(final DeviceController ctl) {
		super();

		this.owner = ctl;
	}

	@Override
	public void run() {
		Looper.prepare();

		this.owner.sendMessage(2, 0, 0, null);
		int status = this.owner.serviceSync.initDevice();
		this.owner.sendMessage(64, status, 0, this.owner.serviceSync);
		this.owner.setBusy(false);
	}
}
