/*
 * Base activity for the lock and key screens. onCreate takes modeState from the shared
 * DeviceController and uses its level to set the action bar title; getMenuMode maps the same level
 * for menus. Between onResume and onPause a BaseDeviceReceiver forwards device broadcasts to
 * onDeviceBroadcast and onDeviceReset, which are empty here for subclasses to override.
 * showProgress and hideProgress manage one ProcessingDialog, which a ProgressTimeoutThread can
 * close after 20 s without a notify call.
 */
package com.quaroren.zima;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.quaroren.zimaupdate.R;
import com.quaroren.zima.app.AppContext;
import com.quaroren.zima.app.AppSettings;
import com.quaroren.zima.app.DeviceController;
import com.quaroren.zima.app.KeyManager;
import com.quaroren.zima.app.SingletonHolder;
import com.quaroren.zima.app.UpdateDialogs;
import com.quaroren.zima.message.DeviceState;
import com.quaroren.zima.message.StatusRegistry;
import com.quaroren.zima.util.ZL;

/**
 * 设备锁钥匙系统的基础Activity. 用于处理进度条显示及BLE交互
 * 
 */
public class ZimaBaseActivity2 extends Activity {
	
	StatusRegistry settingsHolder = 
			StatusRegistry.getInstance();
	AppContext appSettings = AppContext.getInstance();
	AppSettings dataHolder = AppSettings.getInstance();
	DeviceController deviceState = DeviceController.getInstance();
	KeyManager bleService = KeyManager.getInstance();
	SingletonHolder bleSettings = SingletonHolder.getInstance();
	/**
	 * onResume stores this activity as its context, so it refers to the activity resumed last.
	 */
	UpdateDialogs bleBinder = UpdateDialogs.getInstance();

	private IntentFilter deviceFilter;
	private BaseDeviceReceiver deviceReceiver;

	/**
	 * Set in onCreate; getMenuMode and getTitleRes read its level, so calling them earlier throws
	 * NullPointerException.
	 */
	DeviceState modeState;
	public ZimaApplication app;
	ProcessingDialog progressDialog;
	ActionBar actionBar;

	/**
	 * Subclasses set this to false before onResume to skip the device receiver; receiverRegistered
	 * then stays false and onPause skips unregistering.
	 */
	protected boolean registerOnResume = true;
	private boolean receiverRegistered = false;

	/**
	 * Timeout state shared with ProgressTimeoutThread, which reads running, idle and
	 * lastActivityMillis from its own thread once a second.
	 */
	long lastActivityMillis = 0;
	boolean running = true;
	boolean timeoutEnabled = false;
	boolean idle = true;
	/**
	 * Set once by startTimeoutWatch and never cleared in this class, so at most one watch thread
	 * starts per activity.
	 */
	boolean timeoutStarted = false;

	/**
	 * The no-argument Handler constructor binds to the looper of the thread building the activity,
	 * so hideProgress runs there, not on the watch thread.
	 */
	Handler timeoutHandler = new BaseActivityHandler(this);

	/**
	 * 发送系统消息通知
	 * 
	 * @param what
	 * @param arg1
	 * @param arg2
	 * @param obj
	 */
	protected void sendAppMessage(int what, int arg1, int arg2, Object obj) {
		ZimaApplication app = ((ZimaApplication) this.getApplication());
		// Without an application handler the message is dropped, and any exception while sending
		// is swallowed, so callers get no sign of failure.
		if (app.messageHandler != null) {
			try {
				Message msg = new Message();
				msg.what = what;
				msg.arg1 = arg1;
				msg.arg2 = arg2;
				msg.obj = obj;
				app.messageHandler.sendMessage(msg);
			} catch (Exception ignoreEx) {
			}
		}
	}

	/**
	 * 根据当前设备的状态，确定菜单的类型
	 * 
	 * @return 菜单的类型
	 */
	public int getMenuMode() {
		// Levels 4, 5 and 7 give mode 2, level 8 gives mode 1, and every other level keeps 4; for
		// example, level 3 returns 4.
		int menuMode = 4;
		switch (modeState.level) {
		case 4:
			menuMode = 2;
			break;
		case 5:
			menuMode = 2;
			break;
		case 7:
			menuMode = 2;
			break;
		case 8:
			menuMode = 1;
			break;
		default:
			break;
		}
		return menuMode;
	}

