/*
 * Decrypts hex-encoded AES data into a zero-terminated UTF-8 string, and hashes a code placed
 * between a fixed prefix and suffix with SHA-1.
 */
package com.quaroren.zima.util;

public class VersionCodeThread {

    public static String decodeCombined(String hexKey, String base64Cipher) {
        byte[] keyBytes = StringUtils2.hexToBytes(hexKey);
        // The cipher text is hex-decoded like the key, not Base64-decoded.
        byte[] cipherText = StringUtils2.hexToBytes(base64Cipher);
        byte[] decrypted = StringUtils2.aesDecrypt(keyBytes, cipherText);
        // A failed decryption that returns null gives an empty string.
        if (decrypted == null) return "";
        // 截断到第一个0字节并转字符串
        return toUtf8String(decrypted);
    }

    public static String toUtf8String(byte[] raw) {
        if (raw == null) return "";
        // 只取第一个0字节之前的数据
        int count = 0;
        for (byte b : raw) {
            // e.g. bytes 41 42 00 43 give "AB"; a leading zero or an empty array gives "".
            if (b == (byte)0) break;
            count++;
        }
        if (count == 0) return "";
        byte[] data = new byte[count];
        System.arraycopy(raw, 0, data, 0, count);
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static String encode(String app_code) {
        // A code that StringUtils2.isEmpty treats as empty gives "" instead of a hash.
        if (StringUtils2.isEmpty(app_code)) return "";
        String code = "SALT_PREFIX_PLACEHOLDER" + app_code + "SALT_SUFFIX_PLACEHOLDER";
        return StringUtils2.sha1Hex(code);
    }
}
