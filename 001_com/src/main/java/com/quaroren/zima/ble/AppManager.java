/*
 * Keeps one shared instance that sets up the app's settings, communication utilities and device
 * manager, and ends the process under some conditions. init() builds these objects, passes the
 * keyBytes derived in verifySignature() to CommUtils, then calls runChecks(). runChecks() stops
 * the process if the app is debuggable, a debugger is attached, or it seems to run on an emulator.
 * setupReader() and closeReader() hand the current DeviceConnection to CommUtils and the device
 * manager, and closeReader() also resets the device state.
 */
package com.quaroren.zima.ble;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;

import com.quaroren.zima.MainActivity;
import com.quaroren.zima.device2.DeviceStateTexts;
import com.quaroren.zima.util.CommUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.ZL;
import com.quaroren.zima.util.ble.DeviceConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class AppManager {
	private static AppManager instance = new AppManager();
	
	/**
	 * killFlag, exitFlag and keyBytes are all passed to commUtils.init. exitFlag is only
	 * reassigned by expressions that throw before the store, so within this class it stays 0.
	 */
	byte killFlag = 1;
	byte exitFlag = 0;
	/**
	 * Replaced by the bytes of the SHA-1 hex computed in verifySignature, whether or not that hex
	 * matches; until then it is a fresh 512-byte array.
	 */
	byte[] keyBytes = new byte[512];
	public int versionCode = -1;
	public String versionName = "1.0";
	public boolean tampered = false;
	
	public AppSettings store = null;
	public CommUtils commUtils = null;
	public DeviceManager reader = null;
	public MainActivity mainActivity = null;
	public DeviceConnection dataReader = null;
	public boolean initialized = false;
	public boolean initSucceeded = false;
	
	private AppManager(){}
	
	public static AppManager getInstance(){
		return instance;
	}
	
	public void checkDebugger(Activity activity){
		ApplicationInfo app;
		app = activity.getApplicationInfo();
		// Tests the debuggable bit; the compound &= also stores the masked value back into
		// app.flags.
		if(0 != (app.flags &= ApplicationInfo.FLAG_DEBUGGABLE)){
			tampered = true;
			// System.exit normally does not return, so killProcess here is a fallback.
			System.exit(0);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		if(Debug.isDebuggerConnected()){
			tampered = true;
			// reading past the end of an empty string throws on purpose
			exitFlag = (byte) "".charAt(1);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}
	
	public void checkEmulatorOrSdk(Activity activity){
		// In each failing test, charAt throws before the kill calls run, so the uncaught exception
		// ends the process unless a caller catches it.
		if(isEmulator()){
			exitFlag = (byte) "".charAt(1);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
		String model = StringUtils2.getSystemProperty(activity, "ro.product.model");
		if(StringUtils2.isStringEqual(model, "sdk")){
			exitFlag = (byte) "".charAt(1);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}
	
	/**
	 * Records versionCode and versionName before any check. Only the first signature counts: its
	 * character form plus a fixed suffix is hashed to SHA-1 hex, stored as keyBytes, and compared
	 * with a fixed hex value. A mismatch, an empty signature array or an unknown package gives
	 * false.
	 */
	public boolean verifySignature(Activity activity){
		PackageManager localPackageManager = activity.getPackageManager();
		String packageName = activity.getPackageName();
	    try{
	    	PackageInfo localPackageInfo = localPackageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
	    	versionCode = localPackageInfo.versionCode;
	    	versionName = localPackageInfo.versionName;
	    	Signature[] arrayOfSignature = localPackageInfo.signatures;
	    	if(arrayOfSignature.length == 0){
	    		return false;
	    	}
	    	String s = arrayOfSignature[0].toCharsString() + "examplevendor";
	    	String stringTocheck = StringUtils2.sha1Hex(s);
	    	keyBytes = StringUtils2.hexToBytes(stringTocheck);
	    	if(!StringUtils2.isStringEqual(stringTocheck, "E554B30FF57FAFB7162DE618CA6BF39A24741C8A")){
	    		return false;
	    	}
	    }catch(PackageManager.NameNotFoundException e){
	    	e.printStackTrace();
	    	return false;
	    }
	    
	    return true;
	}
	
	/**
	 * Settings and CommUtils are fetched before their init calls, and runChecks runs last, so
	 * initialized is set only if the process survives the checks. initSucceeded depends only on
	 * commUtils.init returning 0, and the remaining steps run either way.
	 */
	public void init(Activity activity){
		store = AppSettings.getInstance();
		commUtils = CommUtils.getInstance();
		ZL.activity = activity;
		int ret = commUtils.init(activity, killFlag, keyBytes, exitFlag);
		if(ret == 0){
			initSucceeded = true;
		}
		store.init(activity);
		reader = DeviceManager.getInstance();
		reader.init();
		DeviceStateTexts.getInstance().loadTexts(activity);
		runChecks(activity);
		initialized = true;
	}
	
	boolean isEmulator(){
		Process process = null;
		boolean isEmulator = false;
		try{
            // Where the property is unset, the line read back is empty or null, parsing throws,
            // and the catch returns false.
            process = Runtime.getRuntime().exec("getprop ro.kernel.qemu");
            DataOutputStream localDataOutputStream = 
            		new DataOutputStream(process.getOutputStream());
            BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(
	                    process.getInputStream(),"GBK"));
            // Writes exit to the process's stdin before waiting for it to finish.
            localDataOutputStream.writeBytes("exit\n");
            localDataOutputStream.flush();
            process.waitFor();
            String str = localBufferedReader.readLine();
            int flag = Integer.valueOf(str).intValue();
            isEmulator = flag == 1;
        }catch(Exception localException){
        	return isEmulator;
        }finally{
        	// Runs on every path, including the early return from the catch.
        	if(process != null){
        		try{
        			process.destroy();
        		}catch(Exception e){
        			
        		}	
        	}
        }
		return isEmulator;
	}
	
	/**
	 * Exceptions are only printed and do not reach the caller.
	 */
	public void setupReader(){
		try{
			commUtils.setReader(dataReader);
			reader.addListener(dataReader);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Marks the device state inactive with status and code 0, then closes and drops the
	 * connection. It then passes the now-null dataReader to setReader and addListener.
	 */
	public void closeReader(){
    	reader.state.setConnected(false);
    	reader.state.setStatus((byte)0);
		reader.state.setCode((byte)0);
		if(dataReader != null){
			try{
				dataReader.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			dataReader = null;
		}
		commUtils.setReader(dataReader);
		reader.addListener(dataReader);
	}
	
	/**
	 * Points MessageUtils and ZL at the given activity before checking, so this can be called
	 * again for a new activity.
	 */
	public void runChecks(Activity activity){
		MessageUtils.resetActivity(activity);
		ZL.activity = activity;
		checkDebugger(activity);
		checkEmulatorOrSdk(activity);
	}
}
