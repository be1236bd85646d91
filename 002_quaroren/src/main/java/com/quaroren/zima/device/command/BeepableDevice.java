/*
 * Device variant with comm type 2 that adds beep, power-off and simple control commands to
 * BaseDevice, and keeps initialized and synced flags from the results of initialize and
 * synchronize. refresh and deleteDevice first re-read device info and stop at the first nonzero
 * result.
 */
package com.quaroren.zima.device.command;

import com.quaroren.zima.util.CommUtils;
import com.quaroren.zima.util.protocol.BeepRequest;
import com.quaroren.zima.util.protocol.CommResult;
import com.quaroren.zima.util.protocol.ShutdownRequest;

public class BeepableDevice extends BaseDevice {
	public boolean initialized = false;
	public boolean synced = false;
	public boolean busy = false;

	public BeepableDevice(CommUtils util) {
		commUtils = util;
		commType = 2;
	}

	@Override
	public int getBattery() {
		// the level is only valid when bit 15 is set
		if ((battery & 0x8000) != 0) {
			// Bit 15 is stripped: a stored 0x8050 yields 0x50, that is 80.
			return battery - 0x8000;
		} else {
			return 0;
		}
	}

	public int beep(byte b) {
		setCurrentCommand(18);
		BeepRequest aar = new BeepRequest(commType);
		CommResult rst = new CommResult();
		aar.beep = b;
		if (execute(aar, rst) != 0) {
			return errorCode;
		} else if (rst.commState != 0) {
			return rst.commState;
		}
		return 0;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	@Override
	public int deleteDevice(String deviceId) {
		// If reading device info fails, nothing is deleted and that code is returned.
		int result = readDeviceInfo();
		if (result == 0) {
			result = super.deleteDevice(deviceId);
		}
		return result;
	}

	@Override
	public int refresh() {
		int result = readDeviceInfo();
		if (result == 0) {
			result = readMapCount();
			if (result == 0) {
				result = readDeviceList();
			}
		}
		return result;
	}

	@Override
	public void reset() {
		initialized = false;
		synced = false;
		super.reset();
	}

	public boolean isBusy() {
		return busy;
	}

	public int initialize() {
		int result = sendSimpleCommand(17, (byte) 28);
		// A failed call clears the flag as well as returning the code.
		initialized = result == 0;
		return result;
	}

	public int synchronize() {
		int result = sendSimpleCommand(20, (byte) 21);
		synced = result == 0;
		return result;
	}

	public int restart() {
		return sendSimpleCommand(21, (byte) 66);
	}

	public int powerOff() {
		setCurrentCommand(15);
		ShutdownRequest aar = new ShutdownRequest(commType);
		CommResult rst = new CommResult();
		if (execute(aar, rst) != 0) {
			return errorCode;
		} else if (rst.commState != 0) {
			return rst.commState;
		}
		return 0;
	}
}
