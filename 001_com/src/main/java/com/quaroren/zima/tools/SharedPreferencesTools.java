/*
 * Persists app settings and session values as key-value pairs in the private "keys" preferences
 * file, fetched through the application-wide context on each access. Only setOperatorPhone writes
 * to a second file instead. Setters commit with apply(), which updates the in-memory store at once
 * and writes to disk in the background, so a getter called right after a setter already sees the
 * new value. The preference getters supply their own defaults when a key is absent, and stored key
 * names do not always match method names. One flag lives only in a static field, and getLocale
 * maps the stored language index to a Locale.
 */
package com.quaroren.zima.tools;

import android.app.Activity;
import android.content.SharedPreferences;

import com.quaroren.zima.ZimaApplication;

import java.util.Locale;

public class SharedPreferencesTools {

    /**
     * Returned by getLocale for index 0 and for any stored index outside 1 to 4; it is public and
     * non-final, so other code can change that result.
     */
    public static Locale defaultLocale = Locale.ENGLISH;

    /**
     * The key "isnewtroubleitem" differs in spelling from the method name, and any reader must use
     * this exact spelling.
     */
    public static void setIsNewTroubleItem(boolean is_new_trouble_item) {

        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("isnewtroubleitem", is_new_trouble_item);
        editor.apply();
    }

    public static void setBleLock(boolean blelock) {

        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("blelock", blelock);
        editor.apply();
    }


