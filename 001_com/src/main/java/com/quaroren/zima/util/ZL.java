/*
 * A static Activity holder whose two log methods have empty bodies; verifyDexCrc always returns 0.
 */
package com.quaroren.zima.util;

import android.app.Activity;

public class ZL {

    public static Activity activity;

    public static void logMessage(String tag, String message) {
    }

    public static void error(String string, String string2) {
    }

    public static long verifyDexCrc() {
        long crc = 0;
        return crc;
    }

}
