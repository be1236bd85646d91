/*
 * Deletes a list of ids through the key session and removes the matching local links, posting 1 at
 * the start and 32 with the result.
 */
package com.quaroren.zima.app;

import android.os.Looper;

import com.quaroren.zima.device.info.SettingItem;

import java.util.ArrayList;

class WriteListThread extends Thread {
	final DeviceController	owner;
	private final ArrayList	names;

	WriteListThread(final DeviceController owner, final ArrayList items) {
		super();

		this.owner = owner;
		this.names = items;
	}

	@Override
	public void run() {
		Looper.prepare();

		this.owner.sendMessage(1, 0, 0, null);

		int status = 0;
		SettingItem configLink = new SettingItem();

		// Stops at the first failure, so links go only for ids already deleted. Example: for A, B,
		// C where B fails, only A's link is removed and message 32 carries B's status.
		for (String item : (ArrayList<String>) this.names) {
			status = this.owner.deviceSync.deleteDevice(item);

			if (status != 0) {
				break;
			}

			configLink.value = this.owner.deviceSync.deviceId;
			configLink.key = item;
			this.owner.dbManager.removeKeyLink(configLink);
		}

		this.owner.sendMessage(32, status, 0, this.names);
		this.owner.setBusy(false);
	}
}
