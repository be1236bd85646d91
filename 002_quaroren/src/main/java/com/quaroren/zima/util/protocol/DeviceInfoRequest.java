/*
 * Link request answered by DeviceInfoResponse; type 0x02 sends COMM_LINK_KEY (0x00), and other
 * types send COMM_LINK_LOCK.
 */
package com.quaroren.zima.util.protocol;

//0x00协议(2)请求
public class DeviceInfoRequest extends CommandRequest{
	
	public byte getRandomLen() {
		return randomLen;
	}
	public void setRandomLen(byte randomLen) {
		this.randomLen = randomLen;
	}
	/**
	 * randomLen defaults to 0 and can be set through setRandomLen or directly.
	 */
	public byte randomLen=0;
	
	public DeviceInfoRequest(byte deviceType){
		this.deviceType=deviceType;
		
		if(deviceType==0x02){
			command=COMM_LINK_KEY;
		}else{
			command=COMM_LINK_LOCK;
		}
	}

}
