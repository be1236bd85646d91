package com.quaroren.zima;

/**
 * Runnable that connects the selected device.
 * 
 */
class BleStopRunnable implements Runnable {
	// BleActivity instance
	final BleActivity owner;

	BleStopRunnable(BleActivity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.connectSelected(false);
	}
}
