/*
 * Sets up the app process at startup. It fetches the manager singletons, links them to one shared
 * main-thread Handler, registers a USB broadcast receiver, and publishes static accessors for the
 * context, a handler and the main thread id. The shared handler turns device and update messages
 * into toasts, update dialogs, an APK installer launch or a BLE disconnect. It then rebroadcasts
 * every message's what, arg1 and arg2 on one app-wide action so other components can react. Last,
 * it requests the Firebase token asynchronously and keeps the result or error in static strings.
 */
package com.quaroren.zima;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.baidu.location.h;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.quaroren.zima.data.entity.DeviceType;
import com.quaroren.zima.ble.AppManager;
import com.quaroren.zima.ble.AppSettings;
import com.quaroren.zima.ble.BleManager;
import com.quaroren.zima.ble.DeviceManager;
import com.quaroren.zima.ble.UpdateManager;
import com.quaroren.zima.device.DeviceProtocol;
import com.quaroren.zima.device2.DeviceStatus;
import com.quaroren.zima.location.LocationManager2;
import com.quaroren.zima.util.ApkUpdateInfo;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.DownloadResult;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.UpdateChecker2;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import org.xutils.x;
import third.party.sdk.SdkInitializer;

import java.io.File;

/**
 * 应用的初始化处理类
 */
public class ZimaApplication extends MultiDexApplication {

    /**
     * Built in onCreate from the application context and AppUtils.getAppId(), and switched to
     * single-shot mode there.
     */
    public LocationManager2 bleManager;
    /**
     * When true, the handler ignores message 8388608, so it shows no disconnect toast and makes no
     * disconnectBle call, but the message is still rebroadcast.
     */
    public boolean disconnecting = false;
    public boolean busy;
    private static ZimaApplication instance;
    /**
     * fcmToken keeps its initial value until the token task succeeds. tokenError is replaced only
     * on failure and is not reset on success, so a later success leaves it at "not init".
     */
    public static String fcmToken = "";
    public static String tokenError = "not init";
    /**
     * Get the Application Context
     *
     * @return The application context
     */
    public static Context getAppContext() {
        // Returns null until onCreate stores instance, which happens after initServices has run,
        // so code reached from initServices cannot rely on it.
        return ZimaApplication.instance;
    }


    /**
     * Get the Application Context
     *
     * @return The application context
     */
    public static Context getGlobalContext() {
        return ZimaApplication.appContext;
    }

    /**
     * Get the Global Handler
     *
     * @return The application Handler
     */
    public static Handler getMainHandler() {
        return ZimaApplication.mainHandler;
    }

    /**
     * Get the Global Main Thread
     *
     * @return The application main thread id
     */
    public static int getMainThreadId() {
        // Holds the kernel thread id from Process.myTid(), not Thread.getId(), so compare it only
        // with myTid() values.
        return ZimaApplication.mainThreadId;
    }


    /**
     * These three statics are assigned in onCreate after initServices, so they stay null or zero
     * during service setup.
     */
    private static Context appContext;
    private static int mainThreadId;
    private static Handler mainHandler;

    PendingIntent pendingIntent;
    DeviceManager appConfig;
    AppSettings updateState;

    AppManager bleService;
    UpdateManager deviceManager;
    BleManager usbManager;

    /**
     * Here we initialize all services
     */
    public void initServices() {
        appConfig = DeviceManager.getInstance();
        updateState = AppSettings.getInstance();

        bleService = AppManager.getInstance();
        this.deviceManager = UpdateManager.getInstance();
        DeviceStatus deviceStatus = appConfig.state;
        // The assignment inside the argument stores messageHandler on appConfig and passes the
        // same handler to deviceManager.init, so both send to the one switch below.
        deviceManager.init(this, appConfig.handler = messageHandler);

        usbManager = BleManager.getInstance();
        // If the singleton is null, its handler link and init are skipped and the rest of setup
        // still runs.
        if (usbManager != null) {
            usbManager.mainHandler = messageHandler;
            usbManager.init(getApplicationContext());
        }

        NetworkUtil.appContext = getApplicationContext();

        AppUtils.initContext(getApplicationContext());
        registerUsbReceiver();
    }

    // Register Device Attached/Detached Handler
    private void registerUsbReceiver() {
        String ACTION_USB_PERMISSION = "com.quaroren.zimaemnew.USB_PERMISSION";
        // Kept in the field for other code. It broadcasts the custom permission action that the
        // filter below also listens for.
        pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered on the Application, so the receiver lives as long as the process.
        registerReceiver(usbReceiver, filter);
    }

