/*
 * Map-count query; type 0x02 sends COMM_CAP_KEY and other types send COMM_CAP_LOCK.
 */
package com.quaroren.zima.util.protocol;

public class MapCountRequest extends CommandRequest{
	public MapCountRequest(byte deviceType){
		this.deviceType=deviceType;
		if(deviceType==0x02){
			command=COMM_CAP_KEY;
		}else
		{
			command=COMM_CAP_LOCK;
		}
	}
}
