/*
 * Runs device operations one at a time on background threads and reports their progress. Each
 * operation starts a worker only while busy is false, marks the controller busy first, and returns
 * 0 whether or not a worker started; the worker clears busy when done. Workers report through
 * sendMessage, which updates progressState from the message code and then posts to handler. init
 * must create deviceSync and serviceSync, and handler must be set, before any operation.
 */
package com.quaroren.zima.app;

import android.os.Handler;
import android.os.Message;

import com.quaroren.zima.device.command.BeepableDevice;
import com.quaroren.zima.device.command.LockableDevice;
import com.quaroren.zima.device.info.DeviceBasicInfo;
import com.quaroren.zima.device.info.DeviceExtInfo;
import com.quaroren.zima.message.DeviceState;
import com.quaroren.zima.util.ApkUpdateInfo;
import com.quaroren.zima.util.CommUtils;
import com.quaroren.zima.util.driver.CommListener;

import java.util.ArrayList;

public class DeviceController {
	private static DeviceController	instance		= new DeviceController();

	/**
	 * Shared progress flags; updateStatus writes numeric states into deviceStatus and
	 * serviceStatus before each message reaches the handler.
	 */
	public DeviceState				progressState	= new DeviceState();
	public BeepableDevice deviceSync;
	public LockableDevice serviceSync;

	public Handler					handler;

	private CommListener			listener;

	KeyManager				dbManager;

	public DeviceBasicInfo			currentDevice;
	public DeviceExtInfo			currentService;

	/**
	 * True while a worker owns the device sessions; requests made meanwhile are dropped.
	 */
	public boolean					busy			= false;

	private DeviceController() {

	}

	public static DeviceController getInstance() {
		return instance;
	}

