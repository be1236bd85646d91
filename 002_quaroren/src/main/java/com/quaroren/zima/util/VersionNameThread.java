/*
 * Fetches version info on its own thread and compares the version name string with the one already
 * in the info object. It posts one message to the owner's handler, with arg1 set to 0 when the new
 * name is greater, 2 when it isn't and 1 when no info was available.
 */
package com.quaroren.zima.util;

import android.os.Looper;

class VersionNameThread extends Thread {
	final UpdateChecker owner;
	private final ApkUpdateInfo info;
	private final String url;
	private final boolean force;

	VersionNameThread(UpdateChecker owner, ApkUpdateInfo info, String url,
			boolean force) {
		this.owner = owner;
		this.info = info;
		this.url = url;
		this.force = force;
	}

	@Override
	public void run() {
		Looper.prepare();

		// The current name is read before parsing fills info, so the comparison uses the installed
		// value.
		String currentVer = info.version;
		owner.parseUpdateInfo(info, url);
		info.force = force;
		if (info.available == true) {
			// The comparison is lexicographic, not numeric. "1.2" against "1.3" requests an
			// update, but "1.10" sorts before "1.9".
			if (currentVer.compareTo(info.newVersion) < 0) {
				info.needUpdate = true;
				owner.sendResult(-1879048187, 0, 0, info);
			} else {
				info.needUpdate = false;
				owner.sendResult(-1879048187, 2, 0, info);
			}
		} else {
			info.needUpdate = false;
			owner.sendResult(-1879048187, 1, 0, info);
		}
	}
}
