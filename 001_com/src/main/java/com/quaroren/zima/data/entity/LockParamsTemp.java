/*
 * Holds a public mac string and a private device serial and nkey reached through setters and
 * getters; all three start null.
 */
package com.quaroren.zima.data.entity;

public class LockParamsTemp {
	// mac 地址
	public String mac;
	// 设备的 唯一 ID
	private String deviceserial;
	// NKey
	private String nkey;

	public String getDeviceserial() {
		return deviceserial;
	}

	public String getNkey() {
		return nkey;
	}

	public void setDeviceserial(String deviceserial) {
		this.deviceserial = deviceserial;
	}

	public void setNkey(String nkey) {
		this.nkey = nkey;
	}
}