    // Device Attached/Detached Handler
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        }
    };

    private void sendDeviceResetBroadcast() {
        // Uses the same action as the handler's relay, with what 99 and no arg extras, so
        // listeners can tell a local reset apart from relayed messages.
        Intent intent = new Intent("com.quaroren.zimaemnew.broadcast.device");
        intent.putExtra("what", 99);
        sendBroadcast(intent);
    }

    UpdateChecker2 requestSender = new UpdateChecker2();

    void disconnectBle() {
        // The reader is closed before the reset broadcast goes out, so listeners see the reset
        // only after the link is down.
        bleService.closeReader();
        sendDeviceResetBroadcast();

        ZL.logMessage(ZimaApplication.class.getSimpleName(), "bleDisconnect");
    }

    // Check application version
    private void checkAppVersion(boolean show, boolean force) {
        DeviceProtocol currentDevice = this.appConfig.wiredDevice;

        // Splits versionCode into high and low bytes as two-digit hex, for example 531 gives
        // 531/256 = 2 and 531%256 = 19, so "02.13".
        String version = String.format("%02X.%02X", currentDevice.versionCode / 0x0100, currentDevice.versionCode % 0x0100);
        // Replaces the shared currentDeviceRequest, so only the latest request stays reachable
        // through the field.
        currentDeviceRequest = new DownloadResult();
        currentDeviceRequest.oldVersion = version;
        currentDeviceRequest.deviceName = currentDevice.deviceName;
        currentDeviceRequest.serialNumber = currentDevice.serialNumber;

        String strUrl = "https://utils.vendor.example/getver.do?modal=" + currentDevice.serialNumber;
        // Hands messageHandler to requestSender together with the request object and the URL built
        // from the serial number.
        requestSender.checkDownloadInfo(messageHandler, currentDeviceRequest, strUrl, force);

    }

    // Check device firmware version
    private void checkFirmwareUpdate(boolean show, boolean force) {
        // Runs when update checks are enabled and unusedFlag is still false, or whenever show is
        // true. Setting the flag means that, while it stays true, only calls with show true reach
        // checkVersion.
        if ((updateState.checkUpdate && !updateState.unusedFlag) || show) {
            updateState.unusedFlag = true;
            requestSender.checkVersion(messageHandler, AppUtils.getVersionCode(), updateState.getUpdateUrl(), force);
        }
    }

    // Show the device update dialog for the device on the given channel
    private void sendDeviceCommand(int channel, DeviceType deviceType) {
        // Channel 1 picks the BLE device and any other value picks the wired device. The handler
        // always passes 0.
        DeviceProtocol device = channel == 1 ? this.appConfig.bleDevice : this.appConfig.wiredDevice;

        currentDeviceRequest = new DownloadResult();
        String version = String.format("%02X.%02X", device.versionCode / 0x0100, device.versionCode % 0x0100);
        currentDeviceRequest.oldVersion = version;
        currentDeviceRequest.newVersion = deviceType.prover;
        currentDeviceRequest.deviceName = device.deviceName;
        currentDeviceRequest.serialNumber = device.serialNumber;
        currentDeviceRequest.channel = channel;
        // Each new request starts with retry at 0 and a newVersion taken from the DeviceType in
        // the message.
        currentDeviceRequest.retry = 0;
        deviceManager.showDeviceUpdateDialog(deviceType, currentDeviceRequest, device);
    }


    public DownloadResult currentDeviceRequest = null;

    /**
     * 设备消息处理
     */
    @SuppressLint("HandlerLeak")
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The switch covers only the codes below. Any other what skips it but still gets the
            // error check and the relay.
            super.handleMessage(msg);
            switch (msg.what) {
                case -1879048143:
                    sendDeviceCommand(0, (DeviceType) msg.obj);
                    break;
                case -1879048190: {
                    ApkUpdateInfo versionInfo = (ApkUpdateInfo) msg.obj;
                    // Needs an update and forced opens the new-version dialog, needs an update and
                    // not forced only shows a toast, and no update shows an error toast only when
                    // forced.
                    if (versionInfo.needUpdate) {
                        if (versionInfo.forced) { // Force update
                            deviceManager.showNewVersionDialog(versionInfo);
                        } else { // Just show hint only
                            MessageUtils.showToastText(3, getString(R.string.ui_hint_check_update_new));
                        }
                    } else if (versionInfo.forced) { // Show update hint
                        MessageUtils.showToastText(3, getString(R.string.ui_hint_check_update_err));
                    }
                }
                break;
                case -1879048187:
                    DownloadResult downloadInfo = (DownloadResult) msg.obj;
                    if (downloadInfo.needUpdate) {
                        deviceManager.showUpdateDialog(downloadInfo);
                    } else if (downloadInfo.forced) {
                        MessageUtils.showToastText(3, getString(R.string.ui_hint_check_update_err));
                    }
                    break;
                case -1879048186:
                    MessageUtils.dismissDialog((ProgressDialog) msg.obj);
                    break;
                case -1879048189:
                    MessageUtils.dismissDialog((ProgressDialog) msg.obj);
                    // arg1 0 starts installation of the downloaded APK. Any other value only
                    // dismisses the progress dialog.
                    if (msg.arg1 == 0)
                        try {
                            Intent intent = new Intent();
                            // Starting an activity from the Application context needs
                            // FLAG_ACTIVITY_NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Intent.ACTION_VIEW);
                            // The path is a plain concatenation, so getDataDir() must end with its
                            // own separator. Any failure to start the installer is caught and
                            // printed.
                            intent.setDataAndType(Uri.fromFile(new File(updateState.getDataDir() + updateState.appName)),
                                    "application/vnd.android.package-archive");
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    break;
                case -1879048188:
                    // arg1 1 gives a shown, forced check. Any other value gives a silent, unforced
                    // one.
                    if (msg.arg1 == 1) {
                        checkAppVersion(true, true);
                    } else
                        checkAppVersion(false, false);
                    break;
                case -1879048191:
                    if (msg.arg1 == 1) {
                        checkFirmwareUpdate(true, true);
                    } else
                        checkFirmwareUpdate(false, false);
                    break;
                case 32768:
                    if (msg.arg1 == 0) {
                        MessageUtils.showToastText(0, getString(R.string.ui_info_change_hardware_name_ok));
                    } else {
                        MessageUtils.showToastText(3, getString(R.string.ui_info_change_hardware_name_err));
                    }
                    break;
                case 512:
                    if (msg.arg1 == 0) {
                        MessageUtils.showToastText(0, getString(R.string.ui_info_change_mode_ok));
                    } else {
                        MessageUtils.showToastText(3, getString(R.string.ui_info_change_mode_err));
                    }
                    break;
                case 32:
                    if (msg.arg1 == 0) {
                        MessageUtils.showToastText(0, getString(R.string.ui_info_del_key_ok));
                    } else {
                        MessageUtils.showToastText(3, getString(R.string.ui_info_del_key_err));
                    }
                    break;
                case 128:
                    if (msg.arg1 == 0) {
                        MessageUtils.showToastText(0, getString(R.string.ui_info_unmap_ok));
                    } else {
                        // On failure, arg2 0 picks the first error text and any other value picks
                        // the second.
                        if (msg.arg2 == 0) {
                            MessageUtils.showToastText(3, getString(R.string.ui_info_unmap_err1));
                        } else
                            MessageUtils.showToastText(3, getString(R.string.ui_info_unmap_err2));
                    }
                    break;
                case 4096:
                    MessageUtils.showToastText(0, getString(R.string.ui_info_sync_finish));
                    break;
                case 16:
                    if (msg.arg1 == 0) {
                        MessageUtils.showToastText(0, getString(R.string.ui_info_del_lock_ok));
                    } else {
                        MessageUtils.showToastText(3, getString(R.string.ui_info_del_lock_err));
                    }
                    break;
                case 8388608:
                    // This break leaves only the switch, so the arg1 check and the relay broadcast
                    // below still run.
                    if (ZimaApplication.this.disconnecting) {
                        break;
                    }
                    MessageUtils.showToastText(2, getString(R.string.info_search_connect_break));
                    // Exceptions from disconnectBle are caught so the relay broadcast still goes
                    // out.
                    try {
                        disconnectBle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 8192:
                    int fportv = msg.arg2;
                    break;
            }

            // Device access errors
            if (msg.arg1 == -201 || msg.arg1 == -202 || msg.arg1 == -100) {
                MessageUtils.showToastText(2, getString(R.string.error_202));
            }

            // Every message is rebroadcast unchanged, including ones the switch ignored or broke
            // out of early.
            Intent intent = new Intent("com.quaroren.zimaemnew.broadcast.device");
            intent.putExtra("what", msg.what);
            intent.putExtra("arg1", msg.arg1);
            intent.putExtra("arg2", msg.arg2);
            sendBroadcast(intent);
        }

    };

    /**
     * 初始化设备,定位服务等
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // xUtils is set up before initServices and the rest of startup.
        x.Ext.init(this);
        // Initialize all device communication services
        initServices();
        AppUtils.initApp();
        // The static accessors are filled only after services and AppUtils are initialized.
        ZimaApplication.appContext = getApplicationContext();
        ZimaApplication.instance = this;
        ZimaApplication.mainThreadId = android.os.Process.myTid();
        // Created on the thread running onCreate, which is the main thread, so it posts to the
        // main looper.
        ZimaApplication.mainHandler = new Handler();

        h.q0(true);

        this.bleManager = new LocationManager2(getApplicationContext(), AppUtils.getAppId());
        this.bleManager.setSingleShot(true);

        SdkInitializer.initialize(this);
        // The token request is asynchronous, so onCreate returns before fcmToken or tokenError
        // change.
        registerFirebaseToken();
    }

    private void registerFirebaseToken() {
        //获取firebase推送Token。
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // On failure the exception message goes into tokenError and fcmToken keeps its
                // initial value.
                if (!task.isSuccessful()) {
                    Log.e("token err", "getInstanceId failed" + task.getException());
                    tokenError = task.getException().getMessage();
                    return;
                }
                ZimaApplication.fcmToken = task.getResult().getToken();
                Log.d("token ok", fcmToken);
            }
        });

    }


}
