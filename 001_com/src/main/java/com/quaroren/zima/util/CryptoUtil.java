/*
 * Parses a PEM RSA public key and keeps it in a singleton, then uses it to recover text from hex
 * or Base64 signatures and to compare that text with a SHA-1 of joined fields. setPublicKey must
 * run before decryptWithKey, decryptToString or verifySignature; without a key those methods
 * recover only an empty string.
 */
package com.quaroren.zima.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class CryptoUtil {
    /**
     * Set only by setPublicKey, and null until then or when parsing fails.
     */
    private RSAPublicKey publicKey;

    private static CryptoUtil INSTANCE = new CryptoUtil();

    private CryptoUtil(){

    }

    public static CryptoUtil getInstance() {
        return INSTANCE;
    }

    /**
     * An argument of 2 (Cipher.DECRYPT_MODE) selects PKCS#1 v1.5 padded RSA, 3 selects the
     * provider's default RSA transformation, and any other value gives an empty string.
     */
    private static String getTransformation(int size){
        String ret = "";
        switch (size){
            case Cipher.DECRYPT_MODE:
                ret = "RSA/None/PKCS1Padding";
                break;

            case 3:
                ret = "RSA";
                break;
        }
        return ret;
    }

    public static String lookupModel(String key) {
        // 移除换行和PEM边界标记
        key = key.replace("\n", "");
        key = key.replace("-----BEGIN PUBLIC KEY-----", "");
        key = key.replace("-----END PUBLIC KEY-----", "");
        return key;
    }

    /**
     * Returns null when the decoded bytes are not a valid X.509 RSA key, because that exception is
     * only printed; Base64.decode runs before the try, so malformed Base64 throws
     * IllegalArgumentException to the caller.
     */
    public static RSAPublicKey isAlphanumeric(String key) {
        String cleanKey = lookupModel(key);
        // 从Base64字符串解码公钥
        byte[] publicKeyBytes = Base64.decode(cleanKey, Base64.DEFAULT);
        RSAPublicKey publicKey = null;
        try {
            // 使用X.509编码的密钥
            X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyBytes);
            // 获取RSA密钥工厂
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // 生成公钥
            publicKey = (RSAPublicKey) keyFactory.generatePublic(spec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return publicKey;
    }

    /**
     * Applies the public key in decrypt mode to recover the signed bytes; any failure, including a
     * null key, is printed and gives null.
     */
    public static byte[] rsaDecrypt(byte[] paramArrayOfbyte, RSAPublicKey key) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(getTransformation(Cipher.DECRYPT_MODE));
            cipher.init(Cipher.DECRYPT_MODE, key);

            paramArrayOfbyte = cipher.doFinal(paramArrayOfbyte);

        } catch (Exception e) {
            e.printStackTrace();
            paramArrayOfbyte = null;
        }

        return paramArrayOfbyte;
    }

    /**
     * The hash input is a fixed prefix followed by the six fields in argument order, with null
     * read as empty, so a null field and an empty field hash the same; StringUtils2 compares the
     * SHA-1 hex of that input with the text recovered from sigText.
     */
    public boolean verifySignature(String sigText, String field1, String field2, String field3, String field4, String field5, String posMask){
        String inputstr = "SIGNATURE_SALT_PLACEHOLDER";
        inputstr += field1 != null ? field1: "";
        inputstr += field2 != null ? field2: "";
        inputstr += field3 != null ? field3: "";
        inputstr += field4 != null ? field4: "";
        inputstr += field5 != null ? field5: "";
        inputstr += posMask != null ? posMask: "";

        String sha1 = StringUtils2.sha1Hex(inputstr);

        String local = decryptWithKey(sigText);
        boolean result = StringUtils2.isStringEqual(sha1, local);

        return result;
    }

    public void setPublicKey(String key){
        // Replaces the key shared by every caller of getInstance; a key that cannot be parsed
        // leaves it null.
        publicKey = isAlphanumeric(key);
    }

    public String decryptWithKey(final String hexstr){
        if(publicKey == null){
            return "";
        }

        // 长度与模长一致时按十六进制处理，否则按Base64处理
        int deformed = publicKey.getModulus().bitLength() / 8 == hexstr.length() / 2 ? 0 : 1;

        return decryptToString(hexstr, deformed);
    }

    public String decryptToString(final String hexstr, final int deformed){
        if(publicKey == null){
            return "";
        }

        // A failed decryption leaves signature null, which makes the String constructor throw; the
        // catch turns that into the empty string returned below.
        byte[] signature = rsaDecrypt(deformed == 0 ? StringUtils2.hexToBytes(hexstr) : Base64.decode(hexstr, Base64.DEFAULT), this.publicKey);
        try {
            return new String(signature, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
