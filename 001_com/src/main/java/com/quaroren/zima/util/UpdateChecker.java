/*
 * Holds process-wide switches as public static fields and maps integer codes to yes or no answers
 * that depend on them. dateMode selects the output format of the Date and Timestamp adapters.
 */
package com.quaroren.zima.util;

public class UpdateChecker {
    public static Integer dateMode = 1; // 0-localstring，1-secs string；2-mills string；3-utc string
    public static boolean testMode = false;
    public static boolean forceFlag = false;
    public static boolean handler = true;
    public static int appVerFlag = 0;
    public static boolean verifyFlag = false;
    public static boolean verifyInfoFlag = false;
    public static boolean printEnabled = false;

    /**
     * 2 gives true only while forceFlag is false, 26631 always gives true, and any other value
     * gives false.
     */
    public static boolean matchesCode(final int typeValue) {
        switch (typeValue) {
            case 2:
                return !forceFlag;
            case 26631:
                return true;
            default:
                return false;
        }
    }

    /**
     * 1 and 26631 are refused, 2 follows testMode, and every other id is allowed.
     */
    public static boolean isAllowed(final int pluginId) {
        switch (pluginId) {
            case 1:
                return false;
            case 2:
                return testMode;
            case 26631:
                return false;
            default:
                return true;
        }
    }
}
