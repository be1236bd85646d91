/*
 * Indexed data write; command starts as COMM_BIOS_DATA and switches to COMM_BIOS_DATA_LOCK only
 * for device type 0x01.
 */
package com.quaroren.zima.util.protocol;

public class SetIndexedDataRequest extends CommandRequest{
	public int index=0;
	public String data;
	public SetIndexedDataRequest(byte deviceType){
		this.deviceType=deviceType;
		command=COMM_BIOS_DATA;
		if(deviceType==0x01){
			command=COMM_BIOS_DATA_LOCK;
		}
	}
}