	// Updates the device and service progress states according to the message code.
	private void updateStatus(final int what, final int arg1) {
		// Unlisted codes leave both states unchanged. Example: what 4 with arg1 0 sets
		// deviceStatus to 3, but a non-zero arg1 resets both states to 0; what 8 sets
		// serviceStatus to 4 on 0 and to 0 otherwise.
		switch (what) {
			case -1879048184: {
				progressState.type = 3;
				break;
			}
			case -1879048183: {
				progressState.type = 3;
				progressState.status = 4;
				break;
			}
			case -1879048180: {
				progressState.type = 3;
				break;
			}
			case -1879048179: {
				progressState.type = 3;
				progressState.status = 4;
				break;
			}
			case 1: {
				progressState.type = 1;
				break;
			}
			case 2: {
				progressState.status = 2;
				break;
			}
			case 4: {
				if (arg1 == 0) {
					progressState.type = 3;
				}
				else {
					progressState.type = 0;
					progressState.status = 0;
				}
				break;
			}
			case 8: {
				if (arg1 == 0) {
					progressState.status = 4;
				}
				else {
					progressState.status = 0;
				}
				break;
			}
			case 16: {
				progressState.status = 4;
				break;
			}
			case 32: {
				progressState.type = 3;
				break;
			}
			case 64: {
				progressState.type = 3;
				progressState.status = 4;
				break;
			}
			case 128: {
				progressState.type = 3;
				progressState.status = 4;
				break;
			}
			case 256: {
				progressState.type = 3;
				progressState.status = 4;
				break;
			}
			case 512: {
				progressState.type = 3;
				break;
			}
			case 1024: {
				progressState.type = 3;
				break;
			}
			case 2048: {
				progressState.status = 4;
				break;
			}
			case 32768: {
				progressState.type = 3;
				break;
			}
			case 65536: {
				progressState.status = 4;
				break;
			}
			case 524288: {
				progressState.status = 4;
				break;
			}
			case 16777216: {
				progressState.type = 3;
				break;
			}
			case 67108864: {
				progressState.type = 3;
				progressState.status = 4;
				break;
			}
			case 134217728: {
				progressState.status = 4;
				break;
			}
			case 268435456: {
				progressState.type = 3;
				break;
			}
			case 536870912: {
				progressState.type = 3;
				break;
			}
			case 1073741824: {
				progressState.type = 3;
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * progressState is updated before posting, so the handler reads a state already matching the
	 * message.
	 */
	final void sendMessage(final int what, final int arg1, final int arg2, final Object obj) {
		this.updateStatus(what, arg1);

		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		this.handler.sendMessage(msg);
	}

	/**
	 * As with every operation here, a call made while busy is ignored and still returns 0.
	 */
	public int setLockMode(byte status) {
		if (!busy) {
			this.setBusy(true);
			new ModeWorker(this, status).start();
		}

		return 0;
	}

	public int sendCommand(int code) {
		if (!this.busy) {
			this.setBusy(true);
			new CommandWorker(this, code).start();
		}

		return 0;
	}

	public int upload(ApkUpdateInfo verinfo) {
		if (!this.busy) {
			this.setBusy(true);
			new UploadWorker(this, verinfo).start();
		}

		return 0;
	}

	/**
	 * The password is stored on serviceSync before the worker starts, so the thread reads it from
	 * the session.
	 */
	public int initService(String p) {
		if (!this.busy) {
			this.setBusy(true);
			serviceSync.password = p;
			new ReadVersionThread(this).start();
		}
		return 0;
	}

	public int resetService(String p, byte option) {
		if (!this.busy) {
			this.setBusy(true);
			serviceSync.password = p;
			new ResetWorker(this, option).start();
		}

		return 0;
	}

	public int renameDevice(String item, String p) {
		if (!this.busy) {
			this.setBusy(true);
			new NameWorker(this, p).start();
		}

		return 0;
	}

	public int batchUpdate(ArrayList items, String p) {
		if (!this.busy) {
			this.setBusy(true);
			serviceSync.password = p;
			new BatchWorker(this, items).start();
		}

		return 0;
	}

	/**
	 * Hands the listener to both sessions, so init must have run first.
	 */
	public void setListener(CommListener listener) {
		this.listener = listener;
		deviceSync.setListener(listener);
		serviceSync.setListener(listener);
	}

	/**
	 * Workers call this with false as their last step before entering their message loop.
	 */
	public synchronized void setBusy(boolean busy) {
		this.busy = busy;
	}

	public int readParam(int rec) {
		if (!this.busy) {
			this.setBusy(true);
			new ParamWorker(this, rec).start();
		}

		return 0;
	}

	public int uploadChunk(ApkUpdateInfo verinfo) {
		if (!this.busy) {
			this.setBusy(true);
			new ChunkWorker(this, verinfo).start();
		}
		return 0;
	}

	public int connectService(String p) {
		if (!this.busy) {
			this.setBusy(true);
			serviceSync.password = p;
			new ReadBatteryThread(this).start();
		}
		return 0;
	}

	public int scanDevice(String p, String filter) {
		if (!this.busy) {
			this.setBusy(true);
			serviceSync.password = p;
			new ScanWorker(this, filter).start();
		}

		return 0;
	}

	public int deleteKeys(ArrayList devices, String p) {
		if (!this.busy) {
			this.setBusy(true);
			new WriteListThread(this, devices).start();
		}

		return 0;
	}

	/**
	 * Creates both sessions on the same CommUtils instance and binds dbManager; it must precede
	 * every operation, setListener and isSynced.
	 */
	public void init() {
		deviceSync = new BeepableDevice(CommUtils.getInstance());
		serviceSync = new LockableDevice(CommUtils.getInstance());
		dbManager = KeyManager.getInstance();
	}

	public int lookupService(String p, String mac) {
		if (!this.busy) {
			this.setBusy(true);
			serviceSync.password = p;
			new LookupWorker(this, mac).start();
		}

		return 0;
	}

	public void stopAll() {
		deviceSync.reset();
		serviceSync.reset();
	}

	/**
	 * True only when each session lists the other's id: the key knows the lock and the lock knows
	 * the key.
	 */
	public boolean isSynced() {
		return deviceSync.containsDevice(serviceSync.deviceId)
				&& serviceSync.containsDevice(deviceSync.deviceId);
	}

	public int connect() {
		if (!this.busy) {
			this.setBusy(true);
			new ConnectThread(this).start();
		}

		return 0;
	}

	public int open() {
		if (!this.busy) {
			this.setBusy(true);
			new OpenWorker(this).start();
		}

		return 0;
	}

	public int connectDevice() {
		if (!this.busy) {
			this.setBusy(true);
			new ConnectWorker(this).start();
		}

		return 0;
	}

	public int initialize() {
		if (!this.busy) {
			this.setBusy(true);
			new InitWorker(this).start();
		}

		return 0;
	}

	public int readStatus() {
		if (!this.busy) {
			this.setBusy(true);
			new StatusWorker(this).start();
		}

		return 0;
	}

	public int requestInfo() {
		if (!this.busy) {
			this.setBusy(true);
			new RequestWorker(this).start();
		}

		return 0;
	}

	public int read() {
		if (!this.busy) {
			this.setBusy(true);
			new ReadWorker(this).start();
		}

		return 0;
	}

	/**
	 * Becomes null when the current key id has no stored row.
	 */
	public void loadDeviceEntry() {
		this.currentDevice = dbManager.findDevice(this.deviceSync.deviceId);
	}

	public void loadServiceEntry() {
		this.currentService = dbManager.findLock(this.serviceSync.deviceId);
	}
}
