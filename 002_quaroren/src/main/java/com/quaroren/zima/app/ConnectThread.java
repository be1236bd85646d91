/*
 * Reads the key session and then the lock session, loading stored records and syncing links for
 * each read that succeeds.
 */
package com.quaroren.zima.app;

import android.os.Looper;

import com.quaroren.zima.util.StringUtils;

class ConnectThread extends Thread {
	final DeviceController	owner;

	ConnectThread(final DeviceController items) {
		super();

		this.owner = items;
	}

	@Override
	public void run() {
		// 1 while the device could not be read, 0 once it was
		int deviceError = 1;

		Looper.prepare();

		this.owner.sendMessage(1, 0, 0, null);

		// Cleared first, so no record from an earlier connection survives a failed read.
		this.owner.currentService = null;
		this.owner.currentDevice = null;

		StringUtils.sleepQuietly(200L);

		int status = this.owner.deviceSync.refresh();
		this.owner.sendMessage(4, status, 0, this.owner.deviceSync);
		// The lock is read only after the key succeeded. On a key failure, 8192 carries the key
		// status with deviceError 1; otherwise it carries the lock status with deviceError 0.
		if (status == 0) {
			this.owner.currentDevice = this.owner.dbManager
					.findDevice(this.owner.deviceSync.deviceId);
			this.owner.dbManager.syncKeyLocks(this.owner.deviceSync);

			this.owner.sendMessage(2, 0, 0, null);
			status = this.owner.serviceSync.refresh();
			if (status == 0) {
				this.owner.currentService = this.owner.dbManager
						.findLock(this.owner.serviceSync.deviceId);
				this.owner.dbManager.syncLockKeys(this.owner.serviceSync);
			}

			this.owner.sendMessage(8, status, 0, this.owner.serviceSync);
			deviceError = 0;
		}

		this.owner.sendMessage(8192, status, deviceError, null);

		this.owner.setBusy(false);
	}
}
