package com.quaroren.zima.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.sql.Timestamp;

/** The time, hex/AES and distance helpers the device and task code rely on. */
public class StringUtils2Test {

    @Test
    public void serverTimesParseInEachFormTheServerSends() {
        assertEquals(1700000000000L, StringUtils2.parseTimestamp("1700000000").getTime());
        assertEquals(1700000000123L, StringUtils2.parseTimestamp("1700000000123").getTime());
        assertEquals(1700000000123L, StringUtils2.parseTimestamp("2023-11-14T22:13:20.123Z").getTime());
        Timestamp local = StringUtils2.parseTimestamp("2024-03-01 08:05:09");
        assertEquals("2024-03-01 08:05:09", StringUtils2.formatDateTime(local));
        assertEquals("1700000000", StringUtils2.timestampToSeconds(new Timestamp(1700000000999L)));
        assertNull(StringUtils2.parseTimestamp(""));
        assertEquals("", StringUtils2.formatDateTime(null));
    }

    @Test
    public void hexAndAesMatchTheDeviceFrames() {
        byte[] key = StringUtils2.hexToBytes("000102030405060708090a0b0c0d0e0f");
        byte[] plain = StringUtils2.hexToBytes("00112233445566778899aabbccddeeff");
        // FIPS-197 appendix C.1: AES-128 of one block
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", StringUtils2.toHexString(StringUtils2.aesEncrypt(plain, key)));
        assertArrayEquals(plain, StringUtils2.aesDecrypt(StringUtils2.aesEncrypt(plain, key), key));
        assertEquals("0203", StringUtils2.toHexString(key, 2, 2));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", StringUtils2.md5Hex("abc"));

        // an NKey block: 16 bytes, zero padded, encrypted without padding, read back up to the first zero
        byte[] nkeyKey = StringUtils2.md5Bytes("OP7<salt>");
        byte[] block = new byte[16];
        System.arraycopy("A1B2C3".getBytes(), 0, block, 0, 6);
        String hex = StringUtils2.toHexString(StringUtils2.aesEncrypt(block, nkeyKey));
        assertEquals(32, hex.length());
        assertEquals("A1B2C3", StringUtils2.decryptHex(hex, nkeyKey));

        String text = StringUtils2.encryptToHexAes("server-url", key);
        assertEquals("server-url", StringUtils2.decryptHexAes(text, key));
    }

    @Test
    public void haversineDistanceInMetres() {
        assertEquals(0.0, StringUtils2.haversineDistance(106.8, -6.2, 106.8, -6.2), 0.0);
        // one degree of latitude on the 6378137 m sphere
        assertEquals(111319.4908, StringUtils2.haversineDistance(0, 0, 0, 1), 0.0001);
        assertEquals(StringUtils2.haversineDistance(106.8, -6.2, 106.9, -6.3),
                StringUtils2.haversineDistance(106.9, -6.3, 106.8, -6.2), 0.0);
    }
}
