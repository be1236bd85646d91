/*
 * Base fragment for the app's screens. It registers a FragmentDeviceReceiver on the hosting
 * activity in onCreate and removes it in onDestroy, so device broadcasts reach onDeviceBroadcast
 * and onDeviceReset for the fragment's whole life, not only while it is resumed as in
 * ZimaBaseActivity2. Both hooks are empty here for subclasses to override. onCreateView saves the
 * inflater, the container and the shared progressState for subclasses to use.
 */
package com.quaroren.zima;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaroren.zima.app.AppContext;
import com.quaroren.zima.app.AppSettings;
import com.quaroren.zima.app.DeviceController;
import com.quaroren.zima.app.KeyManager;
import com.quaroren.zima.app.LogHolder;
import com.quaroren.zima.app.SingletonHolder;
import com.quaroren.zima.app.UpdateDialogs;
import com.quaroren.zima.message.DeviceState;
import com.quaroren.zima.message.StatusListener;
import com.quaroren.zima.message.StatusRegistry;
import com.quaroren.zima.util.ZL;

/**
 * 设备锁钥匙系统的基础Fragment.
 * 
 */
public class ZimaBaseFragment extends Fragment implements
		StatusListener {

	StatusRegistry settingsHolder = 
			StatusRegistry.getInstance();
	AppContext appSettings = AppContext.getInstance();
	AppSettings dataHolder = AppSettings.getInstance();
	DeviceController bleState = DeviceController.getInstance();
	KeyManager bleService = KeyManager.getInstance();
	SingletonHolder bleSettings = SingletonHolder.getInstance();
	UpdateDialogs bleBinder = UpdateDialogs.getInstance();
	LogHolder logHolder = LogHolder.getInstance();

	LayoutInflater inflater;
	protected int layoutId;
	ViewGroup container;

	/**
	 * Null until onCreateView runs; subclasses overriding onCreateView must call super to get it
	 * set.
	 */
	DeviceState deviceState;

	/**
	 * Subclasses set this to false before onCreate to skip the receiver; onDestroy then skips
	 * unregistering too.
	 */
	protected boolean registerOnCreate = true;

	private IntentFilter deviceFilter;
	private FragmentDeviceReceiver deviceReceiver;
	private boolean receiverRegistered = false;

	/**
	 * 生成设备通知接收器的过滤器
	 * 
	 * @return 对应的过滤器
	 */
	private IntentFilter buildDeviceFilter() {
		// Created once and reused across registrations.
		if (deviceFilter == null) {
			deviceFilter = new IntentFilter();
			deviceFilter.addAction("com.quaroren.zima.broadcast.device");
		}
		return deviceFilter;
	}

	/**
	 * 设备消息广播的处理
	 * 
	 * @param receiver
	 *            处理广播的接收器
	 * @param intent
	 *            消息
	 */
	public void onDeviceBroadcast(Context receiver, Intent intent) {

	}

	/**
	 * 处理设备重启的处理
	 */
	public void onDeviceReset() {
	}

	/**
	 * register receiver
	 */
	public void registerDeviceReceiver() {
		if (this.registerOnCreate) {
			deviceReceiver = new FragmentDeviceReceiver(this);
			// Registered on the hosting activity, so getActivity() must be non-null, which holds
			// from onCreate on while the fragment is attached.
			getActivity().registerReceiver(deviceReceiver, buildDeviceFilter());
			receiverRegistered = true;
		}
	}

	/**
	 * Unregister receiver
	 */
	public void unregisterDeviceReceiver() {
		if (receiverRegistered) {
			// Unregistering a receiver Android does not hold throws, hence the flag check; the
			// flag is reset in any case.
			getActivity().unregisterReceiver(deviceReceiver);
		}
		receiverRegistered = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZL.logMessage("ZimaBaseFragment:onCreate",
				this.toString());
		// register receiver
		registerDeviceReceiver();
	}

	@Override
	public void onStart() {
		ZL
				.logMessage("ZimaBaseFragment:onStart", this.toString());
		super.onStart();
	}

	@Override
	public void onResume() {
		ZL.logMessage("ZimaBaseFragment:onResume",
				this.toString());
		super.onResume();
	}

	@Override
	public void onPause() {
		ZL
				.logMessage("ZimaBaseFragment:onPause", this.toString());
		super.onPause();
	}

	@Override
	public void onStop() {
		ZL.logMessage("ZimaBaseFragment:onStop", this.toString());
		super.onStop();
	}

	@Override
	public void onDestroy() {
		ZL.logMessage("ZimaBaseFragment:onDestroy",
				this.toString());
		// The fragment is still attached in onDestroy, so getActivity() returns the host here.
		unregisterDeviceReceiver();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.container = container;
		this.inflater = inflater;
		deviceState = bleState.progressState;

		// Returns Fragment's default view; subclasses that show a layout override this method.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
