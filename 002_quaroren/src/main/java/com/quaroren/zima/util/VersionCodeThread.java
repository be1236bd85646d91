/*
 * Fetches version info on its own thread and compares its integer version code with the installed
 * one. It posts one message to the owner's handler, with arg1 set to 0 for a newer version, 2 for
 * not newer and 1 when no info was available.
 */
package com.quaroren.zima.util;

import android.os.Looper;

class VersionCodeThread extends Thread {
	final UpdateChecker owner;
	private final String url;
	private final boolean force;
	private final int currentVersionCode;

	VersionCodeThread(UpdateChecker owner, String url, boolean force,
			int currentVersionCode) {
		this.owner = owner;
		this.url = url;
		this.force = force;
		this.currentVersionCode = currentVersionCode;
	}

	@Override
	public void run() {
		Looper.prepare();
		ActivityStack ver = owner.parseVersionInfo(url);
		ver.force = force;
		if (ver.available == true) {
			// An equal code counts as up to date, so only a strictly greater code requests an
			// update.
			if (ver.versionCode > currentVersionCode) {
				ver.needUpdate = true;
				owner.sendResult(-1879048190, 0, 0, ver);
			} else {
				ver.needUpdate = false;
				owner.sendResult(-1879048190, 2, 0, ver);
			}
		} else {
			ver.needUpdate = false;
			owner.sendResult(-1879048190, 1, 0, ver);
		}
	}
}
