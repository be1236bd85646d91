/*
 * Base for the app's background services. It applies the saved app language to its context,
 * listens for the app's device broadcast while started, and turns network query results into
 * toasts, login prompts and dialog-hide broadcasts. onCreate builds the receiver and the managers,
 * each onStartCommand registers the receiver at most once, and onDestroy unregisters it.
 * Subclasses plug in through onBroadcastReceived, initServiceState, handleResponse and
 * isLoginRequired, which the receiver and the query handler call on the main thread.
 */
package com.quaroren.zima.service;

import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.quaroren.zima.UserLoginActivity;
import com.quaroren.zima.ZimaApplication;
import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.ble.AppManager;
import com.quaroren.zima.ble.AppSettings;
import com.quaroren.zima.ble.BleManager;
import com.quaroren.zima.ble.ManagerHolder;
import com.quaroren.zima.ble.DeviceManager;
import com.quaroren.zima.ble.UpdateManager;
import com.quaroren.zima.device2.DeviceStatus;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.LanguageUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

public class ZimaBaseService extends Service {
    AppManager appManager;
    public ZimaApplication app;
    BleManager bleManager;

    Dialog loadingDialog;
    DeviceManager deviceManager;
    DeviceStatus connectionState;

    {
        // The returned instances are discarded; only the getInstance calls run here, and they run
        // before onCreate.
        ManagerHolder.getInstance();
        // Created but never used.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ZimaBaseService.this.sendHideDialogBroadcast();
            }
        };
    }

    /**
     * Subclasses can set this to false so registerDeviceReceiver never registers anything.
     */
    protected boolean receiverEnabled = true;
    /**
     * Keeps repeated onStartCommand calls from registering twice, and keeps onDestroy from
     * unregistering a receiver that was never registered.
     */
    private boolean receiverRegistered = false;
    private DeviceReceiver deviceReceiver;
    private IntentFilter deviceFilter;

    /**
     * Built once and reused for every registration; it matches only the device broadcast action.
     */
    private IntentFilter createDeviceFilter() {
        if (deviceFilter == null) {
            deviceFilter = new IntentFilter();
            deviceFilter.addAction("com.quaroren.zimaemnew.broadcast.device");
        }
        return deviceFilter;
    }

    @Override
    protected void attachBaseContext(Context base) {
        Context context = base;
        // Index 0 keeps the base context unchanged; any other saved index attaches the context
        // that createLocaleContext builds for the saved locale, so getString in this service reads
        // from it.
        if (0 != SharedPreferencesTools.getAppLangIndex()) {
            context = LanguageUtils.createLocaleContext(base, SharedPreferencesTools.getLocale());
        }
        super.attachBaseContext(context);
    }

    /**
     * Splits device broadcasts: a what extra of 99 goes to initServiceState, and every other
     * value, including a missing extra read as -1, goes to onBroadcastReceived.
     */
    class DeviceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.quaroren.zimaemnew.broadcast.device".equals(intent.getAction())) {
                if (intent.getIntExtra("what", -1) == 99) {
                    // While app.disconnecting is set the hide broadcast is skipped, but
                    // initServiceState still runs.
                    if (!app.disconnecting) {
                        sendHideDialogBroadcast();
                    }
                    ZimaBaseService.this.initServiceState();
                    return;
                }
                ZimaBaseService.this.onBroadcastReceived(context, intent);
            }
        }
    }

    /**
     * Sent through the application context, so any receiver registered for this action anywhere in
     * the app gets it.
     */
    void sendHideDialogBroadcast() {
        ZimaApplication.getGlobalContext().sendBroadcast(new Intent("www.quaroren.com.mainactivity_hide_dialog"));
    }

    public void onBroadcastReceived(Context context, Intent intent) {
    }

    public void initServiceState() {
    }

    /**
     * The hide broadcast goes out even when loadingDialog is null, and an exception from dismiss
     * is caught so the caller continues.
     */
    protected void hideDialog() {
        sendHideDialogBroadcast();
        Dialog dialog = this.loadingDialog;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public void sendQuery(JsonQueryInfo jsonQuery) {
        // Results are delivered to the handler field below and end up in handleServiceMessage.
        NetworkUtil.sendQuery(this.handler, jsonQuery, true);
    }

    /**
     * With the default false, an arg1 of 3 shows the no-login toast and sends the login_service
     * broadcast; a subclass returning true suppresses both.
     */
    public boolean isLoginRequired() {
        return false;
    }

    /**
     * Called only when arg1 is 0; returning true marks the message handled and skips the final
     * hide broadcast, which this default does.
     */
    public boolean handleResponse(Message msg) {
        return true;
    }

    /**
     * Created while the service is constructed on the main thread, so handleServiceMessage runs there
     * too.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ZimaBaseService.this.handleServiceMessage(msg);
        }
    };

    public void handleServiceMessage(Message msg) {
        // Every nonzero code hides the dialog before its branch runs, so codes that also reach the
        // end send the hide broadcast twice.
        if (msg.arg1 != 0) {
            sendHideDialogBroadcast();
        }
        int i = msg.arg1;
        if (i != 0) {
            if (i != 1) {
                String text;
                if (i != 2) {
                    if (i != 3) {
                        if (i != 4) {
                            // Codes 15, 16 and 18 only show the server error text, and show
                            // nothing when obj is null.
                            if (i == 15 || i == 16 || i == 18) {
                                RetInfo ret = (RetInfo) msg.obj;
                                if (ret != null) {
                                    MessageUtils.showToastText(3, ret.error);
                                }
                                return;
                            } else {
                                // Every code not matched earlier, such as 5 or 10, lands here, and
                                // obj is cast to RetInfo, so senders must pass a RetInfo or null.
                                RetInfo ret = (RetInfo) msg.obj;
                                switch (i) {
                                    // Code 6 shows the password error, with the server text
                                    // appended when present, then opens UserLoginActivity from the
                                    // application context; it breaks rather than returns, so the
                                    // final hide broadcast also runs.
                                    case 6:
                                        if (ret != null) {
                                            text = getString(R.string.toast_err_pwd) + ":" + ret.error;
                                        } else {
                                            text = getString(R.string.toast_err_pwd);
                                        }
                                        MessageUtils.showToastOnUiThread(3, text);
                                        Intent intent = new Intent(ZimaApplication.getGlobalContext(), UserLoginActivity.class);
                                        intent.setFlags(268435456);
                                        ZimaApplication.getGlobalContext().startActivity(intent);
                                        break;
                                    case 7:
                                        if (ret != null) {
                                            text = getString(R.string.toast_err_noauth) + ":" + ret.error;
                                        } else {
                                            text = getString(R.string.toast_err_noauth);
                                        }
                                        MessageUtils.showToastOnUiThread(3, text);
                                        return;
                                    case 8:
                                        if (ret != null) {
                                            text = getString(R.string.toast_err_state) + ":" + ret.error;
                                        } else {
                                            text = getString(R.string.toast_err_state);
                                        }
                                        MessageUtils.showToastOnUiThread(3, text);
                                        return;
                                    // Code 9 is silent: no toast and no final broadcast.
                                    case 9:
                                        return;
                                    // For example, code 5 with a RetInfo shows only its error
                                    // text; with a null obj it shows the generic network message.
                                    default:
                                        if (ret != null) {
                                            text = ret.error;
                                        } else {
                                            text = ZimaApplication.getGlobalContext().getString(R.string.toast_err_net);
                                        }
                                        MessageUtils.showToastOnUiThread(3, text);
                                        return;
                                }
                            }
                        } else {
                            // Code 4 is only logged, then falls through to the final hide
                            // broadcast.
                            ZL.error("ZimaBaseService", "+++++++++++++++++" + getString(R.string.toast_err_net));
                        }
                    } else if (msg.what != 26146 && !isLoginRequired()) {
                        MessageUtils.showToastOnUiThread(3, getString(R.string.caption_no_login));
                        sendBroadcast(new Intent("www.quaroren.com.login_service"));
                    }
                } else {
                    RetInfo ret = (RetInfo) msg.obj;
                    if (ret != null) {
                        // A code 2 whose detail mentions idx_oper_log returns with no toast and no
                        // database handling.
                        if (ret.detail != null && ret.detail.contains("idx_oper_log")) {
                            return;
                        }
                        text = getString(R.string.toast_err_db) + ":" + ret.error;
                    } else {
                        text = getString(R.string.toast_err_db);
                    }
                    // Any other code 2 shows the database error toast, then resets the operation
                    // state (AppUtils.resetOperationState).
                    MessageUtils.showToastOnUiThread(3, text);
                    AppUtils.resetOperationState();
                }
            } else {
                RetInfo ret = (RetInfo) msg.obj;
                // Code 1 shows the data error toast, with the server text appended when obj is
                // present.
                MessageUtils.showToastOnUiThread(3, ret != null ? getString(R.string.toast_err_data) + ":" + ret.error : getString(R.string.toast_err_data));
            }
        } else {
            boolean handled = false;
            // An exception from the hook leaves handled false, so the message counts as unhandled
            // and the final hide broadcast runs.
            try {
                handled = handleResponse(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (handled) {
                return;
            }
        }
        // Reached by an unhandled code 0 and by codes 1, 2 without idx_oper_log, 3, 4 and 6.
        sendHideDialogBroadcast();
    }

    /**
     * Called on every onStartCommand; the registered flag turns repeat starts into no-ops.
     */
    public void registerDeviceReceiver() {
        if (this.receiverEnabled && !this.receiverRegistered) {
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so it takes no
            // broadcasts from other apps.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(this.deviceReceiver, createDeviceFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(this.deviceReceiver, createDeviceFilter());
            }
            this.receiverRegistered = true;
        }
    }

    /**
     * Builds a Message and sends it to the application's messageHandler; when that handler is null
     * nothing is sent, and exceptions from sending are caught.
     */
    protected void sendServiceMessage(int what, int arg1, int arg2, Object obj) {
        ZimaApplication application = (ZimaApplication) getApplication();
        if (application.messageHandler != null) {
            try {
                Message message = new Message();
                message.what = what;
                message.arg1 = arg1;
                message.arg2 = arg2;
                message.obj = obj;
                application.messageHandler.sendMessage(message);
            } catch (Exception e) {
            }
        }
    }

    public void unregisterDeviceReceiver() {
        if (this.receiverRegistered) {
            unregisterReceiver(this.deviceReceiver);
        }
        // The flag is cleared in every case, so a later start can register again.
        this.receiverRegistered = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.bleManager = BleManager.getInstance();
        UpdateManager.getInstance();
        this.deviceManager = DeviceManager.getInstance();
        AppSettings.getInstance();
        this.appManager = AppManager.getInstance();
        // The receiver has to exist here, before onStartCommand registers it, and app has to be
        // set before it fires because DeviceReceiver reads app.disconnecting.
        this.deviceReceiver = new DeviceReceiver();
        ZimaApplication zimaApp = (ZimaApplication) getApplication();
        this.app = zimaApp;
        BluetoothManager bluetoothManager = (BluetoothManager) zimaApp.getSystemService("bluetooth");
        this.connectionState = this.deviceManager.state;
        ZL.logMessage("ZimaBaseService:onCreate", toString());
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, so the receiver does not outlive the service.
        unregisterDeviceReceiver();
        ZL.logMessage("ZimaBaseService:onDestroy", toString());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerDeviceReceiver();
        return super.onStartCommand(intent, flags, startId);
    }
}
