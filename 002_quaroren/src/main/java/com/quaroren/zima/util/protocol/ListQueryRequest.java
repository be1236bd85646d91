/*
 * List query by listIndex; type 0x02 sends COMM_LIST_KEY, others COMM_LIST_LOCK.
 */
package com.quaroren.zima.util.protocol;

public class ListQueryRequest  extends CommandRequest{
	public int listIndex;
	
	public ListQueryRequest(byte deviceType){
		this.deviceType=deviceType;
		// length is fixed at 2 here, while the other requests keep 0.
		this.length=2;
		if(deviceType==0x02){
			command=COMM_LIST_KEY;
		}else
		{
			command=COMM_LIST_LOCK;
		}
	}
}
