/*
 * Singleton holding user preferences and display-derived sizes, backed by a private
 * SharedPreferences file. `load` opens the file once, measures the screen, reads every key into
 * fields and makes sure the app directory exists. `savePrefs` writes the fields back with a
 * synchronous commit. `secureReady` is derived from the two stored secure strings after every read
 * and save. `updateUrl` rewrites update addresses using the `updateServer` setting.
 */
package com.quaroren.zima.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.quaroren.zima.util.CryptoUtil;
import com.quaroren.zima.util.StoragePaths;
import com.quaroren.zima.util.StringUtils;

public class AppSettings {
    private static AppSettings instance = new AppSettings();

    /**
     * Both must be non-empty for `secureReady` to be true.
     */
    public String securePwdAes = null;
    public String secureSha1 = null;
    /**
     * Cleared, together with `keyCached`, by `reset`.
     */
    public byte[] cachedKey;
    public final int keySize = 16;

    public SharedPreferences prefs = null;
    /**
     * Appended to the storage root by `getAppPath`; its leading and trailing slashes make the
     * result a directory path.
     */
    public String appDir = "/examplecorp/";
    public String apkName = "examplecorp.apk";

    public boolean autoSaveMkey = false;
    public boolean autoSyncDevice = false;
    public boolean autoSyncCloud = false;
    public boolean autoLockExpand = true;
    public boolean autoKeyExpand = true;
    public boolean playSound = true;
    public boolean checkUpdate = true;
    /** an update check is running or has run since start */
    public boolean checking = false;

    public boolean extraFlag = false;

    /**
     * Defaults used only until `load` measures the real display.
     */
    public int screenWidth = 720;
    public int screenHeight = 1080;
    public int popupWidth = 640;
    public int popupHeight = 720;

    /**
     * Recomputed by `updateSecureFlag`; never set from preferences directly.
     */
    public boolean secureReady = false;
    public boolean keyCached = false;

    public boolean showLinkKey = true;
    public boolean showLinkLock = true;
    public boolean showOperLockOtg = true;
    public boolean showOperLockBle = true;
    public boolean showModifyPwd = true;
    public boolean showBlePush = true;
    public boolean showBleLink = true;

    /**
     * Stored in preferences as an int and narrowed back to a byte on read.
     */
    public byte serialType = 2;
    public String bleAddress = null;
    /** scheme and host that stand in for the update hosts named in the code; null keeps them */
    public String updateServer = null;

    StoragePaths storagePaths = new StoragePaths();

    private AppSettings() {

    }

    public static AppSettings getInstance() {
        return instance;
    }

    /**
     * True only when both secure strings are non-null and non-empty.
     */
    private void updateSecureFlag() {
        if (StringUtils.isEmpty(securePwdAes)
                || StringUtils.isEmpty(secureSha1)) {
            secureReady = false;
        } else {
            secureReady = true;
        }
    }

    public void load(Activity activity) {
        // Opened on the first `load` only; later loads reuse the same instance.
        if (prefs == null) {
            prefs = activity.getSharedPreferences("com.quaroren.zima.preferences",
                    Context.MODE_PRIVATE);
        }

        if (prefs != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            // The popup is square at 92% of the shorter screen side. For example, 720x1280 gives
            // (int)(720*0.92) = 662 for both width and height.
            popupWidth = (int) (Math.min(screenHeight, screenWidth) * 0.92);
            popupHeight = (int) (Math.min(screenHeight, screenWidth) * 0.92);

            readPrefs();

            // The directory is created after preferences are read, using the storage root plus
            // `appDir`.
            storagePaths.ensureDir(getAppPath());
        }
    }

    /**
     * The fixed default address goes through `updateUrl`, so a configured `updateServer` redirects
     * it.
     */
    public String getUpdateUrl() {
        return updateUrl("https://www.examplecorp.example/appverupdate.json");
    }

    /** the given update address, with its scheme and host replaced by the updateServer setting */
    public String updateUrl(String url) {
        return updateServer == null ? url : updateServer + url.substring(url.indexOf('/', 8));
    }

    /**
     * Each getter defaults to the field's current value, so a missing key keeps the built-in
     * default. The two secure strings default to null instead, so missing keys clear them.
     */
    public void readPrefs() {
        autoSaveMkey = prefs.getBoolean("autoSaveMkey", autoSaveMkey);
        autoSyncDevice = prefs.getBoolean("autoSyncDevice", autoSyncDevice);
        autoSyncCloud = prefs.getBoolean("autoSyncCloud", autoSyncCloud);
        autoLockExpand = prefs.getBoolean("autoLockExpand", autoLockExpand);
        autoKeyExpand = prefs.getBoolean("autoKeyExpand", autoKeyExpand);
        checkUpdate = prefs.getBoolean("checkUpdate", checkUpdate);
        playSound = prefs.getBoolean("playSound", playSound);
        securePwdAes = prefs.getString("securePwdAes", null);
        secureSha1 = prefs.getString("secureSha1", null);
        serialType = (byte) prefs.getInt("serialType", serialType);
        bleAddress = prefs.getString("bleAddress", bleAddress);
        // `updateServer` is read here but not written by `savePrefs`.
        updateServer = prefs.getString("updateServer", updateServer);

        showLinkKey = prefs.getBoolean("showLinkKey", showLinkKey);
        showLinkLock = prefs.getBoolean("showLinkLock", showLinkLock);
        showOperLockOtg = prefs.getBoolean("showOperLockOtg", showOperLockOtg);
        showOperLockBle = prefs.getBoolean("showOperLockBle", showOperLockBle);
        showModifyPwd = prefs.getBoolean("showModifyPwd", showModifyPwd);
        showBlePush = prefs.getBoolean("showBlePush", showBlePush);
        showBleLink = prefs.getBoolean("showBleLink", showBleLink);

        updateSecureFlag();
    }

    public void savePrefs() {
        // Does nothing if `load` has never run, because `prefs` is still null.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("autoSaveMkey", autoSaveMkey);
            editor.putBoolean("autoSyncDevice", autoSyncDevice);
            editor.putBoolean("autoSyncCloud", autoSyncCloud);
            editor.putBoolean("autoLockExpand", autoLockExpand);
            editor.putBoolean("autoKeyExpand", autoKeyExpand);
            editor.putBoolean("playSound", playSound);
            editor.putBoolean("checkUpdate", checkUpdate);
            editor.putString("securePwdAes", securePwdAes);
            editor.putString("secureSha1", secureSha1);
            editor.putInt("serialType", serialType);
            editor.putString("bleAddress", bleAddress);

            editor.putBoolean("showLinkKey", showLinkKey);
            editor.putBoolean("showLinkLock", showLinkLock);
            editor.putBoolean("showOperLockOtg", showOperLockOtg);
            editor.putBoolean("showOperLockBle", showOperLockBle);
            editor.putBoolean("showModifyPwd", showModifyPwd);
            editor.putBoolean("showBlePush", showBlePush);
            editor.putBoolean("showBleLink", showBleLink);

            // `commit` writes synchronously before the secure flag is recomputed from the saved
            // values.
            editor.commit();

            updateSecureFlag();
        }
    }

    public String getAppPath() {
        return storagePaths.getRootPath() + appDir;
    }

    /**
     * Drops the cached key and also clears the static `CryptoUtil.publicKey`, which affects every
     * user of `CryptoUtil`.
     */
    public void reset() {
        cachedKey = null;
        CryptoUtil.publicKey = null;
        keyCached = false;
    }
}
