/*
 * Loads the native "zima" library once, when the class is first used, and keeps a single shared
 * instance. Reader setup, settings, initialization and the processing of each command are all
 * handed to native code through this instance.
 */
package com.quaroren.zima.util;

import com.quaroren.zima.util.driver.CommListener;
import com.quaroren.zima.util.protocol.CommResult;
import com.quaroren.zima.util.protocol.CommandRequest;

public class CommUtils {
	static CommUtils instance;
	
	static{
		// The library has to be bound before the instance is created, so every native method
		// called on the instance can resolve.
		System.loadLibrary("zima");
		instance = new CommUtils() ;
	}
	
	private CommUtils() {
	}
	
	public static CommUtils getInstance(){
		return instance;
	}
	
	public native int setReader(CommListener listener);
	public native int setOther(int value);
	public native int init(Object o, byte readerType, byte[] dllPath, byte dwControl);
	/**
	 * Native code fills the given result object for the request and returns an int status.
	 */
	public native int procOneComm(CommandRequest request, CommResult result);

}
