package com.quaroren.zima;

/**
 * Runnable to restart the search.
 * 
 */
class BleRunnable implements Runnable {
	// BleActivity instance
	final BleActivity owner;

	BleRunnable(BleActivity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// 重新搜索设备
		owner.restartSearch();
	}
}
