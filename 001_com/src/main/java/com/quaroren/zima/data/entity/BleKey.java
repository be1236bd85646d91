/*
 * Plain holder for a key's id, MAC string and name, each a String that its setter overwrites
 * without checks; toString prints the MAC first, then the name and the id.
 */
package com.quaroren.zima.data.entity;

public class BleKey {
	
	private String keyId;
	
	private String keyMac;
	
	private String keyName;
	
	public String getKeyId() {
		return keyId;
	}
	public String getKeyMac() {
		return keyMac;
	}
	public String getKeyName() {
		return keyName;
	}
	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}
	public void setKeyMac(String keyMac) {
		this.keyMac = keyMac;
	}
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}
	@Override
	public String toString() {
		return "BleKey{" +
				"keyMac='" + keyMac + '\'' +
				", keyName='" + keyName + '\'' +
				", keyId='" + keyId + '\'' +
				'}';
	}
}
