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

	public boolean setupDone = false;
	boolean receiverRegistered = false;
	UsbDeviceManager serialHelper;
	SoundPlayer bleManager;
	AppContext bleManager2;
	DeviceController appConfig;
	LogHolder lockManager;
	DeviceState disconnecting;
	UpdateDialogs connector;
	AppSettings updateHelper;
	public boolean requestSender = false;
	
	private final BroadcastReceiver usbReceiver = new UsbReceiver(this);

	/** PendingIntent to be triggered */
	PendingIntent usbPermissionIntent;

	final void onUsbDeviceAttached(UsbDevice deviceAttached) {
		serialHelper.device = deviceAttached;
		if (serialHelper.openDevice()) {
			ZL.logMessage("ZimaApplication", "serialConnect");
			broadcastDeviceAdded();
			bleManager.play(bleManager.connectSoundId);
			// the plugged key, and a lock it touches, are read at once
			appConfig.connect();
		}
	}

	UpdateChecker updateChecker = new UpdateChecker();
	public ApkUpdateInfo messageHandler = null;
	
	final void checkUpdate(boolean manual, boolean dirty) {
		if (updateHelper.checkUpdate && !updateHelper.checking
				|| manual) {
			updateHelper.checking = true;
			updateChecker.checkVersionCode(fcmToken, bleManager2.versionCode,
					updateHelper.getUpdateUrl(), dirty);
		}
	}

	final void checkVersionOnline(boolean manual, boolean dirty, int type) {
		BaseDevice device = appConfig.deviceSync;
		if (type == 1) {
			device = appConfig.serviceSync;
		}
		String versionStr = String.format("%02X.%02X",
				device.deviceVersion / 256, device.deviceVersion % 256);
		messageHandler = new ApkUpdateInfo();
		messageHandler.version = versionStr;
		messageHandler.deviceId = device.deviceId;
		messageHandler.model = device.model;
		messageHandler.type = type;
		updateChecker.checkVersionName(fcmToken, messageHandler, updateHelper.updateUrl("https://updates.example/" + "getver.do?modal=" + device.model),
				dirty);
	}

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

	public final Handler fcmToken = new DeviceMessageHandler(this);

	public void initComponents() {
		serialHelper = UsbDeviceManager.getInstance();
		serialHelper.init(getApplicationContext());
		bleManager = SoundPlayer.getInstance();
		appConfig = DeviceController.getInstance();
		updateHelper = AppSettings.getInstance();
		bleManager2 = AppContext.getInstance();
		connector = UpdateDialogs.getInstance();
		disconnecting = appConfig.progressState;
		appConfig.handler = fcmToken;
		connector.init(this, fcmToken);
		lockManager = LogHolder.getInstance();

		bleManager.init(getApplicationContext());
		if (lockManager != null) {
			lockManager.handler = fcmToken;
			lockManager.initialize(getApplicationContext());
		}
		CryptoUtil.loadDeviceModels(getApplicationContext());
		disconnectBle();
	}

	void onSerialDisconnect() {
		serialHelper.detach();
		broadcastDeviceRemoved();
		bleManager.play(bleManager.disconnectSoundId);
		ZL.logMessage("ZimaApplication", "serialDisconnect");
	}
	
	void onBleDisconnect() {
		bleManager2.releaseResources();
		broadcastDeviceRemoved();
		bleManager.play(bleManager.disconnectSoundId);
		ZL.logMessage("ZimaApplication", "bleDisconnect");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initComponents();
	}
}
