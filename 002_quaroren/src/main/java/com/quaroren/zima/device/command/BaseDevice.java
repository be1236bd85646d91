/*
 * Base for devices driven through a CommUtils channel: each command stores its command number,
 * builds a protocol request and hands it to execute, which runs one exchange and turns a transport
 * failure or a nonzero device state into errorCode, errorSubCode and a logged errorMessage.
 * Subclass constructors must set commUtils and commType, and setListener must be called before any
 * command. readDeviceInfo, readMapCount and readDeviceList fill the public fields, and
 * readDeviceList depends on mapDeviceCount from readMapCount. Methods return 0 on success,
 * otherwise an error code.
 */
package com.quaroren.zima.device.command;

import com.quaroren.zima.message.StatusManager;
import com.quaroren.zima.util.CommUtils;
import com.quaroren.zima.util.CryptoUtil;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zima.util.driver.CommListener;
import com.quaroren.zima.util.protocol.AliasRequest;
import com.quaroren.zima.util.protocol.CommResult;
import com.quaroren.zima.util.protocol.CommandRequest;
import com.quaroren.zima.util.protocol.CountRequest;
import com.quaroren.zima.util.protocol.DeviceInfoRequest;
import com.quaroren.zima.util.protocol.DeviceInfoResponse;
import com.quaroren.zima.util.protocol.ListIdResponse;
import com.quaroren.zima.util.protocol.ListQueryRequest;
import com.quaroren.zima.util.protocol.MapCountRequest;
import com.quaroren.zima.util.protocol.MapCountResponse;
import com.quaroren.zima.util.protocol.RemoveDeviceRequest;
import com.quaroren.zima.util.protocol.SetDataStringRequest;
import com.quaroren.zima.util.protocol.SetIndexedDataRequest;

import java.util.ArrayList;

public abstract class BaseDevice {

	public byte mode = 0;
	//[	Projects
	public String projectNo = "";
	public int maxLogCount = 0;
	public byte threeD = 0;
	//]	Projects
	protected CommUtils commUtils;
	protected byte commType;

	/**
	 * Entries per page that readDeviceList asks for until the first reply adjusts it; static, so
	 * every device shares it.
	 */
	private static int pageSize = 10;
	public String deviceId;
	public int maxDeviceCount;
	public int mapDeviceCount;
	public int deviceVersion;
	public String firmwareVersion;
	public ArrayList<String> deviceList = new ArrayList<String>();
	public String deviceName;
	public String model;
	public byte resetFlag;

	protected CommListener listener;
	public int errorCode;
	public int errorSubCode;
	public String errorMessage;
	public int currentCommand;

	public int battery;

	StatusManager messageFactory = StatusManager.getInstance();

	public int getBattery() {
		return battery;
	}

	/**
	 * On failure this returns errorCode as set by execute, not the raw device state.
	 */
	public int sendSimpleCommand(int command, byte data) {
		setCurrentCommand(command);
		CommandRequest aar = new CommandRequest();
		CommResult rst = new CommResult();
		aar.command = data;
		if (execute(aar, rst) != 0) {
			return errorCode;
		}
		return 0;
	}

	public int sendStringCommand(int command, String data) {
		setCurrentCommand(23);
		SetDataStringRequest aar = new SetDataStringRequest(commType);
		CommResult rst = new CommResult();
		aar.dataLength = command;
		aar.data = data;
		if (execute(aar, rst) != 0) {
			return errorCode;
		} else if (rst.commState != 0) {
			return rst.commState;
		}
		return 0;
	}

	public int sendBytesCommand(int command, byte[] data) {
		setCurrentCommand(22);
		SetIndexedDataRequest aar = new SetIndexedDataRequest(commType);
		CommResult rst = new CommResult();
		aar.index = command;
		aar.data = StringUtils.bytesToHex(data);
		if (execute(aar, rst) != 0) {
			return errorCode;
		} else if (rst.commState != 0) {
			return rst.commState;
		}
		return 0;
	}

	public int execute(CommandRequest aar, CommResult rst) {
		// With no listener no exchange is attempted and a fixed code is returned, so setListener
		// must come before any command.
		if (listener == null) {
			setErrorCode(111111);
			return errorCode;
		}
		int result = 0;
		// Both codes are cleared first so a success leaves no stale error from an earlier command.
		setErrorSubCode(0);
		setErrorCode(0);
		result = commUtils.procOneComm(aar, rst);
		if (result != 0) {
			// For this code setError keeps the device state as sub code and picks the record level
			// from currentCommand; other failures are logged at level 2 with sub code 0.
			if (result == 801) {
				setError(result, rst.commState);
			} else {
				setErrorCode(result);
			}
			return errorCode;
		}
		int rste = rst.commState;
		// The sub code is stored before setErrorCode(801) so the logged record carries the device
		// state.
		setErrorSubCode(rste);
		if (rste != 0) {
			setErrorCode(801);
			return errorCode;
		}
		return 0;
	}

	public void reset() {
	}

	public boolean containsDevice(String id) {
		for (String deviceId : deviceList) {
			if (StringUtils.equalsNullSafe(id, deviceId)) {
				return true;
			}
		}
		return false;
	}

	public int refresh() {
		return 0;
	}

