/*
 * Receives GATT events for LogHolder's connection and turns them into its next steps. A connect
 * starts service discovery. A successful discovery selects the serial service, enables
 * notifications and posts message 4194304. A disconnect posts 8388608 and then releases the
 * handle. Notified values and successful reads both go to broadcastData.
 */
package com.quaroren.zima.app;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.quaroren.zima.util.ZL;

class GattCallback extends BluetoothGattCallback {
	final LogHolder bleManager;

	GattCallback(final LogHolder manager) {
		this.bleManager = manager;
	}

	@Override
	public void onCharacteristicChanged(final BluetoothGatt gatt,
			final BluetoothGattCharacteristic characteristic) {
		bleManager.broadcastData("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
	}

	@Override
	public void onCharacteristicRead(final BluetoothGatt gatt,
			final BluetoothGattCharacteristic characteristic, final int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			bleManager.broadcastData("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
		}
	}

	@Override
	public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
			final int newState) {
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			try {
				// Services must be discovered before resolveServiceUuids can find either serial
				// service.
				bleManager.gatt.discoverServices();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// Posted before close, so the handler learns of the drop before gatt and
			// connectedDevice are cleared.
			bleManager.sendMessage(8388608, 0, 0, null);
			bleManager.close();
		}
	}

	@Override
	public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			ZL.logMessage(LogHolder.TAG,
					"mBluetoothGatt = " + bleManager.gatt);

			bleManager.resolveServiceUuids();
			bleManager.enableNotifications();

			bleManager.sendMessage(4194304, 0, 0, null);
		}
		else {
			ZL.logMessage(LogHolder.TAG,
					"onServicesDiscovered received: " + status);
		}
	}
}
