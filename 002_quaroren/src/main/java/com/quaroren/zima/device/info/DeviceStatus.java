/*
 * Plain holder for a status code, message, connection flag and version.
 */
package com.quaroren.zima.device.info;

public class DeviceStatus{

	public int code;
	public String message;
	public boolean connected;
	public String version;
}