	public int setCount(int count) {
		setCurrentCommand(24);
		CountRequest aar = new CountRequest(commType);
		CommResult rst = new CommResult();
		aar.count = count;
		if (execute(aar, rst) != 0) {
			return errorCode;
		} else if (rst.commState != 0) {
			return rst.commState;
		}
		return 0;
	}

	public int setDeviceAlias(String alias) {
		// An unchanged alias returns 0 without contacting the device.
		if (StringUtils.equalsNullSafe(deviceName, alias)) {
			return 0;
		}
		setCurrentCommand(14);
		AliasRequest aar = new AliasRequest(commType);
		CommResult rst = new CommResult();
		aar.alias = alias;
		if (execute(aar, rst) != 0) {
			return errorCode;
		}
		// The cached name changes only after the device accepted the alias.
		deviceName = alias;
		return 0;
	}

	/**
	 * Unlike setErrorCode, which always logs at level 2, this picks the level from currentCommand
	 * and logs nothing when both codes are 0.
	 */
	public void setError(int code, int subCode) {
		int appLevel = 0;
		errorCode = code;
		errorSubCode = subCode;
		// commands 1, 3, 4, 6 and 8 are recorded at level 2, all others at level 3
		if (currentCommand != 1 && currentCommand != 3 && currentCommand != 4
				&& currentCommand != 6 && currentCommand != 8) {
			appLevel = 3;
		} else {
			appLevel = 2;
		}
		if (errorCode == 0 && errorSubCode == 0) {
			errorMessage = "";
		} else {
			errorMessage = messageFactory.addRecord(appLevel, commType, 1, currentCommand, errorCode, errorSubCode, "");
		}
	}

	public void setListener(CommListener listener) {
		this.listener = listener;
	}

	public int readDeviceInfo() {
		setCurrentCommand(1);
		DeviceInfoRequest aar = new DeviceInfoRequest(commType);
		DeviceInfoResponse rst = new DeviceInfoResponse();
		if (execute(aar, rst) != 0) {
			return errorCode;
		}
		// Fields are copied only on success; a failed read leaves the previous values.
		this.deviceId = rst.deviceId;
		this.maxDeviceCount = rst.maxDeviceCount;
		this.deviceVersion = rst.deviceVer;
		//[	Projects
		mode = rst.mode;
		//]	Projects
		this.deviceName = rst.deviceName;
		this.battery = rst.battery;
		this.model = rst.model;
		this.resetFlag = rst.reset;
		//[	Projects
		this.projectNo = rst.projectNo;
		this.maxLogCount = rst.maxLogCount;
		this.threeD = rst.threeD;
		//]	Projects
		return 0;
	}

	public int readMapCount() {
		setCurrentCommand(6);
		MapCountRequest aar = new MapCountRequest(commType);
		MapCountResponse rst = new MapCountResponse();
		if (execute(aar, rst) != 0) {
			return errorCode;
		}
		mapDeviceCount = rst.mapDeviceCount;
		return 0;
	}

	public int readDeviceList() {
		// Cleared first, so a failed page leaves only the ids read before it, and a count of 0
		// leaves the list empty.
		deviceList.clear();
		if (mapDeviceCount == 0) {
			return 0;
		}
		setCurrentCommand(8);
		int realPageSize = pageSize;
		// the page count follows the page size reported by the first page
		for (int i = 0; i < (mapDeviceCount + realPageSize - 1) / realPageSize; i++) {
			ListQueryRequest aar = new ListQueryRequest(commType);
			ListIdResponse rst = new ListIdResponse();
			aar.listIndex = i * realPageSize;
			if (execute(aar, rst) != 0) {
				return errorCode;
			}
			ArrayList<String> tmpList = StringUtils.splitToList(rst.listId, ",");
			// Matching filler entries are dropped before counting, so only real ids decide the
			// page size.
			StringUtils.removeMatching(tmpList, "00000000000000");
			// Only page 0 can reset the page size, and only when it returned some ids but fewer
			// than the total.
			if (tmpList.size() > 0 && i == 0 && mapDeviceCount > tmpList.size()) {
				realPageSize = tmpList.size();
			}
			deviceList.addAll(tmpList);
		}
		return 0;
	}

	public void setCurrentCommand(int currentCommand) {
		this.currentCommand = currentCommand;
	}

	public int deleteDevice(String deviceId) {
		return removeDevice(deviceId);
	}

	private int removeDevice(String removeId) {
		setCurrentCommand(5);
		RemoveDeviceRequest aar = new RemoveDeviceRequest(commType);
		CommResult rst = new CommResult();
		aar.deviceId = removeId;
		if (execute(aar, rst) != 0) {
			return errorCode;
		}
		// The local entry is removed only after the device confirmed; ArrayList.remove drops the
		// first match.
		deviceList.remove(removeId);
		return 0;
	}

	/**
	 * Each nonzero code is logged at level 2 with the current sub code; zero clears the message.
	 */
	public void setErrorCode(int code) {
		errorCode = code;
		if (errorCode != 0) {
			errorMessage = messageFactory.addRecord(2, commType, 1, currentCommand, errorCode, errorSubCode, "");
		} else {
			errorMessage = "";
		}
	}

	public void setErrorSubCode(int subCode) {
		this.errorSubCode = subCode;
	}

	public String getMessage(int id) {
		// deviceId keeps its initial null until readDeviceInfo has succeeded.
		return CryptoUtil.formatSerial(deviceId, id);
	}
}
