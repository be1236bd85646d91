/*
 * Carries lockId, lockNKey, radom16 and an int type in public fields that also have getters and
 * setters, with no checks on any value.
 */
package com.quaroren.zima.data.entity;

public class InitOrResetNKey {

	public String lockId; //锁ID号

	public String lockNKey;

	public String radom16; //随机数

	/**
	 * A primitive int, so it reads 0 before setType runs.
	 */
	public int type; //初始化或重置密钥

	public String getLockId() {
		return lockId;
	}

	public String getLockNKey() {
		return lockNKey;
	}

	public String getRadom16() {
		return radom16;
	}

	public int getType() {
		return type;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public void setLockNKey(String lockNKey) {
		this.lockNKey = lockNKey;
	}

	public void setRadom16(String radom16) {
		this.radom16 = radom16;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Prints all four fields, with the strings quoted.
	 */
	@Override
	public String toString() {
		return "InitOrResetNKey{" +
				"lockId='" + lockId + '\'' +
				", lockNKey='" + lockNKey + '\'' +
				", radom16='" + radom16 + '\'' +
				", type=" + type +
				'}';
	}
}
