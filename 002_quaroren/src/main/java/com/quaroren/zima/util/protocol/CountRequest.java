/*
 * Capacity-setting request; count defaults to 4, and type 0x02 picks COMM_SET_CAP_KEY over
 * COMM_SET_CAP_LOCK.
 */
package com.quaroren.zima.util.protocol;

public class CountRequest extends CommandRequest{
	public int count=4;
	public CountRequest(byte deviceType){
		this.deviceType=deviceType;
		
		if(deviceType==0x02){
			command=COMM_SET_CAP_KEY;
		}else
		{
			command=COMM_SET_CAP_LOCK;
		}
	}

}
