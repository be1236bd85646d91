/*
 * Always sends COMM_CHAMODE_LOCK whatever the device type; lockMode defaults to 0x00.
 */
package com.quaroren.zima.util.protocol;

public class LockRequest extends CommandRequest{
	public byte lockMode=(byte)0x00;
	public LockRequest(byte deviceType){
		this.deviceType=deviceType;
		
		command=COMM_CHAMODE_LOCK;
	}

}
