/*
 * Device variant with comm type 1 whose commands run inside a session: wakeUp opens it and pauses
 * 500 ms, the work runs in a try block, and exit is sent in the finally clause even when a step
 * fails. Most operations also re-read device info and check the stored password field before
 * acting, returning the first nonzero result. verifyPassword keeps passwordVerified, passwordError
 * and locked in step with the last check, and changePassword replaces the stored password only
 * once the device accepts the new one.
 */
package com.quaroren.zima.device.command;

import com.quaroren.zima.util.CommUtils;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zima.util.protocol.CommResult;
import com.quaroren.zima.util.protocol.LockRequest;
import com.quaroren.zima.util.protocol.PasswordRequest;

public class LockableDevice extends BaseDevice {

	public boolean passwordVerified = false;
	public boolean passwordError = false;
	public String password;
	public boolean locked = false;

	public LockableDevice(CommUtils util) {
		commUtils = util;
		commType = 1;
	}

	public int lock(byte b) {

		// If waking fails the method returns before the try, so no exit is sent.
		int lockResult = wakeUp();
		if (lockResult != 0) {
			return lockResult;
		}
		try {
			lockResult = readDeviceInfo();
			if (lockResult != 0) {
				return lockResult;
			}
			// The stored password field is checked, not a parameter, so it must be set beforehand.
			lockResult = verifyPassword(password);
			if (lockResult != 0) {
				return lockResult;
			}
			lockResult = setLockMode(b);
			if (lockResult != 0) {
				return lockResult;
			}
		} finally {
			exit();
		}
		return lockResult;
	}

	private int setLockMode(byte b) {
		setCurrentCommand(16);
		LockRequest aar = new LockRequest(commType);
		CommResult rst = new CommResult();
		aar.lockMode = b;
		if (execute(aar, rst) != 0) {
			return errorCode;
		} else if (rst.commState != 0) {
			return rst.commState;
		}
		return 0;
	}

	@Override
	public int setDeviceAlias(String alias) {
		// An unchanged alias returns before waking, so no session is opened.
		if (StringUtils.equalsNullSafe(deviceName, alias)) {
			return 0;
		}
		int result = wakeUp();
		if (result != 0) {
			return result;
		}
		try {
			result = readDeviceInfo();
			if (result != 0) {
				return result;
			}
			result = verifyPassword(password);
			if (result != 0) {
				return result;
			}
			result = super.setDeviceAlias(alias);
			if (result != 0) {
				return result;
			}
		} finally {
			exit();
		}
		return result;
	}

	@Override
	public int deleteDevice(String deviceId) {
		int result = wakeUp();
		if (result != 0) {
			return result;
		}
		try {
			result = readDeviceInfo();
			if (result != 0) {
				return result;
			}
			result = verifyPassword(password);
			if (result != 0) {
				return result;
			}
			result = super.deleteDevice(deviceId);
			if (result != 0) {
				return result;
			}
		} finally {
			exit();
		}
		return result;
	}

	public int verifyPassword(String pass) {
		// Cleared first, so any failure leaves it false.
		passwordVerified = false;
		setCurrentCommand(7);
		PasswordRequest aar = new PasswordRequest(commType, (byte) 0);
		CommResult rst = new CommResult();
		aar.password = pass;
		int result = 0;
		if (execute(aar, rst) != 0) {
			// A nonzero state means the device answered and refused; a transport failure leaves
			// passwordError and locked as they were.
			if (rst.commState != 0) {
				passwordError = true;
				// state 4 means the device is locked
				if (rst.commState == (byte) 4) {
					locked = true;
				} else {
					locked = false;
				}
			}
			result = errorCode;
		} else if (rst.commState != 0) {
			passwordError = true;
			result = rst.commState;
		} else {
			passwordVerified = true;
			passwordError = false;
			locked = false;
			result = 0;
		}
		return result;
	}

	@Override
	public int refresh() {
		int lockResult = wakeUp();
		if (lockResult != 0) {
			return lockResult;
		}
		try {
			StringUtils.sleepQuietly(300L);
			lockResult = readDeviceInfo();
			if (lockResult != 0) {
				return lockResult;
			}
			lockResult = readMapCount();
			if (lockResult != 0) {
				return lockResult;
			}
			lockResult = readDeviceList();
			if (lockResult != 0) {
				return lockResult;
			}
		} finally {
			exit();
		}
		return lockResult;
	}

	@Override
	public int setCount(int count) {
		int lockResult = wakeUp();
		if (lockResult != 0) {
			return lockResult;
		}
		try {
			// Only wrapped in wake and exit: no device info read or password check.
			lockResult = super.setCount(count);
			if (lockResult != 0) {
				return lockResult;
			}
		} finally {
			exit();
		}
		return lockResult;
	}

	public int setPassword(String pass) {
		setCurrentCommand(12);
		// Same request type as verifyPassword but with 1 instead of 0 as the second argument.
		PasswordRequest aar = new PasswordRequest(commType, (byte) 1);
		CommResult rst = new CommResult();
		aar.password = pass;
		if (execute(aar, rst) != 0) {
			return errorCode;
		} else if (rst.commState != 0) {
			return rst.commState;
		}
		return 0;
	}

	public int changePassword(String pass) {
		int result = wakeUp();
		if (result != 0) {
			return result;
		}
		try {
			result = readDeviceInfo();
			if (result != 0) {
				return result;
			}
			result = verifyPassword(password);
			if (result != 0) {
				return result;
			}
			result = setPassword(pass);
			// The pause happens whether or not the change succeeded.
			StringUtils.sleepQuietly(300L);
			if (result != 0) {
				return result;
			}
			// Updated only on success so later sessions verify with the new password.
			password = pass;
		} finally {
			exit();
		}
		return result;
	}

	public int wakeUp() {
		int result = sendSimpleCommand(3, (byte) 12);
		// The 500 ms pause runs even when the wake command failed.
		StringUtils.sleepQuietly(500L);
		return result;
	}

	public int exit() {
		return sendSimpleCommand(4, (byte) 17);
	}

	public int clearLog() {
		int result = sendSimpleCommand(11, (byte) 18);
		return result;
	}

	public int initDevice() {
		int result = wakeUp();
		if (result != 0) {
			return result;
		}
		try {
			result = readDeviceInfo();
			if (result != 0) {
				return result;
			}
			result = verifyPassword(password);
			if (result != 0) {
				return result;
			}
			result = clearLog();
			StringUtils.sleepQuietly(200L);
			if (result != 0) {
				return result;
			}
		} finally {
			exit();
		}
		// Every failing step has already returned, so reaching here means success.
		return 0;
	}

	public int connect() {
		int result = wakeUp();
		if (result != 0) {
			return result;
		}
		try {
			StringUtils.sleepQuietly(300L);
			result = readDeviceInfo();
			if (result != 0) {
				return result;
			}
			// The check's result is returned, but exit is sent first whatever it is.
			result = verifyPassword(password);
		} finally {
			exit();
		}
		return result;
	}

}
