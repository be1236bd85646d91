/*
 * Pairs a DeviceBasicInfo with a raw item list; count treats a null list as empty and returns 0.
 */
package com.quaroren.zima.device.info;

import java.util.ArrayList;

public class ConfigList{

	public DeviceBasicInfo info;
	public ArrayList items;

	public ConfigList(DeviceBasicInfo info, ArrayList items) {
		this.info = info;
		this.items = items;
	}

	public int count(){
		return items==null?0:items.size();
	}
}
