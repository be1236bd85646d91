/*
 * Drives app and device-firmware updates through confirmation dialogs, from a singleton that
 * `init` must fill with a context, a handler and the `AppSettings` it reads `appName`,
 * `updateServer` and `dialogWidth` from. For the app, `showNewVersionDialog` looks for an already
 * downloaded archive of the wanted version to install, and otherwise downloads one on the
 * background pool. For a device, `showDeviceUpdateDialog` leads to `showBiosUpdateDialog`, then to
 * a power check, then to `downloadUpdate`. `downloadUpdate` fetches the file on a background
 * thread and then posts its result code and progress dialog to the stored handler. Declining a
 * device update, or failing the power check, goes through `setKeyServiceEnabled` to set
 * `KeyService.deviceBusy`.
 */
package com.quaroren.zima.ble;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.quaroren.zima.ZimaApplication;
import com.quaroren.zima.data.entity.DeviceType;
import com.quaroren.zima.device.DeviceProtocol;
import com.quaroren.zima.device2.DeviceStatus;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.tools.StateCallback;
import com.quaroren.zima.util.ApkUpdateInfo;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.DownloadResult;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zimaemnew.R;

import java.io.File;

/**
 * Eager singleton, so every caller shares one set of fields and one `SoundPool`.
 */
public class UpdateManager {

    /**
     * Built when the class loads, and the constructor is private, so `getInstance` is the only way
     * to reach it.
     */
    private static UpdateManager instance = new UpdateManager();
    /**
     * Stays null until `init`; `getString2` tolerates that, but the many direct
     * `context.getString` calls do not.
     */
    public Context context;
    public Handler handler;
    private DeviceManager appConfig;
    /**
     * Null until `init`, so every method that reads `appName`, `updateServer`, `dialogWidth` or
     * `showBleLink` needs `init` to have run first.
     */
    private AppSettings deviceInfo;
    /**
     * Holds the last URL passed to `downloadAsync`.
     */
    private String downloadUrl;
    private SoundPool soundPool;

    private UpdateManager() {
    }

    /**
     * Runs when a device update is declined or refused for low power. When `updatemodal` is 2 it
     * closes the reader and sets `deviceBusy` to false; for any other value it sets it to true.
     */
    private void setKeyServiceEnabled(DeviceType value) {
        boolean flag = true;

        // `updatemodal` must be non-null here, because `intValue` is called on it.
        if (value.updatemodal.intValue() == 2) {
            AppManager.getInstance().closeReader();
            flag = false;
        }
        KeyService.deviceBusy = flag;
    }

    /**
     * Any status below 30 refuses the update. For example, 25 shows the low-power dialog and
     * returns false, while 30 returns true with no dialog.
     */
    private boolean checkPowerLevel(DeviceProtocol p) {
        if (p.getStatus() < 30) {
            String s = getString2(R.string.update_low_power_no);
            MessageUtils.showConfirmDialog(context, 2, getString2(R.string.ui_title_check_update_foundnew_device), s, null, null);
            return false;
        }
        return true;
    }

    /**
     * A result of 0 is silent; 99 gets the download-manager message; any other nonzero code gets
     * the generic download-error message. Both failure paths show a toast and report the error.
     */
    private void downloadApk(Context context, String url) {
        int err = NetworkUtil.downloadApk(context, url, "", "", deviceInfo.appName);
        if (err != 0 && err != 99) {
            MessageUtils.showToastOnUiThread(0, getString2(R.string.ui_hint_down_update_err));
            AppUtils.reportError(context, context.getString(R.string.ui_hint_down_update_err));
        }
        if (err == 99) {
            MessageUtils.showToastOnUiThread(0, context.getString(R.string.error_downmanager_error));
            AppUtils.reportError(context, context.getString(R.string.error_downmanager_error));
        }
    }

    public static UpdateManager getInstance() {
        return instance;
    }

    /**
     * Returns an empty string instead of throwing when `init` has not yet supplied a context.
     */
    private String getString2(int resId) {
        if (context == null) {
            return "";
        }
        return context.getString(resId);
    }

