/*
 * Keeps the app's settings in one eagerly created singleton whose public fields other code reads
 * and changes directly. init must run first, from an Activity: it opens the SharedPreferences
 * store, fills the server URLs and screen sizes, then calls loadPrefs and gives pathHelper the
 * data directory. loadPrefs and savePrefs copy the same 21 keys between that store and the fields.
 * serverUrl, updateServer, the screen sizes and tsn are not stored by either.
 */
package com.quaroren.zima.ble;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;

import com.quaroren.zima.ZimaApplication;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.PathProvider;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

public class AppSettings {
    /**
     * Null until init opens the store. loadPrefs uses it without a check, so it must not run
     * before init.
     */
    public SharedPreferences prefs = null;
    public String basePath = "/quaroren/";
    public String appName = "SmartLock";

    /**
     * Created when the class loads, so getInstance never returns null, but the fields keep their
     * initial values until init runs.
     */
    private static AppSettings instance= new AppSettings();
    public static AppSettings getInstance(){
        return instance;
    }
    private AppSettings(){
    }

    /**
     * init passes it the data directory as its last step, and getDataDir reads its root path.
     */
    PathProvider pathHelper = new PathProvider();

    public boolean autoSaveMkey = false;
    public boolean autoSyncDevice = false;
    public boolean autoSyncCloud = false;
    public boolean autoLockExpand = true;
    public boolean autoKeyExpand = true;
    public boolean playSound = true;
    public boolean checkUpdate = true;
    public boolean unusedFlag = false; //not used
    /**
     * These defaults last only until init replaces them with the display metrics.
     */
    public int screenWidth = 720;
    public int screenHeight = 1080;
    public int dialogWidth = 640;
    public String updateServer;
    public String securePwdAes;
    public String secureSha1;
    public boolean showLinkKey = true;
    public boolean showLinkLock = true;
    public boolean showOperLockOtg = true;
    public boolean showOperLockBle = true;
    public boolean showModifyPwd = true;
    public boolean showBlePush = true;
    public boolean showBleLink = true;
    public String serverUrl;
    /**
     * Stored as an int and narrowed back to a byte in loadPrefs, so values from -128 to 127
     * survive the round trip unchanged.
     */
    public byte serialType = 1;
    public String operatorNo;
    public String operatorName;
    public String operatorPwd;
    public String operatorPhone;
    public String tsn;

    private void checkSecure(){
        if(StringUtils2.isEmpty(securePwdAes) || StringUtils2.isEmpty(secureSha1) ) {

        }
    }

    /**
     * Each boolean key falls back to the field's current value, so a key that was never saved
     * leaves its field unchanged. The string keys fall back to null, which replaces any value
     * already in memory, and serialType falls back to 1.
     */
    public void loadPrefs(){
        autoSaveMkey = prefs.getBoolean ("autoSaveMkey", autoSaveMkey);
        autoSyncDevice = prefs.getBoolean ("autoSyncDevice", autoSyncDevice);
        autoSyncCloud = prefs.getBoolean ("autoSyncCloud", autoSyncCloud);
        autoLockExpand= prefs.getBoolean("autoLockExpand", autoLockExpand);
        autoKeyExpand= prefs.getBoolean("autoKeyExpand", autoKeyExpand);
        checkUpdate= prefs.getBoolean("checkUpdate", checkUpdate);
        playSound = prefs.getBoolean("playSound", playSound);
        securePwdAes= prefs.getString("securePwdAes", null);
        secureSha1= prefs.getString("secureSha1", null);
        serialType = (byte)prefs.getInt("serialType", 1);
        showLinkKey = prefs.getBoolean("showLinkKey", showLinkKey);
        showLinkLock = prefs.getBoolean("showLinkLock", showLinkLock);
        showOperLockOtg = prefs.getBoolean("showOperLockOtg", showOperLockOtg);
        showOperLockBle = prefs.getBoolean("showOperLockBle", showOperLockBle);
        showModifyPwd = prefs.getBoolean("showModifyPwd", showModifyPwd);
        showBlePush = prefs.getBoolean("showBlePush", showBlePush);
        showBleLink = prefs.getBoolean("showBleLink", showBleLink);
        operatorName= prefs.getString("operatorName", null);
        operatorNo= prefs.getString("operatorNo", null);
        operatorPwd= prefs.getString("operatorPwd", null);
        operatorPhone = prefs.getString("operatorPhone", null);
        checkSecure();
    }

