/*
 * Static helpers for hashing a string into a salted SHA-1 hex token, AES-encrypting a string to
 * hex, formatting 14-character serials and mapping device model codes to names. The model map
 * INSTANCE is shared static state: loadDeviceModels fills it and lookupModel reads it, so a lookup
 * made before loading returns its input unchanged.
 */
package com.quaroren.zima.util;

import android.content.Context;

import com.quaroren.zimaupdate.R;

import java.util.HashMap;
import java.util.Map;

public class CryptoUtil {
	public static byte[] publicKey;
	public static Map INSTANCE = new HashMap();

	public static String makeToken(String s) {
		if (StringUtils.isEmpty(s)) {
			return "00000000000000000000000000000000";
		} else {
			return StringUtils
					.sha1Hex((new StringBuilder("SALT_PREFIX_PLACEHOLDER")).append(s)
							.append("SALT_SUFFIX_PLACEHOLDER").toString());
		}
	}

	/**
	 * 14桁のシリアル番号を整形する
	 * 
	 * @param i
	 *            0 - "xxxx-xxxx-xxxx.xx", 1 - "xxxx-xxxx-xxxx", その他 - そのまま
	 */
	public static String formatSerial(String s, int i) {
		// Only strings of exactly 14 characters are split. For example, "12345678901234" with mode
		// 0 gives "1234-5678-9012.34", and with mode 1 gives "1234-5678-9012", dropping the last
		// two characters. Any other length or mode returns the input.
		if (!StringUtils.isEmpty(s) && s.length() == 14) {
			String s1 = s.substring(0, 4);
			String s2 = s.substring(4, 8);
			String s3 = s.substring(8, 12);
			String s4 = s.substring(12);
			if (i == 0)
				s = (new StringBuilder(String.valueOf(s1))).append("-")
						.append(s2).append("-").append(s3).append(".")
						.append(s4).toString();
			else if (i == 1)
				s = (new StringBuilder(String.valueOf(s1))).append("-")
						.append(s2).append("-").append(s3).toString();
		}
		return s;
	}

	public static String encrypt(String s, byte abyte0[]) {
		return StringUtils.isEmpty(s) ? "" : StringUtils
				.bytesToHex(StringUtils.aesEncrypt(s, abyte0));
	}

	public static boolean loadDeviceModels(Context context) {
		String as[] = context.getResources().getStringArray(
				R.array.list_device_modal);
		StringUtils.fillMap(INSTANCE, as);
		return true;
	}

	public static String encryptWithSecret(String s) {
		return encrypt(s, publicKey);
	}

	/**
	 * A null string, or one shorter than 8 characters, yields false before the regex is tried.
	 */
	public static boolean isAlphanumeric(String s) {
		if (s != null && s.length() >= 8)
			return s.matches("^[a-zA-Z0-9]+$");
		else
			return false;
	}

	/**
	 * 端末モデルに対応するモデル名を取得（未登録ならそのまま返す）
	 */
	public static String lookupModel(String s) {
		String s1 = (String) INSTANCE.get(s);
		if (StringUtils.isEmpty(s1))
			return s;
		else
			return s1;
	}

}
