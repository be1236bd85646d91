/*
 * Connects the lock session on a worker thread, posting 2 before and 524288 with the status after;
 * updateStatus sets serviceStatus to 4 for that code whatever the status.
 */
package com.quaroren.zima.app;

import android.os.Looper;

class ReadBatteryThread extends Thread {
	final DeviceController	owner;

	ReadBatteryThread(final DeviceController ctl) {
		super();

		this.owner = ctl;
	}

	@Override
	public void run() {
		Looper.prepare();

		this.owner.sendMessage(2, 0, 0, null);
		int status = this.owner.serviceSync.connect();
		this.owner.sendMessage(524288, status, 0, null);
		this.owner.setBusy(false);
	}
}
