/*
 * Builds and shows the app's modal dialogs for update prompts, pairing and hint messages, and
 * entry of a cap count, and runs update downloads off the UI thread. It is a single shared
 * instance. init stores the context, handler, settings and controller that every other method
 * reads, so init must run before any dialog or download is started. Dialog buttons are wired to
 * inner listener classes. Most listeners persist a "don't show again" checkbox into the settings,
 * close the dialog and then call the caller's listener. The download threads post their result
 * code to the stored handler through sendMessage.
 */
package com.quaroren.zima.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quaroren.zima.message.DeviceState;
import com.quaroren.zima.util.ActivityStack;
import com.quaroren.zima.util.ApkUpdateInfo;
import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zima.util.HttpDownloader;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zimaupdate.R;

public class UpdateDialogs {
	/**
	 * Created eagerly, but context, handler, config and controller stay null until init is called.
	 */
	private static UpdateDialogs instance = new UpdateDialogs();

	private UpdateDialogs() {
	}

	public static UpdateDialogs getInstance() {
		return instance;
	}

	/**
	 * Returns "" when init has not yet set a context, so messages built before init get empty
	 * pieces instead of throwing.
	 */
	private String getString(int id) {
		return context == null ? "" : context.getString(id);
	}

	/**
	 * Posts to the handler given to init, and is called from the download worker threads as well
	 * as the UI thread. Any exception, including one thrown because init has not set a handler, is
	 * caught and dropped, so the calling thread continues.
	 */
	private void sendMessage(int what, int arg1, int arg2, Object obj) {
		try {
			Message msg = new Message();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = obj;
			handler.sendMessage(msg);
		} catch (Exception e) {
		}
	}

	/**
	 * Level 0 needs at least 8 characters, level 1 needs at least 6, and any other level only
	 * needs a non-empty string. For example, a 7-character password gives false at level 0 and
	 * true at levels 1 and 2.
	 */
	public static boolean isValidPassword(String pwd, int pwdLev) {
		boolean ret = !StringUtils.isEmpty(pwd) && (pwd.length() >= 8 || pwdLev != 0)
				&& (pwd.length() >= 6 || pwdLev != 1);

		return ret;

	}

	// 显示input cap count dialog
	public void showCapCountDialog(int dialogType, Context context, OnClickListener yesListener) {
		// The dialog is shown before its content view is set and its views are looked up. The same
		// order is repeated in every dialog builder below.
		Dialog dialog = new Dialog(context, R.style.TransparentDialogStyle);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.input_cap_count);

		// 设置窗口整体宽度
		DialogUtils.setDialogWidth(window, config.screenWidth);

		Button yesBt = (Button) window.findViewById(R.id.button_yes);
		Button noBt = (Button) window.findViewById(R.id.button_no);
		EditText editTextCount = (EditText) window.findViewById(R.id.editTextDeviceCap);

		// The yes button validates the input itself and only closes the dialog on a positive
		// integer. The no button just cancels.
		yesBt.setOnClickListener(new CapCountClickListener(editTextCount, dialog, yesListener, dialogType));

