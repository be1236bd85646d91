/*
 * Removal request for deviceId; type 0x02 sends COMM_DELMAP_KEY, and any other type sends
 * COMM_DELMAP_LOCK.
 */
package com.quaroren.zima.util.protocol;

public class RemoveDeviceRequest extends CommandRequest{
	public String deviceId;
	public RemoveDeviceRequest(byte deviceType) {
		this.deviceType=deviceType;
		if(deviceType==0x02){
			command=COMM_DELMAP_KEY;
		}else
		{
			command=COMM_DELMAP_LOCK;
		}
	}
}
