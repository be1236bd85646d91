/*
 * Encrypts and decrypts strings through StringUtils2.encryptToHexAes and decryptHexAes, using a
 * key that each call rebuilds. AppUtils' key prefix and suffix are joined into one string, and
 * CommUtils fills a 16-byte array from it. Neither method caches the key, so both use whatever the
 * two key parts return at call time.
 */
package com.quaroren.zima.tools;

import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.CommUtils;
import com.quaroren.zima.util.StringUtils2;

public class CipherTools {
    private final static byte[] decodeTable = new byte[128];
    static String zeros;

    static {
        for (int i = 0; i < 128; i++) {
            decodeTable[i] = (byte) -1;
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            decodeTable[i] = (byte) (i - 'A');
        }
        for (int i = 'a'; i <= 'z'; i++) {
            decodeTable[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '0'; i <= '9'; i++) {
            decodeTable[i] = (byte) (i - '0' + 52);
        }
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;
        zeros = "000000000000000000000000000000000000000";
    }


    public static String encrypt(String str) {
        String result = null;

        // the 16-byte cipher key is derived natively from the two key parts
        String key = AppUtils.getKeyPrefix() + AppUtils.getKeySuffix();
        // Allocated fresh on each call for getBKey to fill; decrypt sizes it the same way, so both
        // directions use the same key.
        byte[] bkey = new byte[16];
        CommUtils.getInstance().getBKey(key, bkey);
        String encryptStr = StringUtils2.encryptToHexAes(str, bkey);
        result = encryptStr;

        return result;
    }

    public static String decrypt(String str) {
        String result = null;
        String key = AppUtils.getKeyPrefix() + AppUtils.getKeySuffix();
        byte[] bkey = new byte[16];
        CommUtils.getInstance().getBKey(key, bkey);
        String decryptStr = StringUtils2.decryptHexAes(str, bkey);
        // When decryptHexAes returns null, result stays null and is returned as is.
        if (decryptStr != null) {
            result = decryptStr;
        }

        return result;
    }


}
