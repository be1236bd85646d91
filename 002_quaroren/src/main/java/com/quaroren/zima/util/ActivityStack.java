/*
 * App version check result (the name is kept from the callers): UpdateChecker.parseVersionInfo
 * fills it from the first element of the update JSON array (verCode, verName, verInfo, fileSize,
 * fileName), VersionCodeThread compares versionCode with the installed one and posts it as what
 * -1879048190; DeviceMessageHandler and UpdateDialogs.showAppUpdateDialog read it.
 */
package com.quaroren.zima.util;

public class ActivityStack {
	public int versionCode = 0;
	public String versionName;
	public String verInfo;
	public String fileSize;
	/** Path of the APK below the download host. */
	public String fileName;

	/** True when the check answered with all five keys. */
	public boolean available = false;
	/** True when versionCode is greater than the installed version code. */
	public boolean needUpdate = false;
	/** True when the check was asked for by the user, so its outcome is reported. */
	public boolean force = false;
}
