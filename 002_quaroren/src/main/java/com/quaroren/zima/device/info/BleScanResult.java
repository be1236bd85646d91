/*
 * Wraps a Bluetooth scan hit and works out a display name: the device's own name if present,
 * otherwise the complete local name parsed from the raw advertising record; isHzmDevice tests that
 * name for a fixed prefix.
 */
package com.quaroren.zima.device.info;

import android.bluetooth.BluetoothDevice;

import com.quaroren.zima.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class BleScanResult {
	public BluetoothDevice device;
	public int rssi;
	public byte[] scanRecord;

	// Each AD structure is one length byte followed by that many bytes (type, then data)
	private List splitAdStructures(byte[] data) {
		ArrayList result = new ArrayList();
		if (data != null) {
			int i = 0;
			for (; i < data.length;) {
				int length = data[i] & 0xFF;
				// A length that runs past the end stops parsing; a zero length adds an empty array
				// and moves on by one byte. For example 02 01 06 05 09 plus four bytes splits into
				// [01 06] and [09 plus four bytes].
				if (1 + i + length > data.length) {
					break;
				}
				byte[] buffer = new byte[length];
				System.arraycopy(data, 1 + i, buffer, 0, buffer.length);
				result.add(buffer);
				i += length + 1;
			}
		}
		return result;
	}

	public String getName() {
		String result = "";
		if (device != null) {
			if (StringUtils.isEmpty(device.getName())) {
				try {
					// Any parsing exception leaves the name empty.
					result = getNameFromRecord();
				} catch (Exception e) {
				}
			} else {
				result = device.getName();
			}
		}
		return result;
	}

	public String getNameFromRecord() {
		String result = "";
		List res = splitAdStructures(scanRecord);
		for (int i = 0; i < res.size(); i++) {
			byte[] adStruct = (byte[]) res.get(i);
			if ((adStruct != null) && (adStruct.length > 1)) {
				int type = adStruct[0];
				// AD type 0x09: complete local name
				if (type == 9) {
					byte[] value = new byte[adStruct.length - 1];
					System.arraycopy(adStruct, 1, value, 0, adStruct.length - 1);
					try {
						result = new String(value, "UTF-8");
					} catch (Exception e) {
						result = "";
					}
					break;
				}
			}
		}
		return result;
	}

	public boolean isHzmDevice() {
		String name = getName();
		boolean r = !StringUtils.isEmpty(name);
		r = r && name.startsWith("HZMl");
		return r;
	}
}