    public static void setDeviceUuid(String device_uuid) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("device_uuid", device_uuid);
        editor.apply();
    }

    public static void setErrorTime(int error_time) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putInt("error_time", error_time);
        editor.apply();
    }

    public static void setNewFileName(String new_file_name) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("new_file_name", new_file_name);
        editor.apply();
    }

    /**
     * Stored under "gesture_key", the name getGestureKey reads.
     */
    public static void setGestureKey(String gesturekey) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("gesture_key", gesturekey);
        editor.apply();
    }

    public static void setKeyId(String key_id) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("key_id", key_id);
        editor.apply();
    }

    /**
     * Stored as a long, so it must be read with getLong as getKeyLogTime does; reading this key
     * with another type throws ClassCastException.
     */
    public static void setKeyLogTime(long key_log_time) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putLong("key_log_time", key_log_time);
        editor.apply();
    }

    /**
     * Stored under "keymac" with no underscore, unlike "key_id" and "key_log_time".
     */
    public static void setKeyMac(String keymac) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("keymac", keymac);
        editor.apply();
    }

    public static void setKeyName(String keyname) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("keyname", keyname);
        editor.apply();
    }

    /**
     * Held only in this static field, not in preferences, so it is false again whenever the
     * process restarts.
     */
    private static boolean flag;

    public static void setFlag(boolean flag) {
        SharedPreferencesTools.flag = flag;
    }

    /**
     * Stored under the camel-case "operatorId", as is "operatorNo", while most keys here use
     * underscores.
     */
    public static void setOperatorId(int operator_id) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putInt("operatorId", operator_id);
        editor.apply();
    }

    public static void setOperatorNo(String operator_no) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("operatorNo", operator_no);
        editor.apply();
    }

    /**
     * Kept as a string, not a number, so readers compare or parse the text.
     */
    public static void setSettingAuth(String setting_auth) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("setting_auth", setting_auth);
        editor.apply();
    }

    public static void setSettingAuthTime(String setting_auth_time) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("setting_auth_time", setting_auth_time);
        editor.apply();
    }

    /**
     * Stored under "ishaspwd", which hasPwd reads.
     */
    public static void setHasPwd(boolean has_pwd) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("ishaspwd", has_pwd);
        editor.apply();
    }

    public static void setUserName(String user_name) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("user_name", user_name);
        editor.apply();
    }

    public static void setUserId(String user_id) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("user_id", user_id);
        editor.apply();
    }

    public static void setAccessToken(String access_token) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("access_token", access_token);
        editor.apply();
    }

    /**
     * Stored under the camel-case key "userType", which getUserType reads.
     */
    public static void setUserType(int user_type) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putInt("userType", user_type);
        editor.apply();
    }

    public static void setAppLangIndex(Integer app_lang_index) {
        // Negative indexes are stored as 0, the default-locale index. Since the parameter is an
        // Integer, a null argument throws NullPointerException when it is unboxed here.
        if (app_lang_index < 0) {
            app_lang_index = 0;
        }
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putInt("app_lang_index", app_lang_index);
        editor.apply();
    }

    public static void setAutoDetectLock(boolean auto_detect_lock) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("auto_detect_lock", auto_detect_lock);
        editor.apply();
    }

    public static void setAutoOpenLock(boolean auto_open_lock) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("auto_open_lock", auto_open_lock);
        editor.apply();
    }

    public static void setDownOfflineAuthTime(long down_offline_auth_time) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putLong("down_offline_auth_time", down_offline_auth_time);
        editor.apply();
    }

    /**
     * The key "downe_auth_time" keeps the method's spelling, so readers must match it exactly.
     */
    public static void setDowneAuthTime(long downe_auth_time) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putLong("downe_auth_time", downe_auth_time);
        editor.apply();
    }

    public static void setImgPath(String img_path) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("img_path", img_path);
        editor.apply();
    }

    public static void setFirstLogin(boolean isFirstLogin) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("isFirstLogin", isFirstLogin);
        editor.apply();
    }

    /**
     * Unlike every other setter here, this one writes to a second preferences file, so none of
     * this class's getters, which all read "keys", see this value.
     */
    public static void setOperatorPhone(String operator_phone) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("com.quaroren.zima.preferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("operatorPhone", operator_phone);
        editor.apply();
    }

    public static boolean isAutoDetectLock() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getBoolean("auto_detect_lock", false);
    }

    public static void setSlideOpenLock(boolean slide_open_lock) {

        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("slide_open_lock", slide_open_lock);
        editor.apply();
    }

    public static boolean isAutoOpenLock() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getBoolean("auto_open_lock", false);
    }

    /**
     * The whole value is one string, read back unchanged by getUrls.
     */
    public static void setUrls(String urls) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("urls", urls);
        editor.apply();
    }

    /**
     * Returns 0 when absent, which getLocale maps to defaultLocale.
     */
    public static int getAppLangIndex() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getInt("app_lang_index", 0);
    }

    public static void setShowGesture(boolean isshowgesture) {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("isshowgesture", isshowgesture);
        editor.apply();
    }

    /**
     * Maps the stored index: 0 and any unlisted value give defaultLocale, 1 gives English, 2 "zh",
     * 3 "pt" and 4 "es". A stored 7 matches no case and returns defaultLocale.
     */
    public static Locale getLocale() {
        Locale e = defaultLocale;
        switch (getAppLangIndex()) {
            case 0:
                e = defaultLocale;
                break;
            case 1:
                e = Locale.ENGLISH;
                break;
            case 2:
                e = new Locale("zh");
                break;
            case 3:
                e = new Locale("pt");
                break;
            case 4:
                e = new Locale("es");
                break;
        }
        return e;
    }

    public static boolean isSlideOpenLock() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getBoolean("slide_open_lock", false);
    }

    /**
     * Returns an empty string when no uuid has been stored.
     */
    public static String getDeviceUuid() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("device_uuid", "");
    }

    /**
     * Returns 0 when no time has been stored.
     */
    public static long getDownOfflineAuthTime() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getLong("down_offline_auth_time", 0);
    }

    /**
     * Returns 5 when absent, so a stored 5 and no entry read the same.
     */
    public static int getErrorTime() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getInt("error_time", 5);
    }


    public static String getNewFileName() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("new_file_name", "");
    }


    public static String getGestureKey() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("gesture_key", "");
    }


    public static String getImgPath() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("img_path", "");
    }

    /**
     * Returns true until setFirstLogin(false) runs, so a fresh install counts as a first login.
     */
    public static boolean isFirstLogin() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getBoolean("isFirstLogin", true);
    }

    public static String getKeyId() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("key_id", "");
    }

    public static long getKeyLogTime() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getLong("key_log_time", 0);
    }

    public static String getKeyMac() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("keymac", "");
    }

    public static String getKeyName() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("keyname", "");
    }

    /**
     * Returns -1 when no operator id is stored.
     */
    public static int getOperatorId() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getInt("operatorId", -1);
    }

    public static String getOperatorNo() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("operatorNo", "");
    }

    /**
     * Defaults to the string "5" when absent.
     */
    public static String getSettingAuth() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("setting_auth", "5");
    }

    /**
     * Also defaults to the string "5".
     */
    public static String getSettingAuthTime() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("setting_auth_time", "5");
    }

    /**
     * Returns true when absent, so before setHasPwd runs a password counts as set.
     */
    public static boolean hasPwd() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getBoolean("ishaspwd", true);
    }

    public static String getUrls() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("urls", "");
    }

    public static String getUserName() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getString("user_name", "");
    }

    /**
     * Returns 100 when no user type is stored.
     */
    public static int getUserType() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getInt("userType", 100);
    }

    /**
     * Returns false until setBleLock stores a value.
     */
    public static boolean isBleLock() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getBoolean("blelock", false);
    }

    /**
     * Reads the static field set by setFlag; false before any call.
     */
    public static boolean isFlag() {
        return flag;
    }

    /**
     * Returns false until setShowGesture stores a value.
     */
    public static boolean isShowGesture() {
        SharedPreferences mySharedPreferences = ZimaApplication.getGlobalContext().getSharedPreferences("keys", Activity.MODE_PRIVATE);
        return mySharedPreferences.getBoolean("isshowgesture", false);
    }
}
