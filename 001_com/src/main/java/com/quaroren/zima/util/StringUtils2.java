package com.quaroren.zima.util;

import android.content.Context;
import android.os.SystemClock;

import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.WorkSheel;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * the auxiliary class for common functions of the application.
 */
public class StringUtils2 {
	public static final Timestamp MIN_TIMESTAMP = new Timestamp(1420070400000L);	// "2015-01-01 00:00:00"
	public static void fillStringMap(Map<String,String> theMap,String[] pairs)
	{
		theMap.clear();
		for(String kv: pairs)
		{
			String [] kp=kv.split(";");
			if (kp.length>1)
				try {
					theMap.put(kp[0], kp[1]);
				}catch(Exception e){}
		}
	}
	public static void fillIntegerMap(Map<Integer,String> theMap,String[] pairs,int radix)
	{
		theMap.clear();
		for(String kv: pairs)
		{
			String [] kp=kv.split(";");
			if (kp.length>1)
				try {
					theMap.put(Integer.valueOf(kp[0], radix), kp[1]);
				}catch(Exception e){}
		}
	}
	public static void fillShortMap(Map<Short,String> theMap,String[] pairs,int radix)
	{
		theMap.clear();
		for(String kv: pairs)
		{
			String [] kp=kv.split(";");
			if (kp.length>1)
				try {
					theMap.put(Short.valueOf(kp[0], radix), kp[1]);
				}catch(Exception e){}
		}
	}
	public static boolean isFeature203Enabled(LocalDatabase featureConfig){
		return !(AppUtils.getConfigValue("203", featureConfig).equals("0"));
	}

	/**
	 * judge whether the input string contains a Chinese character.
	 * @param charString the input string
	 * @return the result, true means it is Chinese.
	 */
	public static boolean containsChinese(String charString) {
		if (StringUtils2.isEmpty(charString)) {
			return false;
		}
		String regex = "[\u4e00-\u9fa5]";// Chinese Character regular
		Pattern pat = Pattern.compile(regex);
		Matcher mat = pat.matcher(charString);
		if (mat.find()) {// contains one Chinese
			return true;
		}
		return false;
	}

	/**
	 * check whether the device has a sheel which is not authtication yet.
	 * @param device the device
	 * @param worksheels the worksheel list
	 * @param featureConfig the configuration holding the feature status
	 * @return the result
	 */
	public static boolean isDeviceAvailable(Device device,List<WorkSheel> worksheels,LocalDatabase featureConfig){
		if (AppUtils.getConfigValue("205",featureConfig).equals("0")){
			for(WorkSheel workSheel:worksheels){
				if (workSheel.getDeviceNo().equals(device.getDeviceNo())){
					if ((workSheel.getAuthResult()==0 && workSheel.getFirstAuthState()!=3) ||
							workSheel.getAuthResult()==1 )
						return false;
				}
			}
		}
		return true;
	}
	public static boolean isFeature204Enabled(LocalDatabase featureConfig){
		String status204=AppUtils.getConfigValue("204",featureConfig);
		if ((status204.equals("2"))||(status204.equals("1"))){
			return true;
		}
		return !(status204.equals("0"));
	}
	public static boolean isListEmpty(List list){
		if (list==null || list.size()==0)
			return true;
		return false;
	}
	public static boolean isFeature208Enabled(LocalDatabase featureConfig){
		String status208=AppUtils.getConfigValue("208",featureConfig);
		if ((status208.equals("2"))||(status208.equals("1"))){
			return true;
		}
		return !(status208.equals("0"));
	}

	public static boolean isFeature209Enabled(LocalDatabase featureConfig){
		String status208=AppUtils.getConfigValue("209",featureConfig);
		if ((status208.equals("2"))||(status208.equals("1"))){
			return true;
		}
		return !(status208.equals("0"));
	}

	public static boolean isEmpty(String charString) {
		return charString == null || charString.length() == 0;
	}

	/**
	 * judge the string is equal to other string.
	 * @param s1 the input string
	 * @param s2 the input string
	 * @return the result
	 */
	public static boolean isStringEqual(String s1, String s2) {
		if (s1 == null) {
			return s2 == null;
		}
		return s1.equals(s2);
	}

