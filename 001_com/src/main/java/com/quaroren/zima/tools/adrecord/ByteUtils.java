/*
 * Reads a signed byte as its unsigned value, e.g. -16 gives 240.
 */
package com.quaroren.zima.tools.adrecord;

public class ByteUtils {
    public static int toUnsigned(byte b) {
        return b & 0xff;
    }

}
