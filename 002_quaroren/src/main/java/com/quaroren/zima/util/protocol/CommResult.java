/*
 * Base result type with communication and operation status bytes, both 0x00 by default, plus the
 * device type; every response class shown extends it.
 */
package com.quaroren.zima.util.protocol;

public class CommResult {
	//返回的通信状态
	public byte commState=(byte) 0x00;
	//返回的操作状态
	public byte retState=(byte) 0x00;
	//申请的设备类型
	public byte deviceType;

	public byte getCommState() {
		return commState;
	}
	public byte getRetState() {
		return retState;
	}
	public void setCommState(byte commState) {
		this.commState = commState;
	}
	public void setRetState(byte retState) {
		this.retState = retState;
	}
	
}
