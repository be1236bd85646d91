/*
 * Public fields for a selectable item: a flag, a name, an int type and an id.
 */
package com.quaroren.zima.data.entity;

public class DeviceData {

	public boolean selected;//是否选中
	
	public String name;
	
	public int deviceType;//设备类型
	
	public String id;
	
}