		// 给button添加事件监听
		noBt.setOnClickListener(new CancelClickListener(dialog));

	}

	// 显示app更新的dialog
	public void showAppUpdateDialog(ActivityStack result) {
		String strUrl;
		// fileName is a relative path. OpenWebsiteClickListener later appends it to the website
		// base address before downloading.
		strUrl = result.fileName;

		// The confirm action starts the app download. The second listener is null, so no extra
		// action is attached to the other choice.
		DialogUtils.createDialog(context, 1, getString(R.string.ui_title_check_update_foundnew),
				getString(R.string.ui_hint_check_update_foundnew)
						+ result.versionName + "，" + getString(R.string.ui_hint_check_update_foundnew_filesize) + result.fileSize,
				new OpenWebsiteClickListener(strUrl), null);
	}

	public void showDeviceUpdateDialog(ApkUpdateInfo result) {
		String hint = "";
		// Falls back to the device id when the device has no name.
		String deviceName = StringUtils.isEmpty(result.deviceName) ? result.deviceId : result.deviceName;
		// Both branches add the same version and size suffix and differ only in the leading text.
		// The download listener below is attached in either case.
		if (result.needUpdate) {
			hint = getString(R.string.ui_hint_check_update_foundnew_device)
					+ deviceName + "，" + getString(R.string.ui_hint_check_update_old_ver) + result.version + "，"
					+ getString(R.string.ui_hint_check_update_new_ver) + result.newVersion + "，"
					+ getString(R.string.ui_hint_check_update_foundnew_filesize) + result.fileSize;
		} else {
			// 没有新的固件
			hint = getString(R.string.ui_hint_check_update_nofound_device)
					+ deviceName + "，" + getString(R.string.ui_hint_check_update_old_ver) + result.version + "，"
					+ getString(R.string.ui_hint_check_update_new_ver) + result.newVersion + "，"
					+ getString(R.string.ui_hint_check_update_foundnew_filesize) + result.fileSize;
		}

		DialogUtils.createDialog(context, 1, getString(R.string.ui_title_check_update_foundnew_device), hint,
				new DeviceUpdateClickListener(result), null);

	}

	// 显示提示匹配密钥的dialog
	public void showLinkKeyDialog(Context context, boolean noAlert) {
		Dialog dialog = new Dialog(context, R.style.TransparentDialogStyle);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_link_key);

		// 设置窗口整体宽度
		DialogUtils.setDialogWidth(window, config.screenWidth);

		Button yesBt = (Button) window.findViewById(R.id.button_yes);
		CheckBox checkBoxNoShow = (CheckBox) window.findViewById(R.id.checkBoxNoShow);
		// When noAlert is set, the opt-out checkbox is hidden, so the user cannot suppress this
		// dialog from here.
		if (noAlert) {
			checkBoxNoShow.setVisibility(View.GONE);
		}
		yesBt.setOnClickListener(new LinkKeyClickListener(checkBoxNoShow, dialog));

	}

	public void showHintDialog(Context context, int hint, int btHint, OnClickListener yesListener) {
		// hint and btHint are string resource ids, which are applied through the setText(int)
		// overloads.
		Dialog linkKeyDialog = new Dialog(context, R.style.TransparentDialogStyle);
		linkKeyDialog.show();
		Window window = linkKeyDialog.getWindow();
		window.setContentView(R.layout.dialog_hint_normal);

		// 设置窗口整体宽度
		DialogUtils.setDialogWidth(window, config.screenWidth);

		Button yesBt = (Button) window.findViewById(R.id.button_yes);
		TextView textViewInfo = (TextView) window.findViewById(R.id.textViewInfo1);

		textViewInfo.setText(hint);
		yesBt.setText(btHint);

		// Closes the dialog before the caller's listener runs.
		yesBt.setOnClickListener(new DismissClickListener(linkKeyDialog, yesListener));

	}

	public void showLinkKeyBleDialog(Context context, boolean noAlert) {
		Dialog dialog = new Dialog(context, R.style.TransparentDialogStyle);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_link_key_ble);

		// 设置窗口整体宽度
		DialogUtils.setDialogWidth(window, config.screenWidth);

		Button yesBt = (Button) window.findViewById(R.id.button_yes);
		CheckBox checkBoxNoShow = (CheckBox) window.findViewById(R.id.checkBoxNoShow);
		// Same opt-out rule as the other pairing dialog, but a tick clears a different settings
		// flag.
		if (noAlert)
			checkBoxNoShow.setVisibility(View.GONE);

		// 给button添加事件监听

		yesBt.setOnClickListener(new LinkKeyBleClickListener(checkBoxNoShow, dialog));

	}

	public void showLinkLockDialog(Context context, boolean noAlert, OnClickListener btListener) {
		Dialog dialog = new Dialog(context, R.style.TransparentDialogStyle);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_link_lock);

		// 设置窗口整体宽度
		DialogUtils.setDialogWidth(window, config.screenWidth);

		Button yesBt = (Button) window.findViewById(R.id.button_yes);
		CheckBox checkBoxNoShow = (CheckBox) window.findViewById(R.id.checkBoxNoShow);
		// Hiding the checkbox means a click never clears showLinkLock.
		if (noAlert) {
			checkBoxNoShow.setVisibility(View.GONE);
		}
		yesBt.setOnClickListener(new LinkLockClickListener(checkBoxNoShow, dialog, btListener));

	}

	public void showBlePushDialog(Context context, OnClickListener btListener) {
		Dialog dialog = new Dialog(context, R.style.TransparentDialogStyle);
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_hint_ble_push);

		// 设置窗口整体宽度
		DialogUtils.setDialogWidth(window, config.screenWidth);

		Button yesBt = (Button) window.findViewById(R.id.button_yes);
		// This dialog has no noAlert parameter, so the checkbox is always visible.
		CheckBox checkBoxNoShow = (CheckBox) window.findViewById(R.id.checkBoxNoShow);

		yesBt.setOnClickListener(new BlePushClickListener(checkBoxNoShow, dialog, btListener));

	}

	public void showFinishDialog(Context context, boolean noAlert, int hint, int dialogType,
			OnClickListener btListener) {
		Dialog dialog = new Dialog(context, R.style.TransparentDialogStyle);
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_hint_finish);

		// 设置窗口整体宽度
		DialogUtils.setDialogWidth(window, config.screenWidth);

		Button yesBt = (Button) window.findViewById(R.id.button_yes);
		CheckBox checkBoxNoShow = (CheckBox) window.findViewById(R.id.checkBoxNoShow);
		TextView textViewInfo = (TextView) window.findViewById(R.id.textViewInfo1);

		textViewInfo.setText(hint);
		// Only the checkbox is hidden. The hint text is still set from the given resource id.
		if (noAlert)
			checkBoxNoShow.setVisibility(View.GONE);
		yesBt.setOnClickListener(new FinishClickListener(checkBoxNoShow, dialogType, dialog, btListener));
	}

	public void showPwdHintDialog(Context context, boolean noAlert) {
		Dialog dialog = new Dialog(context, R.style.TransparentDialogStyle);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_hint_pwd);

		// 设置窗口整体宽度
		DialogUtils.setDialogWidth(window, config.screenWidth);

		Button yesBt = (Button) window.findViewById(R.id.button_yes);
		CheckBox checkBoxNoShow = (CheckBox) window.findViewById(R.id.checkBoxNoShow);
		if (noAlert) {
			checkBoxNoShow.setVisibility(View.GONE);
		}
		yesBt.setOnClickListener(new PwdHintClickListener(checkBoxNoShow, dialog));

	}

	/**
	 * Shows a toast and a progress dialog, then returns right away. The worker thread hands the
	 * progress dialog back through the handler message as its obj.
	 */
	public void startDownload(int flag, String strUrl) {
		DialogUtils.showToast(0, getString(R.string.ui_hint_start_down_update));
		// Unlike getString, this call reads context directly, so init must have run.
		ProgressDialog progressDialog = DialogUtils.createProgressDialog(context,
				context.getString(R.string.ui_hint_start_down_update));

		DownloadThread thread = new DownloadThread(strUrl, progressDialog);
		thread.start();
	}

	public void startDeviceDownload(ApkUpdateInfo devUpInfo) {
		DialogUtils.showToast(0, getString(R.string.ui_hint_start_down_update));
		ProgressDialog progressDialog = DialogUtils.createProgressDialog(context,
				context.getString(R.string.ui_hint_start_down_update));

		DeviceDownloadThread thread = new DeviceDownloadThread(devUpInfo, progressDialog);
		thread.start();
	}

	/**
	 * Validates the count and closes the dialog. It then runs the caller's listener, followed by a
	 * controller action chosen by dialogType.
	 */
	class CapCountClickListener implements View.OnClickListener {

		private final EditText editTextCount;
		private final Dialog dialog;
		private final OnClickListener yesListener;
		private final int dialogType;

		CapCountClickListener(EditText editTextCount, Dialog dialog, OnClickListener yesListener, int dialogType) {
			this.editTextCount = editTextCount;
			this.dialog = dialog;
			this.yesListener = yesListener;
			this.dialogType = dialogType;
		}

		@Override
		public void onClick(View v) {
			String textCount = editTextCount.getText().toString();

			int capCount = 0;
			try {
				// Non-numeric or empty text, such as "12a" or "", lands here. The dialog stays
				// open with focus back on the field.
				capCount = Integer.parseInt(textCount);
			} catch (Exception e) {
				editTextCount.requestFocus();
				DialogUtils.showToast(3, getString(R.string.title_cap_count_err));
				return;
			}

			// Parsed values like "0" or "-3" are rejected the same way as unparsable text.
			if (capCount <= 0) {
				editTextCount.requestFocus();
				DialogUtils.showToast(3, getString(R.string.title_cap_count_err));
				return;
			}

			// The dialog is closed before either listener work runs, so a slow controller call
			// does not keep it on screen.
			dialog.dismiss();

			// The controller is only called when the caller supplied a listener. That listener
			// runs first.
			if (yesListener != null) {
				yesListener.onClick(v);

				// Type 1 reads parameters with the count. Any other type sends a command with it.
				if (dialogType == 1) {

					controller.readParam(capCount);
				} else {

					controller.sendCommand(capCount);
				}

			}

		}
	}

	/**
	 * A ticked checkbox clears showBlePush and saves the settings before closing the dialog.
	 */
	class BlePushClickListener implements View.OnClickListener {

		private final CheckBox checkBoxNoShow;
		private final Dialog dialog;
		private final OnClickListener btListener;

		BlePushClickListener(CheckBox checkBoxNoShow, Dialog dialog, OnClickListener btListener) {
			this.checkBoxNoShow = checkBoxNoShow;
			this.dialog = dialog;
			this.btListener = btListener;
		}

		@Override
		public void onClick(View v) {
			if (checkBoxNoShow.isChecked()) {
				config.showBlePush = false;
				config.savePrefs();
			}
			dialog.dismiss();
			if (btListener != null)
				btListener.onClick(v);

		}
	}

	/**
	 * Uses cancel rather than dismiss, so a cancel listener set on the dialog is also notified.
	 */
	class CancelClickListener implements View.OnClickListener {

		private final Dialog dialog;

		CancelClickListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			dialog.cancel();
		}
	}

	/**
	 * Asks the update service for the device's new data on a worker thread and reports the result
	 * code to the handler.
	 */
	class DeviceDownloadThread extends Thread {
		private final ApkUpdateInfo devUpInfo;
		private final ProgressDialog progressDialog;

		DeviceDownloadThread(ApkUpdateInfo devUpInfo, ProgressDialog progressDialog) {
			this.devUpInfo = devUpInfo;
			this.progressDialog = progressDialog;
		}

		public void run() {
			// Gives this worker thread a Looper, which Android requires when objects such as
			// Handlers or Toasts are created on it. loop() is never called.
			Looper.prepare();

			String url = config.updateUrl("https://utils.vendor.example/");
			String filePartUrl = "pro.do?";
			String idPart = "id=" + devUpInfo.deviceId;
			String oldVerPart = "&oldVer=" + devUpInfo.version;
			String newVerPart = "&newVer=" + devUpInfo.newVersion;
			String modalPart = "&modal=" + devUpInfo.model;

			// For example, id "A1", version "1.0", newVersion "1.2" and model "M" give the base
			// followed by "pro.do?id=A1&oldVer=1.0&newVer=1.2&modal=M". The parts are joined as
			// they are, with no encoding.
			String strUrl = url + filePartUrl + idPart + oldVerPart + newVerPart + modalPart;

			// A nonzero return means failure and triggers the error toast. The code is still
			// forwarded to the handler in every case.
			int downRet = HttpDownloader.fetchUpdateData(strUrl, devUpInfo);

			if (downRet != 0) {

				DialogUtils.showToast(0, getString(R.string.ui_hint_down_update_err_deivce));

			}

			// report the device update result to the handler
			sendMessage(-1879048186, downRet, 0, progressDialog);
		}

	}

	/**
	 * Confirming the device update dialog starts the device download with the same info object
	 * that was displayed.
	 */
	class DeviceUpdateClickListener implements View.OnClickListener {

		private final ApkUpdateInfo result;

		DeviceUpdateClickListener(ApkUpdateInfo result) {
			this.result = result;
		}

		@Override
		public void onClick(View v) {
			startDeviceDownload(result);

		}
	}

	/**
	 * Closes the dialog, then forwards the click to an optional caller listener.
	 */
	class DismissClickListener implements View.OnClickListener {

		private final Dialog dialog;
		private final OnClickListener yesListener;

		DismissClickListener(Dialog linkKeyDialog, OnClickListener yesListener) {
			this.dialog = linkKeyDialog;
			this.yesListener = yesListener;

		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
			if (yesListener != null) {
				yesListener.onClick(v);

			}

		}

	}

	/**
	 * Downloads the app package to the app's directory and reports the result code to the handler,
	 * whether it succeeded or failed.
	 */
	class DownloadThread extends Thread {

		private final String strUrl;
		private final ProgressDialog progressDialog;

		DownloadThread(String strUrl, ProgressDialog progressDialog) {
			this.strUrl = strUrl;
			this.progressDialog = progressDialog;
		}

		public void run() {
			Looper.prepare();

			// The destination folder and file name come from the settings, not from the URL.
			String desPath = config.getAppPath();
			String desFile = config.apkName;

			int downRet = HttpDownloader.downloadFile(strUrl, "", desPath, desFile);

			if (downRet != 0) {

				DialogUtils.showToast(0, getString(R.string.ui_hint_down_update_err));

			}

			// report the app download result to the handler
			sendMessage(-1879048189, downRet, 0, progressDialog);
		}

	}

	/**
	 * Persists the opt-out for either of two dialogs, depending on the type given to
	 * showFinishDialog.
	 */
	class FinishClickListener implements View.OnClickListener {

		private final CheckBox checkBoxNoShow;
		private final int dialogType;
		private final Dialog dialog;
		private final OnClickListener btListener;

		FinishClickListener(CheckBox checkBoxNoShow, int dialogType, Dialog dialog, OnClickListener btListener) {
			this.checkBoxNoShow = checkBoxNoShow;
			this.dialogType = dialogType;
			this.dialog = dialog;
			this.btListener = btListener;
		}

		@Override
		public void onClick(View v) {
			if (checkBoxNoShow.isChecked()) {
				// Type 2 clears the BLE flag. Every other type clears the OTG flag.
				if (2 == dialogType) {
					config.showOperLockBle = false;
				} else {

					config.showOperLockOtg = false;
				}
				config.savePrefs();
			}
			dialog.dismiss();
			if (btListener != null)
				btListener.onClick(v);

		}
	}

	/**
	 * A ticked checkbox clears showBleLink. This listener takes no caller callback.
	 */
	class LinkKeyBleClickListener implements View.OnClickListener {

		private final CheckBox checkBoxNoShow;
		private final Dialog dialog;

		LinkKeyBleClickListener(CheckBox checkBoxNoShow, Dialog dialog) {
			this.checkBoxNoShow = checkBoxNoShow;
			this.dialog = dialog;

		}

		@Override
		public void onClick(View v) {
			if (checkBoxNoShow.isChecked()) {
				config.showBleLink = false;
				config.savePrefs();
			}
			dialog.dismiss();

		}
	}

	/**
	 * A ticked checkbox clears showLinkKey, then the dialog closes.
	 */
	class LinkKeyClickListener implements View.OnClickListener {

		private final CheckBox checkBoxNoShow;
		private final Dialog dialog;

		LinkKeyClickListener(CheckBox checkBoxNoShow, Dialog dialog) {
			this.checkBoxNoShow = checkBoxNoShow;
			this.dialog = dialog;

		}

		@Override
		public void onClick(View v) {
			if (checkBoxNoShow.isChecked()) {
				config.showLinkKey = false;
				config.savePrefs();
			}
			dialog.dismiss();

		}

	}

	/**
	 * Persists showLinkLock, closes the dialog, and then runs the optional caller listener.
	 */
	class LinkLockClickListener implements View.OnClickListener {

		private final CheckBox checkBoxNoShow;
		private final Dialog dialog;
		private final OnClickListener btListener;

		LinkLockClickListener(CheckBox checkBoxNoShow, Dialog dialog, OnClickListener btListener) {
			this.checkBoxNoShow = checkBoxNoShow;
			this.dialog = dialog;
			this.btListener = btListener;

		}

		@Override
		public void onClick(View v) {
			if (checkBoxNoShow.isChecked()) {
				config.showLinkLock = false;
				config.savePrefs();
			}
			dialog.dismiss();
			if (btListener != null)
				btListener.onClick(v);

		}
	}

	/**
	 * Turns the relative file name into a download address by joining it to the website base and
	 * passing the result through config.updateUrl.
	 */
	class OpenWebsiteClickListener implements View.OnClickListener {

		private final String url;

		OpenWebsiteClickListener(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			String strUrl = config.updateUrl("https://www.vendor.example/" + url);
			startDownload(0, strUrl);

		}
	}

	/**
	 * A ticked checkbox clears showModifyPwd and saves the settings.
	 */
	class PwdHintClickListener implements View.OnClickListener {

		private final CheckBox checkBoxNoShow;
		private final Dialog dialog;

		PwdHintClickListener(CheckBox checkBoxNoShow, Dialog dialog) {
			this.checkBoxNoShow = checkBoxNoShow;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			if (checkBoxNoShow.isChecked()) {
				config.showModifyPwd = false;
				config.savePrefs();
			}
			dialog.dismiss();

		}
	}

	/**
	 * These fields, like config, context and handler, are null until init assigns them.
	 */
	private KeyManager sessionManager;
	DeviceController controller;
	private DeviceState settings;

	private SingletonHolder updateState;
	private SoundPool soundPool;

	AppSettings config;

	public Context context;
	public Handler handler;
	/**
	 * The defaults 1 and 2 are replaced by the sample ids that SoundPool returns during init.
	 */
	public int soundConnect = 1;
	public int soundDisconnect = 2;

	/**
	 * Must be called once before any other instance method. It loads the two sounds and binds the
	 * shared singletons, context and handler.
	 */
	public void init(Context context, Handler handler) {
		// Allows up to 10 streams to play at once on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
		soundConnect = soundPool.load(context, R.raw.sound_connect, 1);
		soundDisconnect = soundPool.load(context, R.raw.sound_disconnect, 1);

		sessionManager = KeyManager.getInstance();
		controller = DeviceController.getInstance();

		config = AppSettings.getInstance();
		updateState = SingletonHolder.getInstance();
		// The progress state is taken from the controller, so settings and the controller share
		// that object.
		settings = controller.progressState;

		this.context = context;
		this.handler = handler;

	}

}