    /**
     * Does nothing until init has set prefs. commit writes synchronously on the calling thread. A
     * null string field is passed to putString, which removes that key, so the next loadPrefs
     * reads null again.
     */
    public void savePrefs(){
        if(prefs == null){
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean ("autoSaveMkey", autoSaveMkey);
        editor.putBoolean ("autoSyncDevice", autoSyncDevice);
        editor.putBoolean ("autoSyncCloud", autoSyncCloud);
        editor.putBoolean("autoLockExpand", autoLockExpand);
        editor.putBoolean("autoKeyExpand", autoKeyExpand);
        editor.putBoolean("playSound", playSound);
        editor.putBoolean("checkUpdate", checkUpdate);
        editor.putString("securePwdAes", securePwdAes);
        editor.putString("secureSha1", secureSha1);
        // The byte widens to an int here, which matches the getInt read in loadPrefs.
        editor.putInt("serialType", serialType);
        editor.putBoolean("showLinkKey", showLinkKey);
        editor.putBoolean("showLinkLock", showLinkLock);
        editor.putBoolean("showOperLockOtg", showOperLockOtg);
        editor.putBoolean("showOperLockBle", showOperLockBle);
        editor.putBoolean("showModifyPwd", showModifyPwd);
        editor.putBoolean("showBlePush", showBlePush);
        editor.putBoolean("showBleLink", showBleLink);
        editor.putString("operatorNo", operatorNo);
        editor.putString("operatorName", operatorName);
        editor.putString("operatorPwd", operatorPwd);
        editor.putString("operatorPhone", operatorPhone);
        editor.commit();
        checkSecure();
    }

    public void clearCache(){
        AppUtils.cache = null;
    }
    /**
     * Joins pathHelper's root with basePath, so a root of /sdcard gives /sdcard/quaroren/.
     */
    public String getDataDir(){
        return pathHelper.getRootPath() + basePath;
    }

    /**
     * Reads the update_server resource through the global context, so it works before init. init
     * copies the same resource into updateServer.
     */
    public String getUpdateUrl(){
        return ZimaApplication.getGlobalContext().getString(R.string.update_server)+"appveremnew.json";
    }

    public void init(Activity context){
        int width;
        // The store is opened only once, with mode 0 (private). Later init calls reuse it but
        // still refresh the URLs, the screen sizes and the loaded values.
        if( prefs==null ) {
            prefs = context.getSharedPreferences("com.quaroren.zima.preferences", 0);
            if( prefs == null ){
                return;
            }
        }
        updateServer = context.getString(R.string.update_server);
        String host = SharedPreferencesTools.getUrls();
        // A saved URL takes the place of the urls resource. Null or an empty string falls back to
        // the resource.
        if(host==null || host.equals("")){
            host = context.getString(R.string.urls);
        }
        serverUrl = host;
        DisplayMetrics dm = new DisplayMetrics();
        Display d = context.getWindowManager().getDefaultDisplay();
        d.getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Takes 92% of the shorter side, truncated: a 720x1280 screen gives 662.
        dialogWidth = (int)(Math.min(screenHeight, screenWidth)*0.92);
        width = Math.min(screenHeight, screenWidth);
        // Loading needs prefs, which is set above, and it runs before the data directory is handed
        // to pathHelper.
        loadPrefs();
        pathHelper.setDataDir(getDataDir());
    }
}
