/*
 * App version check result: UpdateChecker2.parseVersionInfo fills it from the first element of the
 * update JSON array (verCode, verName, verInfo, fileSize, fileName), checkVersion compares
 * versionCode with the installed one and posts it as what -1879048190; ZimaApplication's
 * messageHandler and UpdateManager.showNewVersionDialog read it.
 */
package com.quaroren.zima.util;

public class ApkUpdateInfo {
    public int versionCode = 0;
    public String versionName;
    public String verInfo;
    public String fileSize;
    /** Path of the APK below the update server. */
    public String fileName;

    /** True when the check answered with all five keys. */
    public boolean valid = false;
    /** True when versionCode is greater than the installed version code. */
    public boolean needUpdate = false;
    /** True when the check was asked for by the user, so its outcome is shown. */
    public boolean forced = false;
}
