/*
 * Link response that carries device identity, version, battery, mode and capacity on top of the
 * inherited status bytes.
 */
package com.quaroren.zima.util.protocol;

//0x00返回数据
public class DeviceInfoResponse extends CommResult{
	/**
	 * reset, deviceVer and maxDeviceCount have no initialiser, so they read as 0 until assigned.
	 */
	public byte reset;
	public byte mode=(byte)0x00;
	/**
	 * deviceId and deviceName stay null until assigned, unlike model and projectNo, which start as
	 * empty strings.
	 */
	public String deviceId;
	public String deviceName;
	public int deviceVer;
	public int battery=0;
	public String model="";
	/**
	 * projectNo, maxLogCount and threeD have no getters or setters, so callers read and write them
	 * as public fields.
	 */
	public String projectNo="";
	public int maxLogCount=0;
	public byte threeD=0x00;
	public int maxDeviceCount;
	
	public int getBattery() {
		return battery;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public int getDeviceVer() {
		return deviceVer;
	}
	public int getMaxDeviceCount() {
		return maxDeviceCount;
	}
	public byte getMode() {
		return mode;
	}
	public String getModel() {
		return model;
	}
	public byte getReset() {
		return reset;
	}
	public void setBattery(int battery) {
		this.battery = battery;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public void setDeviceVer(int deviceVer) {
		this.deviceVer = deviceVer;
	}
	public void setMaxDeviceCount(int maxDeviceCount) {
		this.maxDeviceCount = maxDeviceCount;
	}
	public void setMode(byte mode) {
		this.mode = mode;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public void setReset(byte reset) {
		this.reset = reset;
	}
}
