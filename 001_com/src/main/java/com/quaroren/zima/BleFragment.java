/*
 * Runs the screen where the user scans for nearby BLE keys or locks, picks one of up to eight
 * on-screen key buttons, connects to it, and then verifies and stores it. Tapping the refresh
 * button checks Bluetooth and location permission, then toggles a scan; a background watchdog ends
 * the scan after about 15 seconds. Scan results, connection events and device replies arrive
 * through onDeviceBroadcast, which binds devices to buttons, maps error codes to messages and
 * moves the connect flow forward. The connecting, searching and selectedButton fields are shared
 * by the listeners, the broadcast handler and refreshStepState, which reads them to decide whether
 * to save the key and finish the activity or to offer a retry.
 */
package com.quaroren.zima;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quaroren.zima.ble.BleManager;
import com.quaroren.zima.ctrl.BleRelativeLayout;
import com.quaroren.zima.ctrl.CheckImageButton;
import com.quaroren.zima.ctrl.KeyButtonWithText;
import com.quaroren.zima.ctrl.TopStepView;
import com.quaroren.zima.data.entity.BleDevice;
import com.quaroren.zima.data.entity.BleKey;
import com.quaroren.zima.data.entity.DeviceType;
import com.quaroren.zima.data.entity.KeyOperLog;
import com.quaroren.zima.device.KeyDevice;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.CommUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class BleFragment extends BaseFragment {
    /**
     * Limit for automatic retries after an authentication error: onDeviceBroadcast resyncs while
     * retryCount is at most this value, so two retries happen (at counts 0 and 1) before the
     * dialog is dismissed.
     */
    private static final int ERROR_REST_BLE_COUNT = 1;
    View rootView;
    Button nextButton;
    BleRelativeLayout bleLayout;
    CheckImageButton refreshButton;
    KeyButtonWithText keyButton1;
    KeyButtonWithText keyButton2;
    KeyButtonWithText keyButton3;
    KeyButtonWithText keyButton4;
    KeyButtonWithText keyButton5;
    KeyButtonWithText keyButton6;
    KeyButtonWithText keyButton7;
    KeyButtonWithText keyButton8;
    TextView infoText;
    Button linkPhoneErrorButton;
    /**
     * Holds the eight key buttons in list order; index i here matches index i in
     * bleManager.devices when devices are bound.
     */
    ArrayList<KeyButtonWithText> keyButtons = new ArrayList<KeyButtonWithText>();
    /**
     * True from the moment a key is picked until a failure or disconnect; refreshStepState
     * branches on it.
     */
    boolean connecting = false;
    /**
     * Toggled by startSearch and read by the timeout watchdog thread and timeoutHandler to know
     * whether a scan is still running.
     */
    boolean searching = false;
    BleManager bleManager;
    /**
     * Item index passed to deviceManager.queryItem after a key test; a value of zero or less skips
     * the query.
     */
    int keyIndex;
    private CommUtils commUtils;
    private LocalDatabase keyManager;
    private KeyButtonWithText selectedButton;
    private BleKey bleKey;
    /**
     * Counts authentication-error resyncs for the current connection; reset to zero whenever a key
     * is chosen.
     */
    private int retryCount;
    /**
     * Opens the link-phone guide dialog unconditionally, because it passes true and so bypasses
     * the sessionManager.showBleLink check.
     */
    View.OnClickListener linkPhoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            linkPhone(true);
        }
    };
    /**
     * Counts successful BLE sound replies; it starts at 1 and is incremented in onDeviceBroadcast.
     */
    byte soundCount = 1;
    /**
     * Created lazily by showProgress and reused for every progress message after that;
     * dismissDialog closes it.
     */
    private Dialog progressDialog;
    private KeyDevice bleCommander;
    /**
     * Next-button handler: when the selected key is pressed, it clears the saved key MAC and lock
     * flag, fills bleKey from the device and reconnects; otherwise it drops the connecting state.
     */
    View.OnClickListener nextStepListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyButtonWithText keyButton = selectedButton;

            if (keyButton.isPressed()) {
                deselectOthers(keyButton);

                connecting = true;
                // The stored MAC and lock flag are wiped here and written again only by
                // refreshStepState after a successful check, so a failed attempt leaves nothing
                // saved.
                SharedPreferencesTools.setKeyMac("");
                SharedPreferencesTools.setBleLock(false);
                retryCount = 0;

                String name = keyButton.device.getName();
                if (name == null) {
                    return;
                }
                // Strips the two advertised name prefixes; a remainder longer than 4 characters is
                // read as a 4-character part followed by hex-encoded text.
                name = name.replace("HZMl", "");
                name = name.replace("HZMk", "");
                if (name.length() > 4) {
                    String vendor = name.substring(0, 4);
                    String keyName = name.substring(4);
                    // Both branches store the raw advertised name and the MAC in bleKey; in this
                    // branch that happens only if decoding the hex bytes as GBK does not throw.
                    byte[] data = StringUtils2.hexToBytes(keyName);
                    try {
                        keyName = new String(data, "GBK") + "-" + keyButton.device.getName();
                        bleKey.setKeyName(selectedButton.device.getName());
                        bleKey.setKeyMac(selectedButton.device.device.getAddress());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        bleKey.setKeyName(selectedButton.device.getName());
                        bleKey.setKeyMac(selectedButton.device.device.getAddress());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                connectSelected(false);
            } else {
                connecting = false;
                resetNextButton();
            }

            // Choosing a key stops any scan that is still running, so the radio is free for the
            // connection.
            if (searching) {
                searching = false;
                updateSearchUi();
            }
        }
    };

    //--虚拟按键点击事件函数，调用connectSelected(false);方法联结设备
    View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        public void onClick(View v) {
            // Remembers the tapped key as selectedButton before toggling it; refreshStepState
            // later reads this field even after the key is unchecked.
            KeyButtonWithText crtKey = selectedButton = (KeyButtonWithText) v;
            boolean state = crtKey.isPressed();
            crtKey.setChecked(!state);
            if (crtKey.isPressed()) {
                // Clears the commander's aborted flag so a key chosen again after a cancelled
                // attempt can talk to the device.
                bleCommander.aborted = false;
                deselectOthers(crtKey);
                //--设备连接状态改变
                connecting = true;
                //--key管理
                bleKey = new BleKey();

                KeyService.syncMode = true;
                retryCount = 0;

                String name = crtKey.device.getName();
                if (name == null)
                    name = "BLE";
                if (name.contains("HZM")) {
                    name = name.replace("HZMl", "");
                    name = name.replace("HZMk", "");
                    if (name.length() > 4) {
                        String vendor = name.substring(0, 4);
                        String keyName = name.substring(4);
                        byte[] data = StringUtils2.hexToBytes(keyName);
                        try {
                            keyName = new String(data, "GBK") + "-" + crtKey.device.getName();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                connecting = false;
                resetNextButton();
            }

            if (searching) {
                searching = false;
                updateSearchUi();
            }
            // Runs for both checking and unchecking; if no key is pressed, connectSelected finds
            // none and returns without connecting.
            connectSelected(false);
        }
    };

    /**
     * Sets the keep-screen-on flag through infoText, which works for as long as that view is
     * attached; it is used to keep the display awake during a firmware upload.
     */
    private void setKeepScreen(boolean keep) {
        infoText.setKeepScreenOn(keep);
    }

    /**
     * With showToast false, the dialog appears only when the session flag showBleLink is set.
     */
    private void linkPhone(boolean showToast) {
        if (showToast || sessionManager.showBleLink) {
            settingsManager.showLinkKeyDialog(getActivity(), showToast);
        }
    }

    //--手机蓝牙判断，以及搜索锁线程
    View.OnClickListener bluetoothListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (bleManager.isBluetoothEnabled()) {
                ensureLocationPermission();
            } else {
                Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                getActivity().startActivityForResult(intent, 905);
            }
        }
    };

    private void showProgressById(Context context, int id) {
        String showInfo = context.getResources().getString(id);
        showProgress(context, showInfo);
    }

    /**
     * The dialog is built once with the fragment's progress style and reused; only its text
     * changes between calls.
     */
    private void showProgress(Context context, String showInfo) {
        if (progressDialog == null) {
            progressDialog = new Dialog(context, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }
        MessageUtils.showLoadingDialog(context, progressDialog, showInfo);
    }

    /**
     * Returns false when the device is busy or no upgrade type is pending, so refreshStepState
     * goes on to finish the activity. Returns true after posting the request, and the screen then
     * stays open for the reply.
     */
    private boolean startSelectedOperation() {

        if (KeyService.deviceBusy) return false;
        DeviceType type = keyManager.getUpgradeDeviceType();
        if (type == null) {
            return false;
        }
        sendCommand(-1879048143, 0, 0, type);
        return true;
    }

    // Hands a device request to the application's message handler (e.g. the firmware update dialog).
    private void sendCommand(int what, int arg1, int arg2, DeviceType type) {
        application.messageHandler.obtainMessage(what, arg1, arg2, type).sendToTarget();
    }

    /**
     * Binds only the newest scan result, taken as the last entry in bleManager.devices, to the
     * button at the same index. Example: with 3 devices, devices.get(2) goes to keyButton3. Once
     * more than eight devices are found, the count exceeds keyButtons.size() and nothing is bound.
     */
    private void connectLastDevice() {
        int connectCount = bleManager.devices.size();
        if (connectCount == 0) return;
        if (connectCount <= keyButtons.size()) {
            bindDevice(bleManager.devices.get(connectCount - 1), connectCount - 1);
        }
    }

    /**
     * Shows one of three states: searching, nothing found (which also reveals the link-phone error
     * button and may show the guide), or results ready.
     */
    private void updateStatusText() {
        if (searching) {
            infoText.setText(R.string.info_searching_key);
        } else if (bleManager.devices.size() == 0) {
            infoText.setText(R.string.info_search_nofound);
            // When holder.state is 8, the guide dialog is not shown automatically, but the error
            // button is still shown.
            if (holder.state != 8) {
                linkPhone(false);
            }
            linkPhoneErrorButton.setVisibility(View.VISIBLE);
            return;
        } else {
            infoText.setText(R.string.info_search_oper);
        }
        linkPhoneErrorButton.setVisibility(View.INVISIBLE);
    }

    private void clearHint() {
    }

    /**
     * Caller must pass an index below keyButtons.size(); connectLastDevice checks this before
     * calling.
     */
    private void bindDevice(BleDevice bleDevice, int index) {
        KeyButtonWithText keyButton = keyButtons.get(index);
        keyButton.device = bleDevice;
        keyButton.setVisibility(View.VISIBLE);
        String keyName = bleDevice.getName();
        //--判断bledevice名字是否为null，
        if (bleDevice.getName() == null) {
            keyName = "BLE";
            String mac = bleDevice.device.getAddress();
            BleKey bleKey = keyManager.getBleKey(bleDevice.device.getAddress());
            if (bleKey != null) {
                String tem = bleKey.getKeyName();
                if (tem != null) keyName = tem;
            }
        }

        // Any name still equal to "BLE" (the default, a stored name, or an advertised one) is
        // replaced by the MAC address, so unnamed devices stay distinguishable.
        if (keyName.equals("BLE")) {
            keyName = "BLE";
            try {
                keyName = bleDevice.device.getAddress();
            } catch (Exception e) {

            }
        }
        int pressId, normalId;
        // Locks and keys get different pressed and normal drawables, chosen from the device's
        // isBleLock flag.
        if (bleDevice.isBleLock()) {
            pressId = R.drawable.ble_lock_pressed;
            normalId = R.drawable.ble_lock_normal;
        } else {
            pressId = R.drawable.ble_key_pressed;
            normalId = R.drawable.ble_key_normal;
        }
        keyButton.setResources(pressId, normalId);
        keyButton.setKeyName(keyName);
    }

    private View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Syncs the refresh button, the radar animation and the BLE scan with the searching flag.
     * Starting a scan first clears every key button, and through resetKeys also drops any
     * connecting state.
     */
    private void updateSearchUi() {
        refreshButton.setChecked2(searching);
        bleLayout.setSearch(searching);
        // Set on both start and stop, so sync mode stays on while this screen drives the scan.
        KeyService.syncMode = true;
        if (searching) {
            resetKeys();
            bleManager.startScan();
        } else {
            bleManager.stopScan();
        }
        updateStatusText();
    }

    /**
     * Does nothing unless the current request's status is 0. Otherwise it keeps the screen on for
     * the upload; the update-finished and error branches in onDeviceBroadcast turn that off again.
     */
    private void startDeviceUpdate() {
        if (application.currentDeviceRequest.status != 0) return;
        setKeepScreen(true);
        showProgressById(getActivity(), R.string.ui_title_update_start_device);
        deviceManager.uploadFile(application.currentDeviceRequest);
    }

    /**
     * Places the eight keys on a circle around the refresh button, using the current view sizes;
     * it runs again in onStart and startSearch so positions follow the latest measurements.
     */
    public void layoutKeys() {
        int width = bleLayout.getWidth();

        int height = bleLayout.getHeight();
        int nb = refreshButton.getWidth();
        // Example: width 800, height 600, refresh button 100 wide gives radius (600-100)/4 + 50 =
        // 175, and outerRadius = (int)(175*0.707) = 123. The diagonal keys therefore sit at about
        // 45 degrees on the same circle, and key 1 lands at (400, 125).
        int radius = (Math.min(width, height) - nb) / 4 + (nb / 2);
        double rr = radius * 0.707;
        int outerRadius = (int) rr;

        int centerX = width / 2;
        int centerY = height / 2;


        // eight key buttons on a circle around the refresh button
        placeKey(keyButton1, centerX, centerY - radius);
        placeKey(keyButton2, centerX - outerRadius, centerY - outerRadius);
        placeKey(keyButton3, centerX + outerRadius, centerY - outerRadius);
        placeKey(keyButton4, centerX - radius, centerY);
        placeKey(keyButton5, centerX + radius, centerY);
        placeKey(keyButton6, centerX - outerRadius, centerY + outerRadius);
        placeKey(keyButton7, centerX + outerRadius, centerY + outerRadius);
        placeKey(keyButton8, centerX, centerY + radius);
    }

    /**
     * Converts a target point into top-left margins: x is shifted by half the button width so the
     * point is the key's horizontal centre, and y by the button's own height offset.
     */
    public void placeKey(KeyButtonWithText keyButton, int x, int y) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) keyButton.getLayoutParams();
        y = y - keyButton.getHeightOff();
        x = x - keyButton.getWidth() / 2;

        layoutParams.setMargins(x, y, 0, 0);
        keyButton.setLayoutParams(layoutParams);
    }

    //--判断是否已获得定位权限，已获得则开始搜索，否则使用requestPermissions申请权限
    public void ensureLocationPermission() {
        // Runtime permission checks only apply from API 23. The request code 1911 is matched in
        // onRequestPermissionsResult, which starts the search once the user grants access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//Build.VERSION_CODES.M值为23 ----> Android  6.0M版本
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1911);
                return;
            }
        }
        startSearch();
    }

    /**
     * Toggles the scan, so a second tap on the refresh button stops it. An existing GATT
     * connection is closed first so scanning does not run alongside it.
     */
    void startSearch() {
        if (bleManager.isConnectedTo(bleManager.connectedDevice)) {
            bleManager.disconnectGatt();
        }
        searching ^= true;
        layoutKeys();
        updateSearchUi();
        if (searching) {
            // Watchdog: polls every 100 ms for up to 150 rounds (about 15 seconds). If searching
            // is still true after that, it posts message 9527 so timeoutHandler stops the scan on
            // the handler's thread.
            BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
                @Override
                public void run() {
                    boolean found = false;
                    for (int i = 0; i < 150; ++i) {
                        StringUtils2.sleepQuietly(100);
                        // found becomes true as soon as the scan has been stopped some other way;
                        // in that case no timeout message is sent.
                        if (!searching) {
                            found = true;
                            break;
                        }
                    }

                    if (found) return;

                    Message msg = new Message();
                    msg.what = 9527;
                    timeoutHandler.sendMessage(msg);
                }
            });
        }
    }

    //取消其他按键的选中状态，不影响传入的按键
    public void deselectOthers(KeyButtonWithText keyButton) {
        for (KeyButtonWithText kb1 : keyButtons) {
            if (!kb1.isPressed()) continue;
            if (kb1 == keyButton) continue;
            kb1.setChecked(false);
        }
    }

    //取消选中函数，没有参数
    public void deselectAll() {
        KeyService.syncMode = false;
        dismissDialog();
        for (KeyButtonWithText kb1 : keyButtons) {
            if (!kb1.isPressed()) continue;
            kb1.setChecked(false);
            connecting = false;
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    //--连接当前选中的虚拟按键对应的设备，参数未使用，调用时传入false;
    public void connectSelected(boolean ble1) {
        // Connects only when a key is pressed and bound to a device. Scanning is stopped and any
        // previous GATT link is dropped before the new connect, and a failed connect call produces
        // an immediate toast.
        KeyButtonWithText kb = getSelectedButton();
        if (kb == null) return;
        if (kb.device != null) {
            showProgressById(getActivity(), R.string.info_search_connecting);
            bleManager.stopScan();
            bleManager.disconnectGatt();
            if (!bleManager.connect(kb.device)) {
                MessageUtils.showToastText(3, getString(R.string.info_search_connect_err));
            }
        }
    }

    //--重置下一步按钮的文字
    public void resetNextButton() {
        // In holder.state 8 the button label is left as it is.
        if (holder.state != 8) {
            nextButton.setText(R.string.footbutton_nextstep);
        }
        clearHint();
    }

    /**
     * Called after connection-state changes. With connecting true and holder.state 9 (set in
     * onCreateView), it saves the chosen key and either starts a pending device operation or
     * finishes the activity. With connecting false, it turns the next button into a retry and
     * clears the selection.
     */
    public void refreshStepState() {
        if (connecting) {
            nextButton.setBackgroundResource(R.drawable.button_proc);
            if (holder.state == 9) {
                nextButton.setVisibility(View.INVISIBLE);
                nextButton.setText(R.string.footbutton_nextstep);
                // Persists the MAC and lock flag that nextStepListener cleared, so the choice
                // survives only after a successful check.
                SharedPreferencesTools.setKeyMac(selectedButton.device.device.getAddress());
                SharedPreferencesTools.setBleLock(selectedButton.device.isBleLock());
                keyManager.saveBleKey(bleKey);
                if (bleKey != null) {
                    String keyId = bleKey.getKeyId();
                    if (!StringUtils2.isEmpty(keyId)) {
                        // A non-empty key id is turned into a 32-byte pass key, and initBKey loads
                        // it into CommUtils for later exchanges.
                        byte[] passKey = new byte[32];
                        commUtils.getBKey(keyId, passKey);
                        commUtils.initBKey(passKey);
                    }
                }
                // When an upgrade request was posted, the activity stays open and the code below
                // is skipped.
                if (startSelectedOperation()) return;
                getActivity().finish();
                // Stores the key name as device name plus "_V" plus the version in lowercase hex.
                // Example: deviceName "K1" with versionCode 26 gives "K1_V1a".
                SharedPreferencesTools.setKeyName(deviceManager.wiredDevice.deviceName + "_V" + Integer.toHexString(deviceManager.wiredDevice.versionCode));
                KeyService.syncMode = false;
            }
        } else {
            nextButton.setBackgroundResource(R.drawable.button_proc_gray);
            if (holder.state == 9) {
                nextButton.setText(R.string.retry);
                nextButton.setClickable(false);
                deselectAll();
            }
            // selectedButton keeps the last tapped key even after deselectAll, so once any key has
            // been tried, the button keeps the active background with a retry label.
            if (selectedButton != null) {
                nextButton.setBackgroundResource(R.drawable.button_proc);
                nextButton.setText(R.string.retry);
                deselectAll();
            }
        }
    }

    @Override
    public void onSyncRequested() {
        resetNextButton();
        super.onSyncRequested();
    }

    /**
     * Handles the scan-timeout message from startSearch's watchdog. It ignores the message if the
     * scan already ended, so a late timeout cannot stop a newer scan twice.
     */
    private Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 9527) {
                if (!searching) return;
                searching = false;
                updateSearchUi();
            }
        }
    };
    /**
     * While true, a disconnect event still resets the connect state but leaves the progress dialog
     * open and skips the log line.
     */
    boolean pendingDisconnect = false;

    @Override
    public void onDeviceBroadcast(Context context, Intent intent) {
        int what = intent.getIntExtra("what", -1);
        int arg1 = intent.getIntExtra("arg1", -1);
        int arg2 = intent.getIntExtra("arg2", -1);
        String str1 = intent.getStringExtra("str1");
        String str2 = intent.getStringExtra("str2");
        if (arg1 != 0) {
            dismissDialog();

            // formatError starts as the generic password-error text; the switch replaces it for
            // known codes, and case -6 keeps it unchanged.
            String keyPlay = getString(R.string.atools_un_kon);
            String formatError = getString(R.string.atools_pwd_err);
            int errorCode;
            switch (arg1) {
                case -1:
                    errorCode = R.string.atools_head_err;
                    formatError = getString(errorCode);
                    break;
                case -2:
                    errorCode = R.string.atools_pak_err;
                    formatError = getString(errorCode);
                    break;
                case -4:
                    errorCode = R.string.atools_rec_err;
                    formatError = getString(errorCode);
                    break;
                case -3:
                    errorCode = R.string.atools_data_err;
                    formatError = getString(errorCode);
                    break;
                case -6:
                    break;
                case -5:
                    // For -5 the reason is a device error code. It comes from the wired device
                    // unless the event is one of the five listed what values, in which case the
                    // BLE device's code is used.
                    int keyError = deviceManager.wiredDevice.errorCode;
                    if (what == -1879048182 || what == 8 || what == -1879048181 || what == -1879048173 || what == -1879048171) {
                        keyError = deviceManager.bleDevice.errorCode;
                    }
                    switch (keyError) {
                        case 0:
                            errorCode = R.string.atools_fail;
                            break;
                        case 1:
                            errorCode = R.string.atools_exsit;
                            break;
                        case 2:
                            errorCode = R.string.atools_max;
                            break;
                        case 3:
                            errorCode = R.string.atools_sto_err;
                            break;
                        case 4:
                            formatError = getString(R.string.atools_auth_err);
                            errorCode = 0;
                            break;
                        case 5:
                            errorCode = R.string.atools_non_existent;
                            break;
                        case 6:
                            formatError = getString(R.string.atools_pwd_error);
                            MessageUtils.showInfoDialog(3, formatError, getActivity());
                            errorCode = 0;
                            break;
                        case 7:
                            errorCode = R.string.atools_data_error;
                            break;
                        case 8:
                            errorCode = R.string.atools_type_error;
                            break;
                        case 9:
                            errorCode = R.string.atools_no_lock;
                            break;
                        case 10:
                            errorCode = R.string.atools_len_err;
                            break;
                        case 11:
                            errorCode = R.string.atools_para_err;
                            break;
                        case 12:
                            errorCode = R.string.atools_other_err;
                            break;
                        case 13:
                            errorCode = R.string.atools_no_lock_1;
                            break;
                        case 14:
                            errorCode = R.string.atools_no_map;
                            break;
                        case 15:
                            errorCode = R.string.atools_open_unlocking;
                            break;
                        default:
                            // Unknown device codes produce the generic error text followed by the
                            // number. Example: keyError 42 gives that text followed by 42.
                            formatError = getString(R.string.atools_err_code) + keyError;
                            errorCode = 0;
                            break;
                    }
                    if (errorCode != 0) formatError = getString(errorCode);
                    break;
                default:
                    formatError = getString(R.string.atools_pwd_err) + arg1;
                    break;
            }
            // Authentication failures resync the time instead of giving up. Trace: retryCount 0
            // becomes 1 and resyncs, 1 becomes 2 and resyncs, then at 2 the dialog is dismissed.
            // The check compares message text, so it applies only when formatError contains the
            // auth-error string.
            if (retryCount <= ERROR_REST_BLE_COUNT && formatError.contains(getString(R.string.atools_auth_err))) {
                retryCount++;
                KeyService.syncMode = true;
                deviceManager.syncTime();
            } else {
                dismissDialog();
            }
            // Status codes 1, 2, -2, -201, -202 and -100 produce no toast.
            if (arg1 != 1 && arg1 != 2 && arg1 != -2 && arg1 != -201 && arg1 != -202 && arg1 != -100)
                MessageUtils.showToastText(0, formatError);

            // Errors during an upload (update-finished or progress events) also release the screen
            // lock and show the update-failure dialog.
            if (what == Integer.MIN_VALUE) {
                setKeepScreen(false);
                MessageUtils.showConfirmDialog(getActivity(),3, getString(R.string.info_error_comm),getString(R.string.ui_hint_update_err_deivce),
                        null,null);
            } else if (what == 0x40000000) {
                setKeepScreen(false);
                MessageUtils.showConfirmDialog(getActivity(),3, getString(R.string.info_error_comm),getString(R.string.ui_hint_update_err_deivce),
                        null,null);
            }
            // Only the default branches add a number to the message, so this matches arg1 or
            // keyError values whose text contains these digits. Those errors release the BLE
            // manager; every other error ends the connecting state.
            if (formatError.contains("-100") || formatError.contains("-202") || formatError.contains("-201")) {
                bleManager.release();
            } else {
                connecting = false;
                refreshStepState();
            }
        } else {

            switch (what) {
                case -1879048174:   // DEVICE_CHANGE_KEY_TIME
                    ZL.logMessage("BleFragment", "DEVICE_CHANGE_KEY_TIME");
                    AppUtils.updateKeyTime(keyManager,deviceManager);
                    break;

                case -1879048175:   // DEVICE_GET_ALL_OPERLOG
                    ZL.logMessage("BleFragment", "DEVICE_GET_ALL_OPERLOG");
                    ArrayList<KeyOperLog> keyOperLogs = deviceManager.wiredDevice.logList;
                    AppUtils.saveKeyOperLogs(keyManager,keyOperLogs);
                    dismissDialog();
                    // The logs are saved before the size check, so the warning about more than 200
                    // entries is only a notice.
                    if (keyOperLogs.size() > 200)
                        MessageUtils.showToastText(0, getString(R.string.key_more_than_200));
                    dismissDialog();
                    refreshStepState();
                    break;
                case 4:   // DEVICE_TEST_KEY
                    ZL.logMessage("BleFragment", "DEVICE_TEST_KEY");
                    if (arg1 != 0) bleManager.release();
                    int result = deviceManager.wiredDevice.versionCode;
                    String keyId = deviceManager.wiredDevice.deviceName;
                    // A key that fails AppUtils.checkKey ends the session: the dialog is closed
                    // and all keys are deselected before returning.
                    boolean buildOk = AppUtils.checkKey(keyManager, deviceManager.wiredDevice);

                    if (buildOk == false) {
                        dismissDialog();
                        deselectAll();
                    }
                    if (buildOk == false) {
                        return;
                    }
                    bleKey.setKeyId(keyId);

                    ZL.logMessage("BleFragment", "" + result + "---" + keyId);
                    // Without auto refresh, or with no item index, the flow completes at once
                    // through refreshStepState. Otherwise item keyIndex is queried 100 ms later on
                    // the main handler.
                    if (!KeyService.autoRefreshEnabled || keyIndex <= 0) {
                        dismissDialog();
                        refreshStepState();

                        break;
                    }
                    ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deviceManager.queryItem(keyIndex);
                        }
                    }, 100);
                    break;
                case 33554432:   // BLE sound
                    dismissDialog();
                    if (arg1 == 0) {
                        soundCount++;
                    } else {
                        MessageUtils.showToastText(3, getString(R.string.hint_ble_sound_err));
                    }
                    break;
                case 1048576:   // DEVICE_BLE_FOUND
                    // Each found event binds only the latest device; earlier devices were bound by
                    // their own events, so key buttons fill up in discovery order.
                    connectLastDevice();
                    ZL.logMessage("BleFragment", "DEVICE_BLE_FOUND"+
                            "DEVICE_BLE_FOUND"+
                            "DEVICE_BLE_FOUND"+
                            "DEVICE_BLE_FOUND"+
                            "DEVICE_BLE_FOUND");
                    break;
                case 4194304:   // DEVICE_BLE_CONNECTED
                    ZL.logMessage("BleFragment", "DEVICE_BLE_CONNECTED"+
                            "DEVICE_BLE_CONNECTED"+
                            "DEVICE_BLE_CONNECTED"+
                            "DEVICE_BLE_CONNECTED");
                    // The BLE notify buffer must be set as the store's reader before setupReader
                    // runs, so incoming data is read from the new connection. The time sync at the
                    // end starts the exchange with the key.
                    storeManager.dataReader = bleManager.notifyBuffer;
                    holder.setConnected(true);
                    storeManager.setupReader();
                    deviceManager.wiredDevice.setLockDevice(bleManager.connectedDevice.isBleLock());
                    deviceManager.syncTime();
                    break;
                case 8388608:   // DEVICE_BLE_DISCONNECTED
                    // A disconnect always drops the connecting state, which makes refreshStepState
                    // show the retry state.
                    connecting = false;
                    refreshStepState();

                    if (pendingDisconnect) break;
                    dismissDialog();

                    ZL.logMessage("BleFragment", "DEVICE_BLE_DISCONNECTED"+
                            "DEVICE_BLE_DISCONNECTED"+
                            "DEVICE_BLE_DISCONNECTED"+
                            "DEVICE_BLE_DISCONNECTED");
                    break;
                case -1879048186:
                    // A zero status here starts the firmware upload for the current device
                    // request.
                    if (arg1 == 0) {
                        startDeviceUpdate();
                    }
                    break;

                case 0x40000000:   // update progress
                    String progress;
                    // Progress is shown in the same reused dialog. Example: arg2 45 shows the
                    // start-update title followed by " 45%".
                    if (arg1 == 0) {
                        progress = getString(R.string.ui_title_update_start_device);
                        showProgress(getActivity(), progress + " " + (arg2) + "%");
                    } else {
                        dismissDialog();
                        MessageUtils.showToastText(3, getString(R.string.info_error_comm));
                        MessageUtils.showConfirmDialog(getActivity(),3, getString(R.string.info_error_comm),getString(R.string.ui_hint_update_err_deivce), null,null);
                    }
                    break;
                // The upload is over either way, so the dialog is dismissed and the screen may
                // sleep again before the result is shown.
                case Integer.MIN_VALUE:   // update finished
                    dismissDialog();
                    setKeepScreen(false);
                    if (arg1 == 0) {
                        MessageUtils.showToastText(0, getString(R.string.ui_hint_update_ok_deivce));
                        MessageUtils.showConfirmDialog(getActivity(),0, getString(R.string.ui_hint_update_ok_deivce),getString(R.string.ui_hint_update_ok_deivce),
                                null,null);
                        break;
                    }
                    MessageUtils.showToastText(3, getString(R.string.info_error_comm));
                    MessageUtils.showConfirmDialog(getActivity(),3, getString(R.string.info_error_comm),getString(R.string.ui_hint_update_err_deivce), null,null);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        application = (ZimaApplication) getActivity().getApplication();
        rootView = inflater.inflate(R.layout.activity_ble, container, false);
        bleManager = BleManager.getInstance();
        // holder.state 9 enables the save-and-finish branch in refreshStepState; holder.state is
        // also compared with 8 in resetNextButton and updateStatusText.
        holder.state = 9;
        holder.deviceNo = 2;
        keyManager = LocalDatabase.getInstance(getActivity());

        // initViews must run before resetNextButton and layoutKeys, because both read the views it
        // looks up.
        initViews();
        resetNextButton();
        layoutKeys();
        commUtils = CommUtils.getInstance();
        bleCommander = new KeyDevice(CommUtils.getInstance());

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops a running scan so it does not go on after the fragment is gone, and leaves sync
        // mode.
        if (searching) bleManager.stopScan();
        searching = false;
        KeyService.syncMode = false;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Sends an application-wide broadcast each time the view is torn down, so other parts of
        // the app receive an event when the screen closes.
        ZimaApplication.getGlobalContext().sendBroadcast(new Intent("www.quaroren.com.home_lock_key"));
        super.onDestroyView();
    }

    /**
     * 授权结果回调
     *
     * @param requestCode  请求码
     * @param permissions  请求的权限
     * @param grantResults 授权的结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1911:
                // An empty grant array (cancelled request) is handled as a denial and shows the
                // location-permission explanation.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSearch();
                } else {
                    MessageUtils.showInfoDialog(0, getString(R.string.ble_auth_location), getActivity());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stopped flag lets the layout's animation run again after onStop paused it.
        bleLayout.stopped = false;
        bleLayout.startAnimation2();
        layoutKeys();
    }

    @Override
    public void onStop() {
        bleLayout.stopped = true;
        super.onStop();
    }

    /**
     * Clears every key binding and hides the keys. It then refreshes the step state with
     * connecting false, which can turn the next button into a retry.
     */
    public void resetKeys() {
        for (KeyButtonWithText kb : keyButtons) {
            kb.device = null;
            kb.setVisibility(View.INVISIBLE);
            kb.setChecked(false);
        }
        connecting = false;
        refreshStepState();
    }

    /**
     * Returns the first pressed key in list order, or null when none is pressed; deselectOthers
     * keeps at most one key pressed when a key is chosen.
     */
    public KeyButtonWithText getSelectedButton() {
        for (KeyButtonWithText kb : keyButtons) {
            if (kb.isPressed()) return kb;
        }
        return null;
    }

    /**
     * Safe to call before any progress was shown; progressDialog is then still null and is passed
     * to MessageUtils as is.
     */
    public void dismissDialog() {
        MessageUtils.dismissDialog(progressDialog);
    }

    public void initViews() {
        LinearLayout rootPanel = (LinearLayout) findView(R.id.layoutBleMain);
        TopStepView stepView = (TopStepView) findView(R.id.stepView);
        nextButton = (Button) findView(R.id.buttonNextStep);

        bleLayout = (BleRelativeLayout) findView(R.id.bleRelativeLayout);
        refreshButton = (CheckImageButton) findView(R.id.imageButtonFresh);
        infoText = (TextView) findView(R.id.textViewInfo);
        keyButton1 = (KeyButtonWithText) findView(R.id.buttonKey1);
        keyButton2 = (KeyButtonWithText) findView(R.id.buttonKey2);
        keyButton3 = (KeyButtonWithText) findView(R.id.buttonKey3);
        keyButton4 = (KeyButtonWithText) findView(R.id.buttonKey4);
        keyButton5 = (KeyButtonWithText) findView(R.id.buttonKey5);
        keyButton6 = (KeyButtonWithText) findView(R.id.buttonKey6);
        keyButton7 = (KeyButtonWithText) findView(R.id.buttonKey7);
        keyButton8 = (KeyButtonWithText) findView(R.id.buttonKey8);

        keyButton1.setOnClickListener(keyClickListener);
        keyButton2.setOnClickListener(keyClickListener);
        keyButton3.setOnClickListener(keyClickListener);
        keyButton4.setOnClickListener(keyClickListener);
        keyButton5.setOnClickListener(keyClickListener);
        keyButton6.setOnClickListener(keyClickListener);
        keyButton7.setOnClickListener(keyClickListener);
        keyButton8.setOnClickListener(keyClickListener);

        keyButtons.add(keyButton1);
        keyButtons.add(keyButton2);
        keyButtons.add(keyButton3);
        keyButtons.add(keyButton4);
        keyButtons.add(keyButton5);
        keyButtons.add(keyButton6);
        keyButtons.add(keyButton7);
        keyButtons.add(keyButton8);

        // All keys start hidden; bindDevice makes each one visible once a scan result is attached
        // to it.
        for (KeyButtonWithText kbwt : keyButtons) {
            //--此处隐藏的button
            kbwt.setVisibility(View.INVISIBLE);
        }

        // Gives the radar layout a reference to the refresh button; the layout is also the view
        // that setSearch drives from updateSearchUi.
        bleLayout.freshButton = refreshButton;
        refreshButton.setOnClickListener(bluetoothListener);
        nextButton.setOnClickListener(nextStepListener);
        // The next button starts hidden and not clickable; refreshStepState later sets its
        // background and label based on the connection state.
        nextButton.setClickable(false);
        nextButton.setVisibility(View.INVISIBLE);
        //--手机查看蓝牙引导界面的连接
        linkPhoneErrorButton = (Button) findView(R.id.buttonLinkPhoneError);

        linkPhoneErrorButton.setVisibility(View.INVISIBLE);
        linkPhoneErrorButton.setOnClickListener(linkPhoneListener);
        // keyIndex is reset on a background thread, so it is set to zero asynchronously rather
        // than before onCreateView returns.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                keyIndex = 0;
            }
        });
    }
}
