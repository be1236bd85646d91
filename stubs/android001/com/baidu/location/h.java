/*
 * Stand-in for the one member 001's ZimaApplication calls on the location SDK's class
 * com.baidu.location.h: q0(boolean), the start-up privacy consent. The app locates through
 * location.LocationManager2 on the platform's LocationManager, so the consent is only kept.
 */
package com.baidu.location;

public class h {
    private static boolean agreed;

    public static void q0(boolean agree) {
        agreed = agree;
    }
}
