/*
 * Central handler for application messages. Each case turns the code in what, with arg1 and arg2,
 * into an update check, an update dialog, an APK install, a toast or a reload of the device
 * configuration. After the switch, every message, handled or not, is sent again as a broadcast
 * that BaseDeviceReceiver and FragmentDeviceReceiver pick up. The no-argument Handler constructor
 * binds it to the looper of the thread that creates it, so that thread runs all these dialog and
 * toast calls.
 */
package com.quaroren.zima;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.quaroren.zimaupdate.R;
import com.quaroren.zima.util.ActivityStack;
import com.quaroren.zima.util.ApkUpdateInfo;
import com.quaroren.zima.util.DialogUtils;

import java.io.File;

/**
 * 通过Device发送过来的消息
 * 
 */
class DeviceMessageHandler extends Handler {
	// 当前应用程序
	final ZimaApplication app;

	/**
	 * @param app
	 *            当前应用程序
	 * */
	DeviceMessageHandler(ZimaApplication app) {
		super();
		this.app = app;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// 根据消息的内容行事
		switch (msg.what) {
		// 升级APP自动检查
		case -1879048191:
			// An arg1 of 1 runs checkUpdate(true, true); any other value, including 0, runs
			// checkUpdate(false, false).
			if (msg.arg1 == 1) {
				app.checkUpdate(true, true);
			} else {
				app.checkUpdate(false, false);
			}
			break;
		// 升级APP更新检查完成
		case -1879048190:
			// arg1: 0 newer version, 2 not newer, 1 check failed; force = asked for by the user
			ActivityStack updateInfo = (ActivityStack) msg.obj;
			// A dialog opens only when available and needUpdate are both true. Otherwise a toast
			// appears only if force is set: the new-version text when available is true, the error
			// text when it is false. When force is false, nothing is shown.
			if (updateInfo.available) {
				// 可以升级
				if (updateInfo.needUpdate) {
					app.updateDialogs.showAppUpdateDialog(updateInfo);
				} else if (updateInfo.force) {
					// 给与提示
					DialogUtils.showToast(3,
							app.getString(R.string.ui_hint_check_update_new));
				}
			} else if (updateInfo.force) {
				// 给与提示
				DialogUtils.showToast(3,
						app.getString(R.string.ui_hint_check_update_err));
			}
			break;
		// 升级APP下载完成,准备安装
		case -1879048189:
			// 关闭进度条
			DialogUtils.dismissProgressDialog((ProgressDialog) msg.obj);
			// 下载成功，开始安装
			if (msg.arg1 == 0) {
				// 将下载完成的APK还给系统安装
				try {
					Intent apkintent = new Intent();
					// The activity is started from the application context rather than from an
					// activity, so Android requires FLAG_ACTIVITY_NEW_TASK.
					apkintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					apkintent.setAction(android.content.Intent.ACTION_VIEW);
					// The path is plain concatenation of getAppPath() and apkName, so getAppPath()
					// has to end with a separator for the file to land in that folder.
					apkintent
							.setDataAndType(
									Uri.fromFile(new File(app.settings
											.getAppPath() + app.settings.apkName)),
									"application/vnd.android.package-archive");
					app.startActivity(apkintent);
				} catch (Exception ignoreEx) {
					ignoreEx.printStackTrace();
				}
			}
			break;
		// 升级Device自动检查
		case -1879048188:
			if (msg.arg1 == 1) {
				// Same arg1 rule as the app check; arg2 is passed through unchanged as the third
				// argument.
				app.checkVersionOnline(true, true, msg.arg2);
			} else {
				app.checkVersionOnline(false, false, msg.arg2);
			}
			break;
		// 升级Device更新检查完成
		case -1879048187:
			ApkUpdateInfo apkUpdateInfo = (ApkUpdateInfo) msg.obj;
			// Unlike the app check, available alone is enough to show the device update dialog;
			// force only decides whether a failure toast appears.
			if (apkUpdateInfo.available) {
				app.updateDialogs.showDeviceUpdateDialog(apkUpdateInfo);
			} else if (apkUpdateInfo.force) {
				// 给与提示
				DialogUtils.showToast(3,
						app.getString(R.string.ui_hint_check_update_err));
			}
			break;
		// Device升级下载,并编码完成
		case -1879048186:
			DialogUtils.dismissProgressDialog((ProgressDialog) msg.obj);
			break;
		// 修改开锁模式
		case 512:
			// In this case and the ones below, an arg1 of 0 picks the ok text and any other value
			// picks the error text.
			if (msg.arg1 == 0) {
				DialogUtils.showToast(0,
						app.getString(R.string.ui_info_change_mode_ok));
				
			} else {
				DialogUtils.showToast(3,
						app.getString(R.string.ui_info_change_mode_err));
			}
			break;
		// 修改硬件信息
		case 32768:
			if (msg.arg1 == 0) {
				DialogUtils.showToast(0,
						app.getString(R.string.ui_info_change_hardware_name_ok));
			} else {
				DialogUtils.showToast(3,
						app.getString(R.string.ui_info_change_hardware_name_err));
			}
			break;
		// 删除锁
		case 16:
			if (msg.arg1 == 0) {
				DialogUtils.showToast(
						0,
						app.getString(R.string.ui_info_del_lock_ok));
			} else {
				DialogUtils.showToast(
						3,
						app.getString(R.string.ui_info_del_lock_err));
			}
			break;
		// 删除钥匙
		case 32:
			if (msg.arg1 == 0) {
				DialogUtils.showToast(
						0,
						app.getString(R.string.ui_info_del_key_ok));
			} else {
				DialogUtils.showToast(
						3,
						app.getString(R.string.ui_info_del_key_err));
			}
			break;
		// 同步完成
		case 4096:
			DialogUtils.showToast(
					0,
					app.getString(R.string.ui_info_sync_finish));
			break;
		// 钥匙绑定
		case 64:
			final int keyIdBind = msg.arg1;
			// 重新加载配置
			app.deviceController.loadDeviceEntry();
			app.deviceController.loadServiceEntry();
			break;
		// 钥匙解除绑定
		case 128:
			if (msg.arg1 == 0) {
				DialogUtils.showToast(
						0,
						app.getString(R.string.ui_info_unmap_ok));
			} else {
				// On failure, an arg2 of 0 selects the first error text and any other value
				// selects the second.
				if (msg.arg2 == 0) {
					DialogUtils.showToast(
							3,
							app.getString(R.string.ui_info_unmap_err1));
				} else {
					DialogUtils.showToast(
							3,
							app.getString(R.string.ui_info_unmap_err2));
				}
			}
			// The entries are reloaded whatever the unbind result was.
			app.deviceController.loadDeviceEntry();
			app.deviceController.loadServiceEntry();
			break;
		case 256: {
			final int arg1 = msg.arg1;
			break;
		}
		case 8192: {
			final int arg2 = msg.arg2;
			break;
		}
		// BLE连接中断
		case 8388608:
			// While app.waitingInit is true the disconnect gives no toast and no onBleDisconnect
			// call, though the broadcast below still goes out.
			if (!app.waitingInit) {
				// 提示用户重新连接
				DialogUtils.showToast(2,
						app.getString(R.string.info_search_connect_break));
				app.onBleDisconnect();
			}
			break;
		default:
			break;
		}
		// 通过广播通知请求者
		Intent intent = new Intent("com.quaroren.zima.broadcast.device");
		// obj is not put in the broadcast, so receivers only see what, arg1 and arg2.
		intent.putExtra("what", msg.what);
		intent.putExtra("arg1", msg.arg1);
		intent.putExtra("arg2", msg.arg2);
		app.sendBroadcast(intent);
	}
}