	public static boolean isSupportedFileType(String extension) {
		String _extension = extension.toUpperCase();
		return (StringUtils2.isStringEqual(_extension, "PNG")
				|| StringUtils2.isStringEqual(_extension, "JPG")
				|| StringUtils2.isStringEqual(_extension, "JPEG")
				|| StringUtils2.isStringEqual(_extension, "DOC")
				|| StringUtils2.isStringEqual(_extension, "DOCX")
				|| StringUtils2.isStringEqual(_extension, "XLS")
				|| StringUtils2.isStringEqual(_extension, "XLSX")
				|| StringUtils2.isStringEqual(_extension, "PDF"));
	}

	private static double toRadians(double d) { return d * Math.PI / 180;}//将角度转为弧度

	public static void sleepQuietly(long ms){
		try{
			SystemClock.sleep(ms);
		}catch(Exception ex){
		}
	}

	/** Decrypt data with AES/ECB/NoPadding.
	 * @param data the data block
	 * @param key the aes key
	 * @return the AES decrypted data, or null on failure
	 */
	public static byte[] aesDecrypt(byte[] data,byte[] key) {
		byte[] desbuf = null;
		try{
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance(getAlgorithmName(1));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			desbuf = cipher.doFinal(data);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return desbuf;
	}

	/** Decrypt a hex string with a block of data. This function use the aeskey as the dbkey parameter
	 * and decrypt a block of data
	 * @param hexString the hex string to be decrypted
	 * @param dbKey is the user key to lock the ciphertext
	 * @return is original plain string result(UTF-8), or null on failure
	 */
	public static String decryptHexAes(String hexString,byte[] dbKey) {
		String result = "";
		try{
		    SecretKeySpec skeySpec = new SecretKeySpec(dbKey, "AES");
		    Cipher cipher = Cipher.getInstance(getAlgorithmName(0));
		    byte[] encryptedByteOrg= StringUtils2.hexToBytes(hexString);
		    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		    byte[]desBuf=cipher.doFinal(encryptedByteOrg);
		    result = StringUtils2.bytesToNullTerminatedString(desBuf);
		}catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/** Encrypt data with AES/ECB/NoPadding.
	 * @param data the data block
	 * @param key the aes key
	 * @return the AES encryped data, or null on failure
	 */
	public static byte[] aesEncrypt(byte[] data,byte[] key) {
		byte[] desbuf = null;
		try{
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance(getAlgorithmName(1));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			desbuf = cipher.doFinal(data);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return desbuf;
	}

	/** Encrypt data with AES to Hex format.
	 * @param srcContent	content to be encrypted
	 * @param key			the aes key
	 * @return the AES encrypted data
	 */
	public static String encryptToHexAes(String srcContent,byte[] key) {
		String result = "";
		try{
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance(getAlgorithmName(0));
			byte[] raw = srcContent.getBytes("utf-8");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			result = StringUtils2.toHexString(cipher.doFinal(raw));
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** Get Hex String from byte array */
	public static String toHexString(byte[] b) {
		StringBuilder hexString = new StringBuilder("");
		if (b == null || b.length <= 0)
			return null;
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xFF;   // range 0 to 255
			String t = Integer.toHexString(v);
			if (t.length() < 2)
				hexString.append(0);
			hexString.append(t);
		}
		return hexString.toString().toUpperCase();
	}

	public static String toHexString(byte[] b,int iLen) {
		StringBuilder hexString = new StringBuilder("");
		if (b == null || b.length <= 0)
			return null;
	    for (int i = 0; i < Math.min(b.length,iLen); i++) {
	        int v = b[i] & 0xFF;   // range 0 to 255
	        String t = Integer.toHexString(v);
	        if (t.length() < 2)
	             hexString.append(0);
	        hexString.append(t);
	     }
	    return hexString.toString().toUpperCase();
	 }

	public static String toHexString(byte[] b,int iStartIndex,int iLen) {
		StringBuilder hexString = new StringBuilder("");
		if (b == null || b.length <= 0)
			return null;
	    for (int i = iStartIndex; i < Math.min(b.length,iStartIndex+iLen); i++) {
	        int v = b[i] & 0xFF;   // range 0 to 255
	        String t = Integer.toHexString(v);
	        if (t.length() < 2)
	             hexString.append(0);
	        hexString.append(t);
	     }
	    return hexString.toString().toUpperCase();
	 }

	// get the current time with the year converted to an AD year.
	public static long getAdjustedTimeMillis(){
		long curTimestamp = System.currentTimeMillis();
	    String strDate = AppUtils.formatYear(new Timestamp(curTimestamp));
	    int iYear = Integer.parseInt(strDate);
	    if (iYear >= 2500 && iYear <= 2600){
	    	iYear = iYear - 543; // Minus 543 Years from BE to convert to AD Year
	    }else if (iYear > 55 && iYear<=90){
	    	iYear = iYear + 1957;
	    }else if (iYear > 20 && iYear<=50){
	    	iYear = iYear + 1988;
	    }else if (iYear > 100 && iYear<=200){
	    	iYear = iYear + 1911;
	    }else
	    	return curTimestamp;

		strDate = iYear + "-" + AppUtils.formatWithoutYear(new Timestamp(curTimestamp));
	    Timestamp xDateTime = parseTimestamp(strDate);
	    long adjTimestamp=0;
	    if (xDateTime!=null)
	    	adjTimestamp= xDateTime.getTime();
	    else
	    	adjTimestamp=curTimestamp;
	    return adjTimestamp;
	}

	/**
	 * It a general AES decryption process.
	 * @param encryptedHexBuf the encrypted data as hex string
	 * @param key16 the aes key
	 * @return the decrypted string
	 */
	public static String decryptHex(String encryptedHexBuf, byte[] key16) {
	    String result = "";
	    byte []encryptedBuf=StringUtils2.hexToBytes(encryptedHexBuf);
	    byte[] desBuf=aesDecrypt(encryptedBuf,key16);
	    result = StringUtils2.bytesToNullTerminatedString(desBuf);
	    return result;
	}
	/**
	 * Convert the bytes up to the first zero byte into a UTF-8 string.
	 * @param data is the data block
	 * @return is the empty if data buffer is empty
	 */
	public static String bytesToNullTerminatedString(byte[] data) {
		String res = "";
		if (data == null)
			return res;
	    int realLen=0;
	    int totalLen=data.length;
	    for(int i=0;i<totalLen;++i)
	    	if (data[i]!=0)
	    		++realLen;
	    	else
	    		break;
	    if (realLen==0)
	    	return res;
	    byte[] tempbuf=new byte[realLen];
	    System.arraycopy(data, 0, tempbuf, 0, realLen);
        try {
            res=new String(tempbuf,"utf-8");
        } catch (Exception e) {
        	res = " ";
        }
	    return res;
	}
	/**
	 * Convert the datetime to string in the format of "yyyy-MM-dd HH:mm:ss"
	 * @param date the data to be converted
	 * @return the output string
	 */
	public static String formatDateTime(Date date){
		return formatDate(date, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Convert the datetime to string in the format of "HH:mm:ss"
	 * @param timestap the timestap to be converted
	 * @return the output string
	 */
	public static String formatTime(long timestap){
		return formatDate(new Date(timestap), "HH:mm:ss");
	}

	public static String formatDate(Date date, String format){
		if (date==null) return "";
		try{
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			return formatter.format(date);
		}catch(Exception ex){
			return "";
		}
	}

	private static String getAlgorithmName(int iAlgorithmType){
        String strTransName = "";
        switch(iAlgorithmType){
        case 0:
        	strTransName = "AES";
            break;
        case 1:
        	strTransName = "AES/ECB/NoPadding";
        	break;
        case 2:
            strTransName = "SHA1";
            break;
        case 3:
            strTransName = "MD5";
            break;
        }
        return strTransName;
    }

	public static Timestamp parseTimestamp(String strData){
		if (isEmpty(strData)){
			return null;
		}else {
			if (strData.length()<12){ // In Seconds
				return new Timestamp(Long.parseLong(strData)*1000);
			}else if (strData.length()<15){// In milliseconds
				return new Timestamp(Long.parseLong(strData));
			}else if (strData.length()>19){
				SimpleDateFormat converter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				converter.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					return new Timestamp(converter.parse(strData).getTime());
				} catch (Exception e) {
					return null;
				}
			}else {
				SimpleDateFormat converter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					return new Timestamp(converter.parse(strData).getTime());
				} catch (Exception e) {
					return null;
				}
			}
		}
	}

	public static double haversineDistance(double lng1, double lat1,double lng2, double lat2) {
        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double difference = radLat1 - radLat2;
        double mdifference = toRadians(lng1) - toRadians(lng2);
        double distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(difference / 2), 2)
                        + Math.cos(radLat1) * Math.cos(radLat2)
                        * Math.pow(Math.sin(mdifference / 2), 2)));

        distance = distance * 6378137;
        distance = Math.round(distance * 10000);
        distance=distance/10000;
        return distance;
	}

	public static String getFileNameFromPath(String strPath){
		if (isEmpty(strPath))
			return "";
		else{
			strPath = strPath.trim();
			int iPos=strPath.lastIndexOf("/");
			strPath = strPath.substring(iPos+1);
			iPos=strPath.lastIndexOf("\\");
			strPath=strPath.substring(iPos+1);
			iPos=strPath.lastIndexOf(":");
			strPath=strPath.substring(iPos+1);
			return strPath;
		}
	}

	public static String generateUuid(){
		UUID uuid=UUID.randomUUID();
		String strUuid=uuid.toString().toUpperCase();
		strUuid=strUuid.replaceAll("-",""); // use string substitution
		return strUuid;
	}


	/**Get hexstring from the input
	 */
	public static String sha1Hex(String dbKey) {
		try {
			MessageDigest digest = MessageDigest.getInstance(getAlgorithmName(2));
			digest.update(dbKey.getBytes());
			byte messageDigest[] = digest.digest();
			return toHexString(messageDigest);
		} catch (Exception e) {
			return "";
		}
	}

	/**Get hexstring from the input
	 */
	public static String md5Hex(String dbKey) {
		return toHexString(md5Bytes(dbKey));
	}

	public static byte[] md5Bytes(String dbKey){
		try {
			MessageDigest digest = MessageDigest.getInstance(getAlgorithmName(3));
			digest.update(dbKey.getBytes());
			return digest.digest();
		} catch (Exception e) {
			return null;
		}
	}

	public static Timestamp getCurrentTimestamp(){
		Timestamp tsCurrent=new Timestamp(getAdjustedTimeMillis());
		return tsCurrent;
	}

	/**
	 * Get the operation system property from android
	 * @param mContext
	 * @param key the property key
	 * @return the result value
	 */
	public static String getSystemProperty(Context mContext, String key){
		try{
			Class<?> spClz = mContext.getClassLoader().loadClass("android.os.SystemProperties");
			Method method = spClz.getMethod("get", new Class<?>[]{String.class});
			String value = (String)method.invoke(spClz, new Object[]{new String(key)});
			return value;
		}catch(Exception e){
		}
		return null;
	}

	/**
	 *            Get the extension of the provided filename
	 */
	public static String getFileExtension(String strFileName) {
		if (isEmpty(strFileName))
			return "";
		int iPos = strFileName.lastIndexOf(".");
		if (iPos < 0)
			return "";
		return strFileName.substring(iPos+1);
	}

	public static String timestampToSeconds(Timestamp timestamp){
		if (timestamp==null)
			return "";
		long tmpSecond=timestamp.getTime()/1000;
		return tmpSecond+"";
	}

	public static byte[] hexToBytes(String hexstr){
		if(hexstr == null || hexstr.equals(""))return null;
		if(hexstr.length()%2 != 0){
			hexstr = "0"+hexstr;
		}
		byte[] bytes = new byte[hexstr.length()/2];
		for(int i=0;i<hexstr.length()/2;i++){
			int byteStart = i * 2;
			int indexEnd = byteStart + 2;
			try{
				Integer tmpInteger = Integer.valueOf(hexstr.substring(byteStart, indexEnd), 16);
				bytes[i]=tmpInteger.byteValue();
			}catch (NumberFormatException e){
				e.printStackTrace();
			}
		}
		return bytes;
	}
}