	/**
	 * 返回标题的STRING值RESOURCE ID
	 * 
	 * @return
	 */
	public int getTitleRes() {
		// Each listed level has its own title; an unlisted level such as 0 or 9 keeps
		// action_title_none.
		int titleRes = R.string.action_title_none;
		switch (modeState.level) {
		case 1:
			titleRes = R.string.action_title_map;
			break;
		case 2:
			titleRes = R.string.action_title_pwd;
			break;
		case 6:
			titleRes = R.string.action_title_name_lock;
			break;
		case 5:
			titleRes = R.string.action_title_name_key;
			break;
		case 7:
			titleRes = R.string.action_title_update_key;
			break;
		case 8:
			titleRes = R.string.action_title_find_key;
			break;
		case 4:
			titleRes = R.string.action_title_del_lock;
			break;
		case 3:
			titleRes = R.string.action_title_del_key;
			break;
		default:
			break;
		}
		return titleRes;
	}

	/**
	 * 生成设备通知接收器的过滤器
	 * 
	 * @return 对应的过滤器
	 */
	private IntentFilter buildDeviceFilter() {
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
	 * 子类通知进度信息
	 * 
	 * @param resId
	 */
	public void notifyProgress(int resId) {
		// The timestamp is refreshed even when no dialog exists, which restarts the watch thread's
		// 20-second window.
		lastActivityMillis = System.currentTimeMillis();
		if (progressDialog != null) {
			progressDialog.setMessage(resId);
		}
	}

	/**
	 * 子类通知进度信息
	 * 
	 * @param text
	 */
	public void notifyMessage(String text) {
		lastActivityMillis = System.currentTimeMillis();
		if (progressDialog != null) {
			progressDialog.setMessage(text);
		}
	}

	/**
	 * 显示进度对话框
	 */
	protected void showProgress() {
		// 只创建一次
		if (progressDialog == null) {
			progressDialog = new ProcessingDialog(ZimaBaseActivity2.this,
					R.style.processing_dialog);
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		// The watch starts on the first showProgress after timeoutEnabled becomes true; it starts
		// as false, so without it no timeout applies.
		if (!timeoutStarted && timeoutEnabled) {
			startTimeoutWatch();
		}
		idle = false;
	}

	/**
	 * 隐藏modal
	 */
	protected void hideProgress() {
		// idle is set before dismissing, so the watch thread stops posting even if dismiss throws;
		// that exception is ignored.
		idle = true;
		// 隐藏process bar
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception ignore) {

			}
		}
	}

	protected void startTimeoutWatch() {
		timeoutStarted = true;
		// Resetting the time here gives the first wait a full 20 s; within this class only this
		// method, notifyProgress and notifyMessage set lastActivityMillis.
		lastActivityMillis = System.currentTimeMillis();
		// 启动超时监视线程
		new ProgressTimeoutThread(this).start();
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
		if (registerOnResume) {
			deviceReceiver = new BaseDeviceReceiver(this);
			registerReceiver(deviceReceiver, buildDeviceFilter());
			receiverRegistered = true;
		}
	}

	/**
	 * Unregister receiver
	 */
	public void unregisterDeviceReceiver() {
		// Android throws IllegalArgumentException when unregistering a receiver it does not hold,
		// so only a registered one is removed; the flag is cleared either way.
		if (receiverRegistered) {
			unregisterReceiver(deviceReceiver);
		}
		receiverRegistered = false;
	}

	/**
	 * 对返回Label的处理
	 */
	public void goBack() {
		finish();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = ((ZimaApplication) getApplication());
		// Must be set before getTitleRes below, which reads its level.
		modeState = deviceState.progressState;

		actionBar = getActionBar();
		// 显示Home图片
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		// 设置图片为空白图片
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			actionBar.setIcon(R.drawable.emptyimg);
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			actionBar.setHomeAsUpIndicator(R.drawable.icon_actionbar_back);
		}
		final int res = getTitleRes();
		actionBar.setTitle(res);

		ZL.logMessage("ZimaBaseActivity:onCreate",
				this.toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.base, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		ZL.logMessage("ZimaBaseActivity:onDestroy",
				this.toString());
		running = false;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// The up arrow goes through goBack, which finishes by default; subclasses override it
			// to change back handling.
			goBack();
		} else if (id == R.id.action_home) {
			Intent intent = new Intent(this, com.quaroren.zima.MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		ZL.logMessage("ZimaBaseActivity:onPause",
				this.toString());
		// Paired with the registration in onResume, so device broadcasts reach only the activity
		// in the foreground.
		unregisterDeviceReceiver();
		super.onPause();
	}

	@Override
	public void onResume() {
		ZL.logMessage("ZimaBaseActivity:onResume",
				this.toString());
		super.onResume();
		registerDeviceReceiver();
		bleBinder.context = this;
	}

	@Override
	public void onStart() {
		ZL.logMessage("ZimaBaseActivity:onStart",
				this.toString());
		super.onStart();
	}

	@Override
	public void onStop() {
		ZL.logMessage("ZimaBaseActivity:onStop", this.toString());
		super.onStop();
	}
}
