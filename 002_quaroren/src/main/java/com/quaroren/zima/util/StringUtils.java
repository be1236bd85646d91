/*
 * Static helpers for strings, hex, lists and maps, plus system property lookup, AES encryption and
 * SHA-1 hashing. Most of them report failure by returning null, an empty string or false instead
 * of throwing, so callers must check return values.
 */
package com.quaroren.zima.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {
	public StringUtils() {
	}

	/**
	 * Reads the property through reflection on the platform class. Any failure, such as a missing
	 * class or method, leaves the result null.
	 */
	public static String getSystemProperty(Context cxt, String key) {
		String temp = null;

		try {
			ClassLoader cl = cxt.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl
					.loadClass("android.os.SystemProperties");
			@SuppressWarnings("unchecked")
			Method get = SystemProperties.getMethod("get",
					new Class[] { String.class });
			Object[] p = new Object[] { new String(key) };
			temp = (String) get.invoke(SystemProperties, p);
		} catch (Exception e) {

		}

		return temp;
	}

	/**
	 * Each byte is masked to 0–255 and padded to two digits, then the whole string is upper-cased.
	 * For example, {0x0A, (byte)0xFF} gives "0AFF". Null or empty input returns null, not "".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes != null && bytes.length > 0) {
			for (int i = 0; i < bytes.length; i++) {
				String str = Integer.toHexString(0xFF & bytes[i]);
				if (str.length() < 2) {
					sb.append(0);
				}
				sb.append(str);
			}

			return sb.toString().toUpperCase();
		}
		return null;
	}

	public static void sleepQuietly(long msed) {
		try {
			Thread.sleep(msed);
		} catch (Exception e) {
		}
	}

	/**
	 * After a removal the index steps back so the element that shifted into slot i is checked too.
	 * For example, ["a","a","b"] with "a" leaves ["b"].
	 */
	public static void removeMatching(ArrayList<String> list, String item) {
		for (int i = 0; i < list.size(); i++) {
			if (StringUtils.equalsNullSafe(item, list.get(i))) {
				list.remove(i);
				i--;
			}
		}
	}

	/**
	 * The map is cleared first, then each "key;value" entry adds one pair, and any text after a
	 * second ';' is dropped. Entries with no ';' are skipped, and a later duplicate key overwrites
	 * the earlier one.
	 */
	public static void fillMap(Map<String, String> mmpReasonList, String[] ss) {
		mmpReasonList.clear();
		for (String item : ss) {
			String[] tmp = item.split(";");
			if (tmp.length > 1) {
				try {
					mmpReasonList.put(tmp[0], tmp[1]);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Keys are parsed in the given radix, so "1A;x" with radix 16 maps 26 to "x". Entries whose
	 * key doesn't parse are skipped silently.
	 */
	public static void fillMapWithRadix(Map<Integer, String> mmpReasonList,
			String[] ss, int radix) {
		mmpReasonList.clear();
		for (String item : ss) {
			String[] tmp = item.split(";");
			if (tmp.length > 1) {
				try {
					mmpReasonList.put(Integer.valueOf(tmp[0], radix), tmp[1]);
				} catch (Exception e) {
				}
			}
		}
	}

	public static boolean isEmpty(String val) {
		if (val == null || val.length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equalsNullSafe(String val0, String val1) {
		if (val0 == null) {
			return (val1 == null);
		} else {
			return (val0.equals(val1));
		}
	}

	/**
	 * The bare "AES" transformation uses the provider's default mode and padding, so decryption
	 * must use the same. Any failure, including a key of invalid length, returns null.
	 */
	public static byte[] aesEncrypt(String text, byte[] key) {
		byte[] ciphertext = null;

		try {
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			byte[] b = text.getBytes("utf-8");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			ciphertext = cipher.doFinal(b);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ciphertext;
	}

	/**
	 * Hashes the platform default encoding of the message and returns upper-case hex. Any failure
	 * returns "".
	 */
	public static String sha1Hex(String message) {
		String hashValue = "";

		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(message.getBytes());
			byte[] hash = md.digest();
			hashValue = StringUtils.bytesToHex(hash);

		} catch (Exception e) {

		}
		return hashValue;
	}

	/**
	 * A null source only matches a null target.
	 */
	public static boolean containsNullSafe(String source, String target) {
		if (source == null) {
			return (target == null);
		} else {
			return (source.contains(target));
		}
	}

	public static boolean containsItem(ArrayList<String> list, String val) {
		boolean isExist = false;
		for (String sItem : list) {
			if (StringUtils.equalsNullSafe(sItem, val)) {
				isExist = true;
				break;
			}
		}

		return isExist;
	}

	/**
	 * splitBy is a regular expression, and String.split drops trailing empty strings, so "a,b,,"
	 * with "," gives [a, b].
	 */
	public static ArrayList<String> splitToList(String source, String splitBy) {
		ArrayList<String> list = new ArrayList<String>();
		String[] result = source.split(splitBy);
		if (result != null) {
			for (int i = 0; i < result.length; i++) {
				list.add(result[i]);
			}
		}
		return list;
	}

	public static byte[] hexToBytes(String hexStr) {
		if (hexStr == null || hexStr.equals("")) {
			return null;
		}
		// Odd-length input is left-padded, so "ABC" becomes "0ABC" and decodes to {0x0A,
		// (byte)0xBC}. A non-hex character throws NumberFormatException.
		if (hexStr.length() % 2 != 0) {
			hexStr = "0" + hexStr;
		}
		byte[] b = new byte[hexStr.length() / 2];
		for (int i = 0; i < (hexStr.length() / 2); i++) {
			b[i] = Integer.valueOf(hexStr.substring(2 * i, (2 * i + 2)), 16)
					.byteValue();
		}
		return b;
	}

	/**
	 * Returns 0 for null or empty input. An unsupported encoding name falls back to the platform
	 * default encoding.
	 */
	public static int getByteLength(String str, String encode) {
		int nLength = 0;

		if (isEmpty(str)) {
			return 0;
		}

		try {
			byte[] bs = str.getBytes(encode);
			nLength = bs.length;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			byte[] bs = str.getBytes();
			nLength = bs.length;
		}

		return nLength;
	}
}
