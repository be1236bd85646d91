/*
 * Pairs a DeviceExtInfo with a raw item list; count returns 0 when the list is null.
 */
package com.quaroren.zima.device.info;

import java.util.ArrayList;

public class DetailList {

	public DeviceExtInfo info;
	public ArrayList items;

	public DetailList(DeviceExtInfo info, ArrayList items) {
		this.info = info;
		this.items = items;
	}

	public int count() {
		return items == null ? 0 : items.size();
	}
}
