/*
 * Forwards every LE scan result unchanged to LogHolder.onDeviceFound, which does all filtering and
 * bookkeeping.
 */
package com.quaroren.zima.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class ScanCallback implements BluetoothAdapter.LeScanCallback {
	final LogHolder bleManager;

	ScanCallback(final LogHolder holder) {
		this.bleManager = holder;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		bleManager.onDeviceFound(device, rssi, scanRecord);
	}
}
