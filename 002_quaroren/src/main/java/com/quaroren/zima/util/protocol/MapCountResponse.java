/*
 * Map-count query result, adding the mapped device count to the inherited status bytes.
 */
package com.quaroren.zima.util.protocol;

public class MapCountResponse extends CommResult{
	public int mapDeviceCount;

	public int getMapDeviceCount() {
		return mapDeviceCount;
	}

	public void setMapDeviceCount(int mapDeviceCount) {
		this.mapDeviceCount = mapDeviceCount;
	}	
}
