/*
 * Sends COMM_RESET_LOCK for every device type; lockMode defaults to 0x01, not LockRequest's 0x00.
 */
package com.quaroren.zima.util.protocol;

public class ShutdownRequest extends CommandRequest{
	public byte lockMode=(byte)0x01;
	public ShutdownRequest(byte deviceType){
		this.deviceType=deviceType;
		
		command=COMM_RESET_LOCK;
	}

}
