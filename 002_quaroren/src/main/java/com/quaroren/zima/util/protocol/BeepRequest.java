/*
 * Always sends COMM_SEARCH_KEY regardless of device type; beep defaults to 0x01.
 */
package com.quaroren.zima.util.protocol;

public class BeepRequest extends CommandRequest{
	public byte beep=(byte)0x01;
	public BeepRequest(byte deviceType){
		this.deviceType=deviceType;
		
		command=COMM_SEARCH_KEY;
	}

}
