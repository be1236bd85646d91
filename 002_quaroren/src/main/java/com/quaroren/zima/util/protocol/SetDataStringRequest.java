/*
 * Data string request; command starts as COMM_BIOS_CHECK and becomes COMM_BIOS_CHECK_LOCK only for
 * device type 0x01.
 */
package com.quaroren.zima.util.protocol;

public class SetDataStringRequest extends CommandRequest{
	public int dataLength=0;
	public String data;
	public SetDataStringRequest (byte deviceType){
		this.deviceType=deviceType;
		command=COMM_BIOS_CHECK;
		if(deviceType==0x01){
			command=COMM_BIOS_CHECK_LOCK;
		}
	}
}
