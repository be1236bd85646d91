/*
 * Alias request; device type 0x02 picks COMM_ALIAS_KEY, and any other value picks COMM_ALIAS_LOCK.
 */
package com.quaroren.zima.util.protocol;

public class AliasRequest  extends CommandRequest{
	public String alias;

	public AliasRequest(byte deviceType){
		this.deviceType=deviceType;
		if(deviceType==0x02){
			command=COMM_ALIAS_KEY;
		}else
		{
			command=COMM_ALIAS_LOCK;
		}
	}
}
