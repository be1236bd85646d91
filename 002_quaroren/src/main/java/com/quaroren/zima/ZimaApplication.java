/*
 * Application object that sets up the app's shared singletons at start and watches for USB attach
 * and detach. initComponents fetches each singleton, hands them the one messageHandler, loads
 * device models and registers usbReceiver. An opened USB key is announced to the screens as a
 * com.quaroren.zima.broadcast.device broadcast with what 100. onSerialDisconnect and
 * onBleDisconnect announce removal with what 99, and each of these plays a sound. The update check
 * methods pass messageHandler to updateChecker.
 */
package com.quaroren.zima;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.quaroren.zima.app.AppContext;
import com.quaroren.zima.app.AppSettings;
import com.quaroren.zima.app.DeviceController;
import com.quaroren.zima.app.LogHolder;
import com.quaroren.zima.app.SoundPlayer;
import com.quaroren.zima.app.UpdateDialogs;
import com.quaroren.zima.app.UsbDeviceManager;
import com.quaroren.zima.device.command.BaseDevice;
import com.quaroren.zima.message.DeviceState;
import com.quaroren.zima.util.ApkUpdateInfo;
import com.quaroren.zima.util.CryptoUtil;
import com.quaroren.zima.util.UpdateChecker;
import com.quaroren.zima.util.ZL;

public class ZimaApplication extends Application {

	/**
	 * Read by OtgActivity to decide whether to start MainActivity.
	 */
	public boolean setupDone = false;
	boolean receiverRegistered = false;
	UsbDeviceManager serialHelper;
	SoundPlayer soundPlayer;
	AppContext appContext;
	DeviceController deviceController;
	LogHolder bleManager;
	DeviceState deviceState;
	UpdateDialogs updateDialogs;
	AppSettings settings;
	public boolean waitingInit = false;
	
	private final BroadcastReceiver usbReceiver = new UsbReceiver(this);

	/** PendingIntent to be triggered */
	PendingIntent usbPermissionIntent;

	/**
	 * Nothing is announced or played when openDevice fails, and the device stays stored in
	 * serialHelper either way.
	 */
	final void onUsbDeviceAttached(UsbDevice deviceAttached) {
		serialHelper.device = deviceAttached;
		if (serialHelper.openDevice()) {
			ZL.logMessage("ZimaApplication", "serialConnect");
			broadcastDeviceAdded();
			soundPlayer.play(soundPlayer.connectSoundId);
			// the plugged key, and a lock it touches, are read at once
			deviceController.connect();
		}
	}

	UpdateChecker updateChecker = new UpdateChecker();
	public ApkUpdateInfo deviceUpdateInfo = null;
	
	/**
	 * Runs when automatic checks are on and none is in progress, or whenever manual is true, even
	 * while a check is running. It sets checking before handing the current versionCode to
	 * updateChecker.
	 */
	final void checkUpdate(boolean manual, boolean dirty) {
		if (settings.checkUpdate && !settings.checking
				|| manual) {
			settings.checking = true;
			updateChecker.checkVersionCode(messageHandler, appContext.versionCode,
					settings.getUpdateUrl(), dirty);
		}
	}

	/**
	 * Type 1 checks serviceSync; any other type checks deviceSync. The version is printed as two
	 * hex bytes: deviceVersion 258 gives 258/256 = 1 and 258%256 = 2, so "01.02".
	 */
	final void checkVersionOnline(boolean manual, boolean dirty, int type) {
		BaseDevice device = deviceController.deviceSync;
		if (type == 1) {
			device = deviceController.serviceSync;
		}
		String versionStr = String.format("%02X.%02X",
				device.deviceVersion / 256, device.deviceVersion % 256);
		deviceUpdateInfo = new ApkUpdateInfo();
		deviceUpdateInfo.version = versionStr;
		deviceUpdateInfo.deviceId = device.deviceId;
		deviceUpdateInfo.model = device.model;
		deviceUpdateInfo.type = type;
		updateChecker.checkVersionName(messageHandler, deviceUpdateInfo, settings.updateUrl("https://updates.example/" + "getver.do?modal=" + device.model),
				dirty);
	}

	/**
	 * Registers usbReceiver for the permission action and for USB attach and detach, and keeps the
	 * PendingIntent that delivers that permission action.
	 */
	private void disconnectBle() {
		usbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.quaroren.zima.USB_PERMISSION"), 0);
		IntentFilter filter = new IntentFilter("com.quaroren.zima.USB_PERMISSION");
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(usbReceiver, filter);
		receiverRegistered = true;
	}

	private void broadcastDeviceRemoved() {
		Intent intent = new Intent("com.quaroren.zima.broadcast.device");
		intent.putExtra("what", 99);
		sendBroadcast(intent);
	}

	private void broadcastDeviceAdded() {
		Intent intent = new Intent("com.quaroren.zima.broadcast.device");
		intent.putExtra("what", 100);
		sendBroadcast(intent);
	}

	/**
	 * Initialized with the instance, before onCreate runs, so it already exists when
	 * initComponents hands it out.
	 */
	public final Handler messageHandler = new DeviceMessageHandler(this);

	public void initComponents() {
		serialHelper = UsbDeviceManager.getInstance();
		serialHelper.init(getApplicationContext());
		soundPlayer = SoundPlayer.getInstance();
		deviceController = DeviceController.getInstance();
		settings = AppSettings.getInstance();
		appContext = AppContext.getInstance();
		updateDialogs = UpdateDialogs.getInstance();
		// deviceState is the controller's progressState, not a separate object.
		deviceState = deviceController.progressState;
		deviceController.handler = messageHandler;
		updateDialogs.init(this, messageHandler);
		bleManager = LogHolder.getInstance();

		soundPlayer.init(getApplicationContext());
		// LogHolder is wired only when getInstance returned an object.
		if (bleManager != null) {
			bleManager.handler = messageHandler;
			bleManager.initialize(getApplicationContext());
		}
		CryptoUtil.loadDeviceModels(getApplicationContext());
		disconnectBle();
	}

	void onSerialDisconnect() {
		serialHelper.detach();
		broadcastDeviceRemoved();
		soundPlayer.play(soundPlayer.disconnectSoundId);
		ZL.logMessage("ZimaApplication", "serialDisconnect");
	}
	
	void onBleDisconnect() {
		appContext.releaseResources();
		broadcastDeviceRemoved();
		soundPlayer.play(soundPlayer.disconnectSoundId);
		ZL.logMessage("ZimaApplication", "bleDisconnect");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initComponents();
	}
}