    /**
     * Any exception, such as a null handler before `init`, is swallowed, and the message is simply
     * dropped.
     */
    private void sendMessage(int type, int arg1, int arg2, Object obj) {
        try {
            Message msg = new Message();
            msg.what = type;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            handler.sendMessage(msg);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs the same download and error handling as `downloadApk`, but on the secondary pool, so
     * the caller's thread is not held for the download.
     */
    public void downloadAsync(int times, String url) {
        downloadUrl = url;
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            public void run() {
                int err = NetworkUtil.downloadApk(context, url, "", "", deviceInfo.appName);
                if (err != 0 && err != 99) {
                    MessageUtils.showToastOnUiThread(0, getString2(R.string.ui_hint_down_update_err));
                    AppUtils.reportError(context, context.getString(R.string.ui_hint_down_update_err));
                }
                if (err == 99) {
                    MessageUtils.showToastOnUiThread(0, context.getString(R.string.error_downmanager_error));
                    AppUtils.reportError(context, context.getString(R.string.error_downmanager_error));
                }
            }
        });
    }

    /**
     * The expected file is `appName` plus the installed version code plus `.apk`: appName "zima"
     * at version 12 gives `zima12.apk`. If it is missing, a download starts at once; if it exists,
     * a dialog offers re-download or install.
     */
    public void installApk(Context context, String url) {
        int newVerCode = AppUtils.getVersionCode();
        final File appDir = AppUtils.getDownloadDir();
        final File file = new File(appDir, deviceInfo.appName + newVerCode + ".apk");
        if (file.exists()) {
            AppUtils.showConfirmDialog(
                    context,
                    context.getString(R.string.install_app),
                    context.getString(R.string.install_app_now),
                    context.getString(R.string.install_now),
                    context.getString(R.string.re_download),
                    new StateCallback() {
                        @Override
                        public void onPrimaryState() {
                            // Both callbacks do nothing but show a toast while a download is
                            // running, so the file is neither deleted nor installed during one.
                            if (!AppUtils.isDownloading(context)) {
                                // A failed delete is only logged, and the download still goes
                                // ahead.
                                if (!file.delete()) {
                                    AppUtils.logDeleteFailed(file.getName());
                                }
                                downloadApk(context, url);
                            } else
                                MessageUtils
                                        .showToastText(
                                                0,
                                                getString2(R.string.down_this_time));
                        }

                        @Override
                        public void onSecondaryState() {
                            if (!AppUtils.isDownloading(context))
                                AppUtils.installApk(file);
                            else
                                MessageUtils
                                        .showToastText(
                                                0,
                                                getString2(R.string.down_this_time));

                        }
                    });
        } else {
            downloadApk(context, url);
        }
    }

    /**
     * Shows a toast and a progress dialog on the calling thread, then does the network work on the
     * secondary pool. The progress dialog travels to the handler in the message, so the handler is
     * the one holding it after the download.
     */
    public void downloadUpdate(final DownloadResult result) {
        MessageUtils.showToastOnUiThread(0,
                getString2(R.string.ui_hint_start_down_update));
        final ProgressDialog progressDialog = MessageUtils.showProgressDialog(
                context,
                context.getString(R.string.ui_hint_start_down_update));
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                AppSettings as = deviceInfo;
                AppSettings psb = deviceInfo;
                // Builds the query from the server base and the result fields, for example
                // updateServer + "pro.do?id=7&oldVer=1&newVer=2&modal=AB12".
                String url = as.updateServer + "pro.do?id=" + result.deviceId + "&oldVer=" + result.oldVersion
                        + "&newVer=" + result.newVersion + "&modal=" + result.serialNumber;
                int errBios = NetworkUtil.downloadFile(url, result);
                if (errBios != 0) {

                    String[] updateErr = context.getResources().getStringArray(R.array.list_ui_hint_down_update_err);
                    String errMsg = "";
                    int code = 0;
                    // A null or non-numeric `errorCode` leaves `code` at 0, which leads to the
                    // generic device message.
                    try {
                        code = Integer.parseInt(result.errorCode);
                    } catch (Exception ex) {
                    }
                    // A server-specific message is chosen only when the result is 9 and the code
                    // lies in 1..length. The array is zero-based, so code 3 with five entries
                    // gives `updateErr[2]`, while code 0 or 6 falls back to the generic text.
                    if (errBios == 9 && code <= updateErr.length && code > 0) {
                        errMsg = updateErr[code - 1];
                    } else {
                        errMsg = getString2(R.string.ui_hint_down_update_err_deivce);
                    }
                    MessageUtils.showToastOnUiThread(0, errMsg);
                }
                // Sent after success or failure alike, so the handler always receives the code in
                // `arg1` and the progress dialog in `obj`.
                sendMessage(-1879048186, errBios, 0, progressDialog);
            }
        });
    }

    /**
     * Loads the connect and disconnect sounds, fetches both settings singletons, initialises
     * `DeviceManager`, and only then stores the context and handler every other method relies on.
     */
    public void init(Context context, Handler handler) {
        // 初始化资源声音
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        soundPool.load(context, R.raw.sound_connect, 1);
        soundPool.load(context, R.raw.sound_disconnect, 1);

        // 初始化系统设置
        appConfig = DeviceManager.getInstance();
        deviceInfo = AppSettings.getInstance();
        appConfig.init();
        DeviceStatus dvs = appConfig.state;

        this.context = context;
        this.handler = handler;
    }

    /**
     * Shows the BLE link hint dialog. `hideOpt` hides the "don't show again" box, so the user
     * cannot opt out in that case.
     */
    public void showLinkKeyDialog(Context context, boolean hideOpt) {
        final Dialog dialog = new Dialog(context, R.style.TransparentDialogStyle);

        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_link_key_ble);
        // The width comes from settings and is applied once the content view is set.
        MessageUtils.setDialogWidth(window, deviceInfo.dialogWidth);

        Button button_yes = (Button) window.findViewById(R.id.button_yes);
        final CheckBox checkBox_flag = (CheckBox) window.findViewById(R.id.checkBoxNoShow);
        if (hideOpt) {
            checkBox_flag.setVisibility(View.GONE);
        }

        button_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ticked box turns off `showBleLink` and persists it before the dialog closes;
                // an unticked box only closes it.
                if (checkBox_flag.isChecked()) {
                    deviceInfo.showBleLink = false;
                    deviceInfo.savePrefs();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * On confirm, it first clears stale archives, then installs a matching one if present, and
     * downloads only when neither pass returns.
     */
    public void showNewVersionDialog(final ApkUpdateInfo updateInfo) {
        final String downloadUrl = updateInfo.fileName;
        String msg = getString2(R.string.ui_hint_check_update_foundnew) + updateInfo.versionName + "，" + getString2(R.string.ui_hint_check_update_foundnew_filesize) + updateInfo.fileSize;

        MessageUtils.showConfirmDialog(context, 1,
                getString2(R.string.ui_title_check_update_foundnew),
                msg,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //先检查文件是否存在，如果存在直接安装
                        int oldV, newV;
                        String packageName;
                        File appDir = AppUtils.getDownloadDir();
                        // `listFiles` returns null when the directory is missing. The loop below
                        // then throws, the catch absorbs it, and control falls through to the
                        // download.
                        File[] fileArray = appDir.listFiles();
                        try {
                            PackageManager pm = context.getPackageManager();
                            // Reads the version code of the installed package named by
                            // `pakage_name`, which both passes compare against.
                            PackageInfo new_info = pm.getPackageInfo(getString2(R.string.pakage_name), PackageManager.GET_CONFIGURATIONS);
                            for (File file : fileArray) {
                                // Only files whose names contain `appName` are inspected;
                                // unreadable archives yield null info and are skipped.
                                if (file.getName().contains(deviceInfo.appName)) {
                                    PackageInfo info = pm.getPackageArchiveInfo(file.getPath(),
                                            PackageManager.GET_ACTIVITIES);
                                    if (info != null) {
                                        oldV = info.versionCode;
                                        packageName = info.packageName;
                                        newV = new_info.versionCode;
                                        // An archive of this package older than the installed app
                                        // is deleted. With version 12 installed, an archive at 11
                                        // is removed and one at 12 is kept.
                                        if (packageName.equals(getString2(R.string.pakage_name))
                                                && newV > oldV) {
                                            if (!file.delete()) {
                                                AppUtils.logDeleteFailed(file.getName());
                                            }
                                        }
                                    }
                                }
                            }
                            for (File file : fileArray) {
                                if (file.getName().contains(deviceInfo.appName)) {
                                    PackageInfo info = pm.getPackageArchiveInfo(file.getPath(),
                                            PackageManager.GET_ACTIVITIES);
                                    if (info != null) {
                                        ApplicationInfo appInfo = info.applicationInfo;
                                        int vc = info.versionCode;
                                        String version = info.versionName;
                                        packageName = info.packageName;
                                        newV = new_info.versionCode;
                                        if (packageName.equals(getString2(R.string.pakage_name))
                                                && vc == updateInfo.versionCode) {
                                            Intent install = new Intent(Intent.ACTION_VIEW);
                                            // `FLAG_ACTIVITY_NEW_TASK` is needed because the
                                            // install activity may be started from a non-activity
                                            // context.
                                            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            install.setDataAndType(AppUtils.getUriForFile(ZimaApplication.getGlobalContext(), file),
                                                    "application/vnd.android.package-archive");
                                            context.startActivity(install);
                                            // Returning here skips the download below.
                                            return;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure, such as an unknown package name or a null listing, is
                            // printed and then falls through to the download.
                            e.printStackTrace();
                        }

                        // The full URL is the `update_server` string followed by the `fileName`
                        // reported in the update info.
                        downloadAsync(0, ZimaApplication.getGlobalContext().getString(R.string.update_server) + downloadUrl);
                    }
                }, null);
    }

    /**
     * When `updatemodal` is 2, the out-of-app prompt text is used instead. Confirm continues to
     * the BIOS dialog; the second button restores the key-service state.
     */
    public void showDeviceUpdateDialog(final DeviceType data, final DownloadResult result, final DeviceProtocol p) {
        String msg = getString2(R.string.ui_hint_check_update_foundnew_device);
        String msgFind = getString2(R.string.ui_title_check_update_out_apk_device);
        if (data.updatemodal.intValue() == 2) {
            msg = msgFind;
        }
        MessageUtils.showConfirmDialog(context, 1,
                getString2(R.string.ui_title_check_update_foundnew_device),
                msg,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBiosUpdateDialog(data, result, p);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setKeyServiceEnabled(data);
                    }
                });

    }

    public void showUpdateDialog(final DownloadResult result) {
        // Joins the device name, old version, new version and file size with full-width commas,
        // after a prefix chosen by `needUpdate`.
        String msg =
                (result.needUpdate ? getString2(R.string.ui_hint_check_update_foundnew_device) :
                        getString2(R.string.ui_hint_check_update_nofound_device))
                        + result.deviceName
                        + "，" + getString2(R.string.ui_hint_check_update_old_ver) + result.oldVersion
                        + "，" + getString2(R.string.ui_hint_check_update_new_ver) + result.newVersion
                        + "，" + getString2(R.string.ui_hint_check_update_foundnew_filesize) + result.fileSize;

        MessageUtils.showConfirmDialog(context, 1,
                getString2(R.string.ui_title_check_update_foundnew_device),
                msg,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming starts the download; dismissing does nothing.
                        downloadUpdate(result);
                    }
                }, null);

    }

    /**
     * Confirming checks the device's power level. A sufficient level starts the download; a low
     * one has already shown its own dialog, so only the key-service state is restored.
     */
    public void showBiosUpdateDialog(final DeviceType data, final DownloadResult result, final DeviceProtocol p) {
        String hintText = getString2(R.string.hint_update_bios_inner);
        MessageUtils.showConfirmDialog(context,
                2,
                getString2(R.string.ui_title_check_update_foundnew_device),
                hintText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkPowerLevel(p)) {
                            downloadUpdate(result);
                        } else {
                            setKeyServiceEnabled(data);
                        }
                    }
                }, null);
    }
}
