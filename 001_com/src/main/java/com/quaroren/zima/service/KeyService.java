/*
 * Runs as a bound Android service that drives a Bluetooth key and lock through to an open. It
 * connects to a saved or scanned device and reacts to device events delivered to
 * onBroadcastReceived. It picks an open key from a recent new key, a current work sheet, a stored
 * authorisation or a server request, optionally gates it on a fingerprint, and writes it to the
 * device. It also keeps the server in step: it logs in on a timer, downloads authorisation data,
 * and uploads operation logs, failure logs, key-sync logs, keyboard passwords, push tokens,
 * location and time zone. Several uploads are chained one record at a time: a list and an index
 * fields are shared between the sender and the handleResponse branch that marks the current record
 * done, advances the index and sends the next. Many network calls follow one pattern: send now
 * when the session is valid, otherwise broadcast a login request and retry once after one second.
 */
package com.quaroren.zima.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.quaroren.zima.KeyActivity;
import com.quaroren.zima.UserLoginActivity;
import com.quaroren.zima.ZimaApplication;
import com.quaroren.zima.biometric.BiometricHandlerCallback;
import com.quaroren.zima.ble.BleManager;
import com.quaroren.zima.ble.DeviceManager;
import com.quaroren.zima.data.entity.BleDevice;
import com.quaroren.zima.data.entity.Config;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.DeviceInfo;
import com.quaroren.zima.data.entity.DeviceType;
import com.quaroren.zima.data.entity.InitOrResetNKey;
import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.KeySynLog;
import com.quaroren.zima.data.entity.KeySynLog2;
import com.quaroren.zima.data.entity.KeyboardPwd;
import com.quaroren.zima.data.entity.KeyboardPwdState;
import com.quaroren.zima.data.entity.Location;
import com.quaroren.zima.data.entity.LockAuth;
import com.quaroren.zima.data.entity.LockNKey;
import com.quaroren.zima.data.entity.LockOper;
import com.quaroren.zima.data.entity.LogInfo;
import com.quaroren.zima.data.entity.LoginInfo;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.NewNKey;
import com.quaroren.zima.data.entity.OperFailLog;
import com.quaroren.zima.data.entity.OperFuncAuth;
import com.quaroren.zima.data.entity.Operator;
import com.quaroren.zima.data.entity.PushToken;
import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.SysName;
import com.quaroren.zima.data.entity.TimeInfo;
import com.quaroren.zima.data.entity.TimeInfo2;
import com.quaroren.zima.data.entity.Token;
import com.quaroren.zima.data.entity.UpKeyboardList;
import com.quaroren.zima.data.entity.VerInfo;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.device.DeviceProtocol;
import com.quaroren.zima.device.KeyDevice;
import com.quaroren.zima.device.LockDevice;
import com.quaroren.zima.location.LocationCallback;
import com.quaroren.zima.location.LocationInfo;
import com.quaroren.zima.location.LocationManager2;
import com.quaroren.zima.tools.AuthNotifier;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.tools.CipherTools;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.UpdateChecker;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.io.File;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends the base service and overrides its handleServiceMessage, handleResponse,
 * onBroadcastReceived and initServiceState hooks. deviceManager, bleManager, connectionState,
 * appManager, sendQuery and hideDialog come from that base and are used throughout. TargetApi(18)
 * marks the API level where Bluetooth LE first appeared.
 */
@TargetApi(18)
public class KeyService extends ZimaBaseService {
    public static String carrierMitratel = "mitratel";
    public static String carrierTelkomsel = "telkomsel";
    /**
     * Holds the plain password that login() last decrypted from the stored user; it is static and
     * public, so other classes can read it after a login attempt.
     */
    public static String loginPassword = "";
    /**
     * Built by resolveDeviceName as station name, a dash and device name, or replaced by a stored
     * system name; connectBle and internal message 1114 reset it to empty, and message 1113 tries
     * a work-sheet open only while it is non-null.
     */
    public static String deviceDisplayName = "";
    /**
     * Set by resolveDeviceName to the BLE lock object from the device manager whenever the
     * connection is up.
     */
    public static LockDevice currentDevice;
    /**
     * Shared retry counter for the lock-state re-query and the unlock_retry broadcast; each path
     * allows a few increments and then resets it to 0, and startLinking also resets it.
     */
    public static int retryCount;
    /**
     * Set to 3 while a key is being written, 1 after an open, 0 on wired close or disconnect, and
     * 2 when the still-open warning fires; device error code 6 uses it to choose among four
     * password error messages.
     */
    public static int lockState;
    /**
     * login() returns at once while this is true, so a caller can hold off overlapping login
     * requests.
     */
    public static boolean loginBusy;
    /**
     * When true, onBroadcastReceived only uploads device info or battery after a successful key
     * test (what 4, arg1 0) and ignores every other event, including errors.
     */
    public static boolean syncMode;
    public static boolean keyboardEnabled;
    /**
     * Set from the blelock_detect broadcast; when false detectBle stops scanning and bleHandler
     * ignores scan results.
     */
    public static boolean bleDetectEnabled;
    /**
     * Together with a positive config value "118" decides whether the key-test event asks the key
     * for one more item before continuing.
     */
    public static boolean autoRefreshEnabled = true;
    /**
     * When false and the connection state is not connected, findValidAuthKey returns an empty key
     * and requestOpenAuth only hides the dialog, so no open is attempted.
     */
    public static boolean offlineAuthAllowed = true;
    public static boolean timeSyncEnabled = true;
    /**
     * Keyboard passwords being written to the wired key: downloadKeyboardPwds fills it, and the
     * completion event marks each entry downloaded and sets it back to null.
     */
    public static List<KeyboardPwd> pendingKeyboardPwds;
    public static boolean wakeupEnabled = true;
    /**
     * Cleared on Bluetooth disconnect; while true, tryOpenWithType skips the upgrade device-type
     * check.
     */
    public static boolean deviceBusy;
    /**
     * True when a binder caller asked only to connect a key; the lock-test event then broadcasts
     * permission_bind instead of opening. unlock(), the "t" action and message 1113 set it back to
     * false.
     */
    public static boolean connecting;
    /**
     * Combined with the auto-open preference in isUnlockPendingFlag; most error and result paths
     * clear it so a later error takes the retry path instead of re-querying the lock.
     */
    public static boolean unlockPending;
    /**
     * Last latitude from the location callback; when latitude, longitude and altitude are all
     * exactly 0.0, connectBle requests a fix first. The three values go into every operation log
     * and into the destination check.
     */
    public static double latitude;
    public static double longitude;
    public static double altitude;
    /**
     * Counts TIME_TICK broadcasts; the time zone is uploaded whenever the count is a multiple of
     * 13 before it is incremented, so on ticks 0, 13, 26 and so on.
     */
    private static int tickCount;
    /**
     * Wall-clock time of the last version response that carried data; checkVersion sends only when
     * 600000 ms (ten minutes) have passed, and the get_new_ver action sets it to 0 to force a
     * check.
     */
    public static long lastVersionCheck;
    //开门记录
    private LogInfo lastOperLog;
    /**
     * The 60-second follow-up posted by onLockOpened; connectBle removes it from the main handler
     * before a new connection so a stale lock_failure broadcast is not sent.
     */
    private Runnable pendingOpenTask;
    /**
     * Created in onCreate; its unlocked callback starts the login timer and may auto-connect, its
     * locked callback stops the login, sheet and poll timers. onDestroy unregisters it.
     */
    private BleConnectionMonitor bleMonitor;
    /**
     * Set when a connection is started on purpose; onDeviceAddressReady starts the linking step
     * only while it is true and then clears it, so later address events do not relink.
     */
    private boolean connectRequested;
    /**
     * Failure record built by uploadFailedLog; the 26515 response stamps its upload time and saves
     * it. checkAuthAndOpen resets it to null before each open.
     */
    private OperFailLog failLog;
    private boolean openSucceeded;
    /**
     * Captured once in onCreate from the incremental-sync setting; it chooses the incremental auth
     * query over the filtered one, and stops the delayed retry after a login broadcast.
     */
    private boolean offlineMode;
    /**
     * Encrypted key that openWithAuthKey writes to the device; each open path (new key, work
     * sheet, local auth, server auth) sets it just before calling openByAuthType.
     */
    private String authKey;
    /**
     * Snapshot of operation logs with state 0, taken by syncOperLogs; operLogIndex points at the
     * record whose upload is in flight, and success responses advance it.
     */
    private List<LogInfo> pendingOperLogs;
    private int operLogIndex;
    /**
     * Queued key init or reset records from the database; nkeyIndex walks them as the 38 and 2177
     * responses arrive.
     */
    private List<InitOrResetNKey> pendingNKeys;
    /**
     * Failure logs with no upload time, collected by uploadFailLogs; failLogIndex advances on each
     * successful 26516 response.
     */
    private List<OperFailLog> pendingFailLogs;
    private int failLogIndex;
    /**
     * Index into pendingKeySynLogs; uploadKeySynPending resets it to 0 and each successful 26521
     * response advances it.
     */
    int keySynIndex;
    private List<KeySynLog2> pendingKeySynLogs;
    private LocalDatabase database;
    /**
     * True only for connections started by connectSavedDevice(true); after a successful key test
     * with auto-open on, the service then stops instead of going on to the linking step.
     */
    private boolean autoConnect;
    /**
     * Of these timers, locationTimer, heartbeatTimer and loginTimer are scheduled in this class;
     * stopAllTimers and the screen-lock callback cancel the others only if set.
     */
    private Timer pollTimer;
    private Timer sheetTimer;
    private Timer loginTimer;
    private Timer syncTimer;
    private Timer locationTimer;
    private Timer heartbeatTimer;
    // 锁id
    private String currentLockId;
    // 锁号
    private String currentLockNo;
    /**
     * Counts re-logins after a service error with ret 2; handleServiceMessage calls login while it
     * is 4 or less, so at most five attempts until message 1115 or the login_service action resets
     * it.
     */
    private int retryAttempts;
    private ActionReceiver actionReceiver;
    // 开门类型
    private int openType = 0;
    /**
     * Uid of the work sheet used for the current open; reset to "" per open, sent as reason in the
     * log, and passed with the lock_opened_next broadcast.
     */
    private String sheetUid = "";
    /**
     * Read on disconnect to pick the rescan delay: 5 s when true, 33 s when false. The connect
     * event resets it; opens and closes on the wired key set it.
     */
    private boolean lockOpened = false;
    /**
     * Set from the blelock_detect broadcast's force extra; it lets bleHandler act even when the
     * auto-detect preference is off and shows a failure toast when a scanned lock has no match.
     */
    private boolean forceRetry = false;
    /**
     * Created lazily by initLocation; onCreate always calls initLocation, so onDestroy can remove
     * the listener from it.
     */
    private LocationManager2 locationProvider = null;
    /**
     * Holds the destination-check mode read from the database; 0 turns the distance check off.
     */
    int sheetCount = 0;
    /**
     * Maximum allowed distance from the sheet's destination, read from the database on each check.
     */
    int distanceValue = 0;
    private FingerprintManagerCompat fingerprintManager = null;
    private BiometricHandlerCallback fingerprintCallback = null;
    /** Object for canceling authentication. */
    private CancellationSignal cancelSignal = null;
    /**
     * Passed to AppUtils.buildFilter when the 26626 response arrives; incremental auth queries set
     * it to Auth and requestOperLogs sets it to All.
     */
    public QueryMode queryMode = QueryMode.All;
    /**
     * Receives fingerprint results through the BiometricHandlerCallback created in
     * initFingerprint: what 100 goes on to write the key, 101 and 102 reset the operation and
     * close the dialog, with 102 carrying an error code in arg1.
     */
    private Handler fingerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String text;
            switch (msg.what) {
                case 100:
                    MessageUtils.showToastText(0, getString(R.string.bio_finger_ok));
                    openWithAuthKey();
                    break;
                case 101:
                    text = getString(R.string.bio_finger_error);
                    MessageUtils.showToastText(0, text);
                    AppUtils.resetOperationState();
                    hideDialog();
                    break;
                case 102:
                    // errorMessageFor returns an empty string for codes it does not map, so the
                    // toast can be blank.
                    text = errorMessageFor(msg.arg1);
                    MessageUtils.showToastText(0, text);
                    AppUtils.resetOperationState();
                    hideDialog();
                    break;
                default:
                    break;
            }
            // A CancellationSignal stays cancelled once cancel() is called, so it is dropped after
            // every result and startFingerprintAuth creates a fresh one next time.
            cancelSignal = null;
        }
    };
    /**
     * Errors are ignored; each fix updates the static coordinates and uploads them through
     * uploadLocation.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onError(String msg) {
        }

        @Override
        public void onLocation(LocationInfo info) {
            uploadLocation(info.getLat(), info.getLng(), info.getAlt(), info.getAddress());
        }
    };
    /**
     * Internal dispatcher: 1115 comes from LoginSyncTask and 1116 from RefreshTask, and the other
     * codes trigger log sync, auth download, linking or connecting. Each case runs on this
     * handler's looper thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler lockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1111:
                    // Same shape as sendWhenOnline: upload now with a valid session, otherwise ask
                    // for a login and try once more after 1000 ms.
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                        syncOperLogs();
                    } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
                        sendBroadcast(new Intent("www.quaroren.com.login_service"));
                        Handler mHandler = ZimaApplication.getMainHandler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                                    syncOperLogs();
                                }
                            }
                        }, 1000L);
                    }
                    break;
                // Downloads authorisation data: incremental mode builds a query from the login
                // user's last sync time, otherwise a fixed filter string is sent with code 17190.
                case 1112:
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                        if (AppUtils.isIncrementalSync(database)) {
                            LoginUser user = database.getLoginUser();
                            if (user != null) {
                                String time = AppUtils.toServerTime(user.getTime());
                                JsonQueryInfo q2 = AppUtils.buildAuthQuery(time);
                                sendQuery(q2);
                                queryMode = QueryMode.Auth;
                            }
                        } else {
                            queryFilteredAuth("00000000111110000000");
                        }
                    } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
                        sendBroadcast(new Intent("www.quaroren.com.login_service"));
                        // In offline mode the login request is sent but no delayed retry is
                        // scheduled.
                        if (offlineMode) {
                            return;
                        }
                        Handler mHandler = ZimaApplication.getMainHandler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                                    if (AppUtils.isIncrementalSync(database)) {
                                        LoginUser user = database.getLoginUser();
                                        if (user != null) {
                                            String time = AppUtils.toServerTime(user.getTime());
                                            JsonQueryInfo q2 = AppUtils.buildAuthQuery(time);
                                            sendQuery(q2);
                                        }
                                    } else {
                                        queryFilteredAuth("00000000111110000000");
                                        queryMode = QueryMode.Auth;
                                    }
                                }
                            }
                        }, 1000L);
                    }
                    break;
                case 1113:
                    // Runs off the main thread: connecting is cleared first, startLinking is
                    // posted back to the main handler, and a work-sheet open is tried in the
                    // meantime when a display name is set.
                    BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            connecting = false;
                            Handler mainHandler = ZimaApplication.getMainHandler();
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startLinking();
                                }
                            }, 0L);
                            // deviceDisplayName starts as "" and is only reset to "", so this
                            // check fails only if something assigned null to it.
                            if (deviceDisplayName != null) {
                                openByWorkSheet();
                            }
                        }
                    });
                    break;
                case 1114:
                    // Clearing the name before connecting makes 1113 and resolveDeviceName start
                    // from a blank name for the new device.
                    deviceDisplayName = "";
                    connectBle(false);
                    break;
                case 1115:
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
                        // Each login-timer tick resets the re-login budget, so a failed session
                        // gets up to five fresh attempts per tick.
                        retryAttempts = 0;
                        login();
                    }
                    break;
                case 1116:
                    AuthNotifier.dispatchAuthNotifications(database);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Index of the key init or reset record whose response is awaited; syncKeys resets it to 0.
     */
    int nkeyIndex = 0;
    /**
     * Keyboard passwords sent in the last 26630 upload, kept so the success response can mark
     * exactly those entries uploaded.
     */
    List<KeyboardPwd> uploadingPwds = null;
    @SuppressLint("HandlerLeak")
    public final Handler bleHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == -1610612736 && bleDetectEnabled && (SharedPreferencesTools.isAutoDetectLock() || forceRetry)) {
                BleDevice bleDevice = (BleDevice) message.obj;
                String deviceId = AppUtils.getLockIdFromBle(bleDevice);
                if (StringUtils2.isEmpty(deviceId)) {
                    return;
                }
                // Appends "01" to the scanned id, so a scanned id "ABC" is looked up as "ABC01";
                // the three checks match any stored lock id that contains this name.
                String name = deviceId + "01";
                // Checks run in the order sheet, authorisation, new key and stop at the first hit.
                if (hasMatchingSheet(name) || hasMatchingAuth(name) || hasMatchingNKey(name)) {
                    connectDevice(bleDevice);
                    openSucceeded = true;
                } else {
                    if (forceRetry) {
                        MessageUtils.showToastText(0, getString(R.string.hone_lock_open_fails));
                    }
                }
            }
        }
    };

    // 开锁
    private void startLockOpen(String key) {
        // Setting 3 here makes a later device error code 6 show the third password error message.
        KeyService.lockState = 3;
        ZL.logMessage("KeyService============================>>", key);
        // A null key means no key could be produced; the dialog is closed and
        // device_ble_disconnected is broadcast so listeners reset.
        if (key == null) {
            hideDialog();
            sendBroadcast(new Intent("device_ble_disconnected"));
            return;
        }
        showProgressDialog(R.string.openlocking);
        // Operator id falls back to 0 when no user is logged in; the device manager receives it
        // with the key.
        LoginUser user = database.getLoginUser();
        int operatorId = 0;
        if (user != null) {
            operatorId = user.getOperatorId();
        }
        boolean batteryReport = AppUtils.isBatteryReportEnabled(database);
        // Writes the key with a 60 * 1000 = 60000 ms timeout; the outcome comes back as a
        // broadcast event handled in onBroadcastReceived.
        deviceManager.writeData(key, 60 * 1000, operatorId, batteryReport);
    }

    /**
     * Every open path ends here, either directly or after a successful fingerprint (message 100),
     * using whatever authKey was set last.
     */
    private void openWithAuthKey() {
        startLockOpen(authKey);
    }

    // 指纹识别
    private void startFingerprintAuth() {
        // Three outcomes: no sensor or no enrolled finger gives a toast and resets the operation;
        // otherwise authentication starts and the result arrives on fingerHandler.
        int errorId;
        if (!fingerprintManager.isHardwareDetected()) {
            errorId = R.string.bio_finger_no_detected;
        } else {
            if (fingerprintManager.hasEnrolledFingerprints()) {
                // Reuses an existing signal; fingerHandler and initFingerprint leave a fresh or
                // null one, so a cancelled signal is not reused.
                if (cancelSignal == null) {
                    cancelSignal = new CancellationSignal();
                }
                showProgressDialog(R.string.bio_finger_proc);
                // Passes no crypto object and flags 0, so only the user's identity is checked and
                // no key material is unlocked by the sensor.
                fingerprintManager.authenticate(null, 0, cancelSignal, fingerprintCallback, null);
                return;
            }
            errorId = R.string.bio_finger_no_enable;
        }
        MessageUtils.showToastText(0, getString(errorId));
        AppUtils.resetOperationState();
        hideDialog();
    }

    /**
     * Single branch point for every open: when the database setting asks for a fingerprint the key
     * is written only after a successful scan, otherwise at once.
     */
    private void openByAuthType() {
        boolean isFinger = AppUtils.isFingerprintRequired(database);
        if (isFinger) {
            startFingerprintAuth();
        } else {
            openWithAuthKey();
        }
    }

    /**
     * With network and a valid session the query goes out now; with network and a user still
     * logged in, a login_service broadcast (handled by this service's receiver, which calls login)
     * precedes one retry after 1000 ms. Without network the query is dropped, not queued.
     */
    private void sendWhenOnline(final JsonQueryInfo q) {
        if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
            sendQuery(q);
        } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
            sendBroadcast(new Intent("www.quaroren.com.login_service"));
            Handler mainHandler = ZimaApplication.getMainHandler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                        sendQuery(q);
                    }
                }
            }, 1000L);
        }
    }

    /**
     * Called after a successful open result, possibly after a per-model delay. It records the open
     * state, announces it, and starts a 60 s watchdog before uploading the operation log.
     */
    private void onLockOpened() {
        hideDialog();
        MessageUtils.showToastText(0, getString(R.string.info_open_ok));

        lockState = 1;
        // The wired key is checked first; only when it is not connected is the BLE lock marked
        // opened.
        if (deviceManager.wiredDevice.connected) {
            deviceManager.wiredDevice.opened = true;
            lockOpened = true;
        } else {
            deviceManager.bleDevice.opened = true;
        }
        // With a work-sheet open and the next-sheet setting on, the sheet uid is broadcast so a
        // listener can move on to the next sheet.
        if (openType == 1 && AppUtils.isOpenNextSheetEnabled(database)) {
            Intent intent = new Intent("www.quaroren.com.lock_opened_next");
            intent.putExtra("sheelUid", sheetUid);
            ZimaApplication.getGlobalContext().sendBroadcast(intent);
        }

        updateSheetState();
        ZimaApplication.getGlobalContext().sendBroadcast(new Intent("www.quaroren.com.lock_opened"));
        Handler handler = ZimaApplication.getMainHandler();
        // After 60000 ms the dialog is closed and lock_failure is broadcast unless the wired key
        // is still connected; connectBle cancels this task.
        this.pendingOpenTask = new Runnable() {
            @Override
            public void run() {
                try {
                    hideDialog();
                    if (!deviceManager.wiredDevice.connected) {
                        ZimaApplication.getGlobalContext().sendBroadcast(new Intent("www.quaroren.com.lock_failure"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        handler.postDelayed(this.pendingOpenTask, 60000L);
        // A failed log upload only prints the stack trace so the open itself still counts as done.
        try {
            uploadOperationLog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry for both binder calls and automatic connects: makes sure a location fix exists,
     * Bluetooth is on and old state is cleared, then connects to the saved key MAC or sends the
     * user to pick a key.
     */
    private void connectBle(final boolean refresh) {
        // All three coordinates at exactly 0.0 means no fix has arrived yet, so a location request
        // is started before connecting.
        if (latitude == 0.0 && longitude == 0.0 && altitude == 0.0) {
            initLocation(0L, true);
        }
        // With Bluetooth off the system enable dialog is launched and the call ends; the user must
        // start the connect again after enabling.
        if (!bleManager.isBluetoothEnabled()) {
            Intent requestEnable = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            requestEnable.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ZimaApplication.getGlobalContext().startActivity(requestEnable);
            return;
        }
        deviceDisplayName = "";
        Handler mainHandler = ZimaApplication.getMainHandler();
        mainHandler.removeCallbacks(this.pendingOpenTask);
        bleManager.stopScan();
        BleManager manager = bleManager;
        BleDevice bleDevice = manager.connectedDevice;
        // The manager is released unless it is still connected to its current device, so a live
        // connection is kept for connectSavedDevice to reuse.
        if (bleDevice == null || !manager.isConnectedTo(bleDevice)) {
            bleManager.release();
        }
        if (!SharedPreferencesTools.getKeyMac().isEmpty()) {
            showProgressDialog(R.string.info_search_connecting);
            // Posting with 0 delay moves connectSavedDevice onto the main thread, since connectBle
            // is also called from background executor threads.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectSavedDevice(refresh);
                }
            }, 0L);
        } else {
            MessageUtils.showToastText(0, getString(R.string.findkey));
            Intent intent = new Intent(ZimaApplication.getAppContext(), KeyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ZimaApplication.getAppContext().startActivity(intent);
            hideDialog();
        }
    }

    /**
     * Announces the close, records it as operType 80, and for a wired key resets the lock state
     * and drops the BLE link before the log is written.
     */
    private void onLockClosed() {
        ZimaApplication.getGlobalContext().sendBroadcast(new Intent("www.quaroren.com.lock_closed"));
        openType = 80;
        if (deviceManager.wiredDevice.connected) {
            lockState = 0;
            // Setting lockOpened here shortens the rescan delay after the coming disconnect to 5
            // s.
            lockOpened = true;
            deviceManager.wiredDevice.opened = false;
            bleManager.release();
            this.currentLockId = deviceManager.wiredDevice.deviceName;
        }
        uploadOperationLog();
    }

    /**
     * One step of the failure-log chain: when the index has passed the end the chain moves on to
     * key-sync logs, otherwise the record at the index is sent as the body of query 26516. The
     * 26516 response advances the index and calls back here; a failed response leaves the chain
     * where it is.
     */
    private void uploadFailLogList(List<OperFailLog> list) {
        if (!AppUtils.isLogUploadEnabled(database)) {
            return;
        }
        if (list == null) {
            return;
        }
        if (this.failLogIndex >= list.size()) {
            uploadKeySynPending();
        }
        if (this.failLogIndex < list.size()) {
            OperFailLog log = list.get(this.failLogIndex);
            JsonQueryInfo q = NetworkUtil.buildQuery(26516, new HashMap<>(), "");
            // queryType 1 sends q.obj as the request body instead of the empty parameter map.
            q.queryType = 1;
            q.obj = log;
            sendQuery(q);
        }
    }

    /**
     * One step of the key-sync chain, sending one record with code 26521; when the index reaches
     * the end nothing is sent and the chain ends.
     */
    private void uploadKeySynLogs(List<KeySynLog2> list) {
        if (!AppUtils.isLogUploadEnabled(database)) {
            return;
        }
        if (list == null) {
            return;
        }
        if (this.keySynIndex < list.size()) {
            KeySynLog2 log = list.get(this.keySynIndex);
            // Copies the stored record field by field into the upload entity, so only these eight
            // fields reach the server.
            KeySynLog keySynLog = new KeySynLog();
            keySynLog.setKeyVer(log.getKeyVer());
            keySynLog.setKeyModal(log.getKeyModal());
            keySynLog.setAfterTime(log.getAfterTime());
            keySynLog.setBeforeTime(log.getBeforeTime());
            keySynLog.setKeyId(log.getKeyId());
            keySynLog.setKeyNo(log.getKeyNo());
            keySynLog.setOperatorNo(log.getOperatorNo());
            keySynLog.setCompanyNo(log.getCompanyNo());

            JsonQueryInfo q = NetworkUtil.buildQuery(26521, new HashMap<>(), "");
            q.queryType = 1;
            q.obj = keySynLog;
            sendQuery(q);
        }
    }

    /**
     * One step of the operation-log chain: when the index reaches the end it hands over to
     * uploadFailLogs, otherwise the record at the index is sent as form fields with code 593. The
     * 593 response, or a service message with arg1 9, advances the index and calls back.
     */
    private void uploadOperLogs(List<LogInfo> list) {
        if (this.operLogIndex >= list.size()) {
            uploadFailLogs();
        }
        if (this.operLogIndex < list.size()) {
            LogInfo log = list.get(this.operLogIndex);
            Map<String, String> params = new HashMap<>();
            String lockId = log.getLockId();
            String lockNo = log.getLockNo();
            String operatorNo = log.getOperatorNo();
            String operTime = StringUtils2.formatDateTime(log.getOperTime());
            String operatorId = String.valueOf(log.getOperatorId());
            String openType = String.valueOf(log.getOpenType());
            String keyId = log.getKeyId();
            // Missing fields become empty strings so every key is present in the form.
            if (lockId == null) {
                lockId = "";
            }
            if (lockNo == null) {
                lockNo = "";
            }
            if (operatorNo == null) {
                operatorNo = "";
            }
            if (operTime == null) {
                operTime = "";
            }
            if (keyId == null) {
                keyId = "";
            }
            params.put("lockId", lockId);
            params.put("lockNo", lockNo);
            params.put("operatorNo", operatorNo);
            params.put("operTime", AppUtils.toServerTime(operTime));
            params.put("workId", operatorId);
            params.put("openType", openType);
            params.put("keyId", keyId);
            params.put("lng", String.valueOf(log.getLng()));
            params.put("alt", String.valueOf(log.getAlt()));
            params.put("lat", String.valueOf(log.getLat()));
            // Battery is sent only when it is stored and above 0.
            if (log.getBattery() != null && log.getBattery() > 0) {
                params.put("battery", String.valueOf(log.getBattery()));
            }
            // operType 1 (work sheet) also carries the reason field, which holds the sheet uid.
            if (log.getOperType() == 1) {
                params.put("operType", "1");
                params.put("reason", log.getReason());
            } else {
                params.put("operType", String.valueOf(log.getOperType()));
            }
            JsonQueryInfo q = null;
            try {
                q = NetworkUtil.buildQuery(593, params, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendQuery(q);
        }
    }

    /**
     * One step of the key-record chain: type 0 records are sent as init (code 38), type 1 as reset
     * (code 2177). Any other type sends nothing, so no response arrives to advance nkeyIndex.
     */
    private void uploadNKeys(List<InitOrResetNKey> list) {
        if (this.nkeyIndex >= list.size()) {
            return;
        }
        if (this.nkeyIndex < list.size()) {
            InitOrResetNKey log = list.get(this.nkeyIndex);
            int type = log.type;
            if (type == 0) {
                sendNKeyInit(log.getLockId(), log.getRadom16());
            } else if (type == 1) {
                sendNKeyReset(log.getLockId(), log.getLockNKey(), log.getRadom16());
            }
        }
    }

    /**
     * Restarts the scan so results reach bleHandler. Without auto-detect the scan only runs when
     * forced, and then for 45000 ms, after which it stops and forceRetry is cleared.
     */
    private void detectBle(boolean force) {
        if ((!SharedPreferencesTools.isAutoDetectLock() && !force) || !bleDetectEnabled) {
            bleManager.stopScan();
            return;
        }
        BleManager manager = bleManager;
        manager.stopScan();
        manager.startScan();
        // Trace: force false or auto-detect on leaves the scan running and clears forceRetry;
        // force true with auto-detect off keeps forceRetry set until the 45 s stop.
        if (!force || SharedPreferencesTools.isAutoDetectLock()) {
            forceRetry = false;
            return;
        }
        ZimaApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bleManager.stopScan();
                forceRetry = false;
            }
        }, 45000L);
    }

    /**
     * Starts the upload chain of operation logs, then failure logs, then key-sync logs: only
     * state-0 logs are taken, and an empty list skips straight to the failure logs.
     */
    private void syncOperLogs() {
        List<LogInfo> logs = database.getPendingOperateLogs();
        pendingOperLogs = new ArrayList<LogInfo>();
        operLogIndex = 0;
        if (logs.size() != 0) {
            for (LogInfo info : logs) {
                if (info.getState() == 0) {
                    pendingOperLogs.add(info);
                }
            }
        }
        if (pendingOperLogs.size() == 0) {
            uploadFailLogs();
        } else {
            uploadOperLogs(pendingOperLogs);
        }
    }

    /**
     * AES key is the MD5 of the operator number followed by a fixed suffix, giving 16 bytes. The
     * data is the first 16 bytes of the input, zero-padded, so "1234" becomes bytes 31 32 33 34
     * and twelve zero bytes; the result is returned as hex.
     */
    private String encryptNKey(String nkey) {
        byte[] key1 = StringUtils2.md5Bytes(SharedPreferencesTools.getOperatorNo() + "NKEY_SALT_PLACEHOLDER");
        byte[] key16 = new byte[16];
        byte[] data1 = nkey.getBytes();
        System.arraycopy(data1, 0, key16, 0, Math.min(16, data1.length));
        byte[] data2 = StringUtils2.aesEncrypt(key16, key1);
        String out = StringUtils2.toHexString(data2);
        return out;
    }

    // 上传所有操作记录
    private void uploadAllOperLog() {
        // Hands the log list read from the wired key to AppUtils.saveKeyOperLogs with the
        // database; the network upload of stored logs is the syncOperLogs chain.
        AppUtils.saveKeyOperLogs(database, deviceManager.wiredDevice.logList);
    }

    // 上传所有操作记录
    private void uploadLockOperLog() {
        // Saves the logs read from the BLE lock the same way; it runs just before checkAuthAndOpen
        // when the lock's logs have been read.
        AppUtils.saveOperLogs(database, deviceManager.bleDevice.lockLogs);
    }

    /**
     * The service has no window of its own, so the text is resolved here and broadcast for the
     * main activity to show.
     */
    private void showProgressDialog(int msgId) {
        Context context = ZimaApplication.getGlobalContext();
        String msg = context.getString(msgId);
        AppUtils.sendBroadcast("www.quaroren.com.mainactivity_show_dialog", msg);
    }

    private void showErrorDialog(int msgId) {
        Context context = ZimaApplication.getGlobalContext();
        String msg = context.getString(msgId);
        AppUtils.sendBroadcast("www.quaroren.com.keyserver_show_error_dialog", msg);
    }

    /**
     * Takes ready text instead of a resource id; used for time errors and device password errors.
     */
    private void showKeyErrorDialog(String msg) {
        AppUtils.sendBroadcast("www.quaroren.com.mainactivity_key_err_dialog", msg);
    }

    /**
     * Only sends while a wired key is connected; the reading goes with code 26628 through
     * sendWhenOnline. Used when the stored app version is below 19.
     */
    private void uploadBattery(String lockId, int battery, Timestamp time) {
        if (!deviceManager.wiredDevice.connected) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("lockId", lockId);
        params.put("bat", "" + battery);
        params.put("time", AppUtils.toServerTime(time));
        JsonQueryInfo q = NetworkUtil.buildQuery(26628, params, "");
        sendWhenOnline(q);
    }

    /**
     * Both callers pass 2, the only value that sends. Details are taken from the wired key only;
     * without one nothing is sent.
     */
    private void uploadDeviceInfo(int doorStatus) {
        if (doorStatus != 2) {
            return;
        }
        DeviceInfo info = new DeviceInfo();

        if (deviceManager.wiredDevice.connected) {
            info.battery = deviceManager.wiredDevice.getStatus();
            info.deviceId = deviceManager.wiredDevice.deviceName;
            info.deviceVer = deviceManager.wiredDevice.getVersionString();
            info.doorSensor = deviceManager.wiredDevice.doorSensor;
            info.modal = deviceManager.wiredDevice.serialNumber;
            info.powerModal = deviceManager.wiredDevice.powerModal;
            info.projectNo = deviceManager.wiredDevice.payloadText;
            // connectedDevice can be null here, so a missing MAC is skipped by swallowing the
            // exception and bleMac stays unset.
            try {
                info.bleMac = bleManager.connectedDevice.device.getAddress();
            } catch (Exception e) {
            }
            info.updateTime = StringUtils2.getCurrentTimestamp();
        } else {
            return;
        }
        JsonQueryInfo q = NetworkUtil.buildQuery(26634, new HashMap<>(), "");
        q.queryType = 1;
        q.obj = info;
        sendWhenOnline(q);
    }

    private void startLocationTimer() {
        // Period is hours divided by runs per period, times 3.6E06 ms per hour: a setting of "2"
        // plus the hour unit with 4 runs gives 2 / 4 * 3600000 = 1800000 ms. A non-number throws
        // here, and a period of 0 makes Timer.schedule throw; onCreate catches both.
        double times = Double.parseDouble(SharedPreferencesTools.getSettingAuthTime());
        String period = SharedPreferencesTools.getSettingAuth()
                .replace(ZimaApplication.getGlobalContext().getResources().getString(R.string.setting_hour), "");
        double duration = Double.parseDouble(period) / times * 3.6E06;
        locationTimer = new Timer();
        // First run after 30000 ms; RefreshTask only posts message 1116, which dispatches
        // authorisation notifications.
        locationTimer.schedule(new RefreshTask(), 30000L, (long) duration);
    }

    private void startHeartbeat() {
        heartbeatTimer = new Timer();
        // Runs an empty task every 120000 ms starting at once; onDestroy cancels it, stopAllTimers
        // does not.
        heartbeatTimer.schedule(new IdleTask(), 0L, 120000L);
    }

    private void startLoginTimer() {
        // The old timer is cancelled first so only one login timer runs; a cancelled Timer cannot
        // schedule again, so a new one is always created.
        cancelLoginTimer();
        loginTimer = new Timer();
        // First tick after 2000 ms, then every loginIntervalMinutes minutes: 30 gives 60000 * 30 =
        // 1800000 ms.
        loginTimer.schedule(new LoginSyncTask(), 2000L, 60000L * AppUtils.loginIntervalMinutes);
    }

    /**
     * Runs after each login response: keyboard-password states go up first, then the operation-log
     * chain starts.
     */
    private void refreshAfterLogin() {
        if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
            uploadKeyboardList();
            syncOperLogs();
        } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
            sendBroadcast(new Intent("www.quaroren.com.login_service"));
            Handler mHandler = ZimaApplication.getMainHandler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                        uploadKeyboardList();
                        syncOperLogs();
                    }
                }
            }, 1000L);
        }
    }

    /**
     * Used for locks found by scanning; autoConnect false lets the key-test event continue to
     * linking, and connectRequested lets onDeviceAddressReady start it. Only failure to start the
     * connection is reported here.
     */
    private void connectDevice(BleDevice bleDevice) {
        autoConnect = false;
        connectRequested = true;
        showProgressDialog(R.string.info_search_connecting);
        if (!bleManager.connect(bleDevice)) {
            String msg = getString(R.string.info_search_connect_err);
            MessageUtils.showToastText(3, msg);
            hideDialog();
        }
    }

    /**
     * Leaves the heartbeat timer running; only onDestroy cancels it.
     */
    private void stopAllTimers() {
        cancelLocationTimer();
        cancelSyncTimer();
        cancelPollTimer();
        cancelSheetTimer();
        cancelLoginTimer();
    }

    /**
     * Returns true when the check is off or the phone is within the configured distance of the
     * sheet's destination. A sheet without both destination coordinates is refused when the check
     * is on.
     */
    private boolean checkDestination(WorkSheel sheel) {
        sheetCount = AppUtils.getDestCheckMode(database);
        if (sheetCount == 0) {
            return true;
        }
        if (sheel.getDestB() != null && sheel.getDestL() != null) {
            distanceValue = AppUtils.getDestDistance(database);
            // Arguments go as sheet longitude (DestL), sheet latitude (DestB), then current
            // longitude and latitude.
            Double d = StringUtils2.haversineDistance(sheel.getDestL(), sheel.getDestB(), longitude, latitude);
            // Refuses when the limit is below the measured distance: limit 500 and distance 620.3
            // refuse, and a new fix is requested so the next try uses fresher coordinates.
            if (distanceValue < d) {
                locationProvider.requestLocation(0);
                return false;
            }
            return true;
        }
        return false;
    }

    private void cancelLocationTimer() {
        if (locationTimer != null) {
            locationTimer.purge();
            locationTimer.cancel();
            locationTimer = null;
        }
    }

    /**
     * Reuses a live connection by syncing time, which restarts the device exchange; otherwise
     * builds a device from the saved MAC. The connect result arrives later as a broadcast event.
     */
    private void connectSavedDevice(boolean refresh) {
        autoConnect = refresh;
        connectRequested = true;
        if (!SharedPreferencesTools.getKeyMac().isEmpty()) {
            showProgressDialog(R.string.info_search_connecting);
            BleManager manager = bleManager;
            BleDevice connected = manager.connectedDevice;
            if (connected != null && manager.isConnectedTo(connected)) {
                ZL.logMessage("KeyService", bleManager.connectedDevice.device.getAddress());
                deviceManager.syncTime();
            } else {
                BleDevice bleDevice = new BleDevice();
                // getRemoteDevice throws IllegalArgumentException when the saved string is not a
                // valid Bluetooth address.
                bleDevice.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SharedPreferencesTools.getKeyMac());
                if (!bleManager.connect(bleDevice)) {
                    String msg = getString(R.string.info_search_connect_err);
                    MessageUtils.showToastText(3, msg);
                    hideDialog();
                }
            }
        }
    }

    private void cancelHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.purge();
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    /**
     * Finds an authorisation for the connected lock and this operator that is active (state 1), of
     * type 1 or 10 and current, and returns the lock's stored key encrypted. Returns "" when
     * offline use is off and nothing is connected, or when nothing matches.
     */
    private String findValidAuthKey() {
        if (!connectionState.isConnected()) {
            if (!offlineAuthAllowed) {
                return "";
            }
        }
        List<LockAuth> allAuths = database.getLockAuths();
        for (LockAuth auth : allAuths) {
            // Lock ids must be equal here, unlike the substring match the scan handler uses.
            if (StringUtils2.isStringEqual(deviceManager.bleDevice.deviceName, auth.lockId) && StringUtils2.isStringEqual(auth.operId, SharedPreferencesTools.getOperatorNo())) {
                if (auth.state == 1) {
                    if (auth.authType == 1 || auth.authType == 10) {
                        long currentTs = StringUtils2.getAdjustedTimeMillis();
                        Timestamp startTime = StringUtils2.parseTimestamp(auth.authValue1);
                        Timestamp endTime = StringUtils2.parseTimestamp(auth.authValue2);
                        // A missing start time counts as 0, so the window is open from the start;
                        // a missing end time also counts as 0, so that authorisation never
                        // matches.
                        long startMs = 0;
                        long endMs = 0;
                        if (startTime != null) {
                            startMs = startTime.getTime();
                        }
                        if (endTime != null) {
                            endMs = endTime.getTime();
                        }
                        // Bounds are inclusive: start 08:00, end 18:00 and now 12:00 passes, and
                        // now exactly 18:00 still passes.
                        if (currentTs >= startMs && currentTs <= endMs) {
                            List<LockNKey> lockNKeys = database.getAuthLockNKeys();
                            for (LockNKey nKey : lockNKeys) {
                                if (StringUtils2.isStringEqual(nKey.lockId, auth.lockId)) {
                                    // A failed validity check shows a toast and moves on to the
                                    // next stored key, so several toasts can appear for one open.
                                    if (!AppUtils.isAuthValid(auth, database.getLoginUser())) {
                                        MessageUtils.showToastText(0, getString(R.string.auth_err_no_data));
                                        continue;
                                    }
                                    currentLockNo = auth.lockNo;
                                    currentLockId = deviceManager.bleDevice.deviceName;
                                    return CipherTools.encrypt(nKey.lockNKey);
                                }
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    private void cancelSheetTimer() {
        if (sheetTimer != null) {
            sheetTimer.purge();
            sheetTimer.cancel();
            sheetTimer = null;
        }
    }

    /**
     * Resets the retry counter, shows the linking dialog and asks the device manager for the lock
     * state; the no-lock retry path calls getBleState again.
     */
    private void startLinking() {
        KeyService.retryCount = 0;
        showProgressDialog(R.string.instruc_title_linking);
        deviceManager.getBleState();
    }

    private void cancelLoginTimer() {
        if (loginTimer != null) {
            // Leaves the field set after cancel; startLoginTimer always replaces it, so the stale
            // object is not reused.
            loginTimer.cancel();
        }
    }

    /**
     * Once the wired key reports a name, it is saved as the key id used in logs. Linking starts
     * 500 ms later only for a connection requested here, and the flag is cleared either way.
     */
    private void onDeviceAddressReady() {
        DeviceManager manager = deviceManager;
        if (manager != null) {
            DeviceProtocol key = manager.wiredDevice;
            if (key != null && !key.deviceName.isEmpty()) {
                SharedPreferencesTools.setKeyId(deviceManager.wiredDevice.deviceName);
                if (connectRequested) {
                    Handler mainHandler = ZimaApplication.getMainHandler();
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startLinking();
                        }
                    }, 500L);
                }
                connectRequested = false;
            }
        }
    }

    private void cancelSyncTimer() {
        if (syncTimer != null) {
            syncTimer.purge();
            syncTimer.cancel();
            syncTimer = null;
        }
    }

    /**
     * Saves the log as state 0 before uploading, so a failed upload leaves it pending for
     * syncOperLogs; the 21 response marks lastOperLog uploaded.
     */
    private void uploadOperationLog() {
        Map<String, String> params = new HashMap<>();
        String lockId = null;
        String lockNo = null;
        String operatorNo = null;
        String operTime = null;
        String reason = null;

        // A failure while gathering values only prints the trace; the log is still written with
        // whatever fields were set.
        try {
            lockId = this.currentLockId;
            lockNo = this.currentLockNo;
            operatorNo = SharedPreferencesTools.getOperatorNo();
            // Time comes from the adjusted clock, not the raw system clock, and is formatted once,
            // then converted both to a Timestamp for the log and to server format.
            operTime = StringUtils2.formatDateTime(new Date(StringUtils2.getAdjustedTimeMillis()));
            if (this.openType == 1) {
                reason = sheetUid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogInfo log = new LogInfo();
        this.lastOperLog = log;
        log.setAlt(altitude);
        log.setLng(longitude);
        log.setLat(latitude);
        log.setLockId(this.currentLockId);
        log.setLockNo(this.currentLockNo);
        log.setOperatorNo(operatorNo);
        log.setOperTime(AppUtils.toTimestamp(operTime));
        log.setOperType((short) this.openType);
        log.setReason(reason);
        log.setState((short) 0);
        log.setKeyId(SharedPreferencesTools.getKeyId());
        // Battery is recorded only for opens (not closes, openType 80), with a wired key connected
        // and battery reports enabled.
        if (this.openType != 80 && deviceManager.wiredDevice.connected && AppUtils.isBatteryReportEnabled(database)) {
            log.setBattery(deviceManager.wiredDevice.getStatus());
        }
        LoginUser user = database.getLoginUser();
        if (user != null) {
            log.setOperatorId(user.getOperatorId());
        }
        this.database.saveOperateLog(log);
        // 上传完整日志
        params.put("lockId", lockId);
        params.put("lockNo", lockNo);
        params.put("operatorNo", operatorNo);
        params.put("operTime", AppUtils.toServerTime(operTime));
        params.put("workId", String.valueOf(log.getOperatorId()));
        params.put("openType", String.valueOf(log.getOpenType()));
        params.put("keyId", log.getKeyId());
        params.put("lng", String.valueOf(log.getLng()));
        params.put("alt", String.valueOf(log.getAlt()));
        params.put("lat", String.valueOf(log.getLat()));
        if (log.getBattery() != null && log.getBattery() > 0) {
            params.put("battery", String.valueOf(log.getBattery()));
        }
        if (this.openType == 1) {
            params.put("operType", "1");
            params.put("reason", reason);
        } else {
            params.put("operType", String.valueOf(log.getOperType()));
        }

        final JsonQueryInfo q = NetworkUtil.buildQuery(21, params, "");
        // Inline form of the sendWhenOnline pattern: send now or after a login broadcast plus 1000
        // ms.
        if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
            this.sendQuery(q);
        } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
            sendBroadcast(new Intent("www.quaroren.com.login_service"));
            Handler mainHandler = ZimaApplication.getMainHandler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                        sendQuery(q);
                    }
                }
            }, 1000L);
        }
    }

    private void cancelPollTimer() {
        if (pollTimer != null) {
            pollTimer.purge();
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Last open path: a stored authorisation opens with openType 0; a logged-out user is sent to
     * the login screen; otherwise the server is asked for a key, or a network toast is shown.
     */
    private void openByLocalAuth() {
        String authKey;
        // An exception while searching counts as no key.
        try {
            authKey = findValidAuthKey();
        } catch (Exception e) {
            e.printStackTrace();
            authKey = null;
        }
        if (!StringUtils2.isEmpty(authKey)) {
            this.openType = 0;
            this.authKey = authKey;
            openByAuthType();
        } else if (AppUtils.isLoggedOut(database)) {
            String msg = getString(R.string.em_local_auth_fail) + getString(R.string.info_login_first);
            MessageUtils.showToastText(3, msg);
            hideDialog();
            Intent intent = new Intent(ZimaApplication.getGlobalContext(), UserLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            showProgressDialog(R.string.em_local_auth_fail);
            if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                requestOpenAuth();
            } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
                sendBroadcast(new Intent("www.quaroren.com.login_service"));
                Handler mainHandler = ZimaApplication.getMainHandler();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                            requestOpenAuth();
                        }
                    }
                }, 1000L);
            } else {
                hideDialog();
                MessageUtils.showToastText(0, getString(R.string.check_network));
            }
        }
    }

    // 向钥匙下发键盘密码
    private boolean downloadKeyboardPwds() {
        // Only for a connected wired key with a non-zero timeoutMs. It returns true when passwords
        // were sent, so the caller waits for the completion event instead of opening now.
        if (deviceManager.wiredDevice.connected) {
            DeviceProtocol device = deviceManager.wiredDevice;
            if (device.timeoutMs != 0) {
                KeyService.pendingKeyboardPwds = database.getPendingKeyboardPwds(device.deviceName);
                ArrayList<String> allKeys = new ArrayList<>();
                List<KeyboardPwd> pwds = KeyService.pendingKeyboardPwds;
                if (pwds != null && pwds.size() > 0) {
                    for (KeyboardPwd pwd : KeyService.pendingKeyboardPwds) {
                        allKeys.add(pwd.pwd);
                    }
                    // Passes every pending password to removeKeys with false; completion comes
                    // back as event -1879048162.
                    deviceManager.removeKeys(allKeys, false);
                    showProgressDialog(R.string.instruc_title_down_kbpwd);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A stored new key is used for 30 minutes: saved 10:00 and now 10:20 opens with openType 31;
     * now 10:31, or a time in the future, deletes the key and falls through.
     */
    private boolean openByNewNKey() {
        NewNKey key = database.getNewNKey(deviceManager.bleDevice.deviceName);
        if (key != null && !StringUtils2.isEmpty(key.getNewNKey())) {
            String authKey = CipherTools.encrypt(key.getNewNKey());
            Timestamp authTime = key.getTime();
            // 新密钥有效期 30 分钟
            if (authTime != null && authTime.getTime() + 1800000L >= StringUtils2.getAdjustedTimeMillis() && authTime.getTime() <= StringUtils2.getAdjustedTimeMillis()) {
                if (authKey != null && !authKey.isEmpty()) {
                    openType = 31;
                    this.authKey = authKey;
                    openByAuthType();
                    return true;
                }
                // Inside the window but with an empty encrypted key, the record is kept and the
                // next path is tried.
                return false;
            }
            database.deleteNewNKey(deviceManager.bleDevice.deviceName);
        }
        return false;
    }

    /**
     * Sends the filter string with code 16675; the response saves the data and then starts the log
     * sync.
     */
    private void queryKeyboardPwds(String mode) {
        Map<String, String> params = new HashMap<>();
        params.put("filter", mode);
        JsonQueryInfo q = NetworkUtil.buildQuery(16675, params, "");
        sendQuery(q);
    }

    /**
     * Returns true when the work sheet decided the outcome (opened or refused with a message) and
     * false to let the caller try the local authorisation.
     */
    private boolean openByWorkSheet() {
        showProgressDialog(R.string.getlockdata);
        WorkSheel sheel = findCurrentSheet();
        if (sheel == null) {
            return false;
        }
        sheetUid = sheel.getUid();
        // Work type 99 with the keyboard-password restriction returns false after the toast, so
        // the caller goes on to the local authorisation.
        if (sheel.getWorkType().intValue() == 99 && AppUtils.isKbPwdSheetRestricted(database)) {
            MessageUtils.showToastText(0, getString(R.string.sheel_err_openby_kbpwd));
            return false;
        }
        LockNKey lockKey = database.getShellLockNKey(deviceManager.bleDevice.deviceName);
        if (lockKey == null || StringUtils2.isEmpty(lockKey.getLockNKey())) {
            return false;
        }
        // A failed destination or validity check returns true, so no other path is tried for this
        // lock.
        if (!checkDestination(sheel)) {
            hideDialog();
            MessageUtils.showToastText(0, getString(R.string.dest_err_no_arrive));
            return true;
        }
        if (!AppUtils.isSheetValid(sheel, database.getLoginUser())) {
            hideDialog();
            MessageUtils.showToastText(0, getString(R.string.sheel_err_no_data));
            return true;
        }
        currentLockNo = sheel.getDeviceNo();
        currentLockId = deviceManager.bleDevice.deviceName;
        this.openType = 1;
        this.authKey = CipherTools.encrypt(lockKey.lockNKey);
        openByAuthType();
        return true;
    }

    /**
     * Sends when log upload is enabled or the user is logged out, and only with a stored user
     * name; the 26517 response stores the server and local time pair.
     */
    private void uploadTimeZone() {
        if (!AppUtils.isLogUploadEnabled(database) && !AppUtils.isLoggedOut(database)) {
            return;
        }
        if (StringUtils2.isEmpty(SharedPreferencesTools.getUserName())) {
            return;
        }
        TimeInfo time = AppUtils.getTimeInfo();
        if (time != null) {
            Map<String, String> params = new HashMap<>();
            params.put("timeString", time.getTime());
            params.put("timeZone", "" + time.getTimeZone());
            params.put("dst", "" + time.getDst());
            JsonQueryInfo q = NetworkUtil.buildQuery(26517, params, "");
            sendQuery(q);
        }
    }

    /**
     * Refuses on a bad or expired time setting and drops the BLE link. Otherwise it resets
     * per-open state and tries the new key, then the work sheet, then the local or server
     * authorisation; returns true only when one of the first two handled it.
     */
    private boolean checkAuthAndOpen() {
        if (!AppUtils.isTimeValid(database)) {
            MessageUtils.showToastText(0, getString(R.string.time_error_open_cancel));
            showKeyErrorDialog(getString(R.string.time_error_open_cancel));
            hideDialog();
            AppUtils.resetOperationState();
            bleManager.release();
            return false;
        }
        if (AppUtils.isTimeExpired(database)) {
            MessageUtils.showToastText(0, getString(R.string.timeout_error_open_cancel));
            showKeyErrorDialog(getString(R.string.timeout_error_open_cancel));
            hideDialog();
            AppUtils.resetOperationState();
            bleManager.release();
            return false;
        }
        // Lock number comes from the device table, or "" when the lock is unknown; work-sheet and
        // authorisation paths may overwrite it.
        this.currentLockId = deviceManager.bleDevice.deviceName;
        Device device = database.getDeviceById(this.currentLockId);
        this.sheetUid = "";
        this.failLog = null;
        this.lastOperLog = null;
        if (device != null) {
            this.currentLockNo = device.getDeviceNo();
        } else {
            this.currentLockNo = "";
        }
        if (openByNewNKey()) {
            return true;
        }
        if (openByWorkSheet()) {
            return true;
        }
        showProgressDialog(R.string.try_auth);
        openByLocalAuth();
        return false;
    }

    private void checkVersion() {
        // Ten-minute throttle: with the last check at 09:00, a call at 09:05 sends nothing. Only a
        // response carrying data moves the timestamp, so an empty reply lets every call send
        // again.
        if (System.currentTimeMillis() - lastVersionCheck >= 600000L) {
            Map<String, String> params = new HashMap<>();
            params.put("type", "1");
            params.put("ver", String.valueOf(AppUtils.getVersionCode()));
            JsonQueryInfo q = NetworkUtil.buildQuery(26518, params, "");
            sendQuery(q);
        }
    }

    /**
     * Coordinates are stored even when nothing is sent; the upload needs a login user and network,
     * and carries a Location body with code 26146.
     */
    private void uploadLocation(double lat, double lng, double alt, String address) {
        latitude = lat;
        longitude = lng;
        altitude = alt;

        HashMap<String, String> params = new HashMap<>();
        try {
            StringUtils2.formatDateTime(new Date(StringUtils2.getAdjustedTimeMillis()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        LoginUser user = database.getLoginUser();
        if (user != null && AppUtils.isNetworkAvailable()) {
            JsonQueryInfo q = NetworkUtil.buildQuery(26146, params, "");
            Location loc = new Location();
            loc.setOperatorNo(user.getOperatorNo());
            loc.setLat(lat);
            loc.setLng(lng);
            loc.setAlt(alt);
            loc.setAddress(address);
            q.queryType = 1;
            q.obj = loc;
            sendQuery(q);
        }
    }

    /**
     * Code 17190 with a filter string; the response saves the data, closes the dialog and starts
     * the log sync.
     */
    private void queryFilteredAuth(String mode) {
        Map<String, String> params = new HashMap<>();
        params.put("filter", mode);
        JsonQueryInfo q = NetworkUtil.buildQuery(17190, params, "");
        sendQuery(q);
    }

    /**
     * Rebuilds the failure record from the last operation log when one exists; otherwise the
     * previous failLog, if any, is sent again with code 26515.
     */
    private void uploadFailedLog() {
        if (!AppUtils.isLogUploadEnabled(database)) {
            return;
        }
        if (lastOperLog != null) {
            this.failLog = AppUtils.buildFailLog(database, lastOperLog, null);
        }
        if (failLog != null) {
            JsonQueryInfo q = NetworkUtil.buildQuery(26515, new HashMap<>(), "");
            q.queryType = 1;
            q.obj = failLog;
            sendQuery(q);
        }
    }

    /**
     * Returns the first authorised sheet from the database for the connected lock's device number
     * that is current and in state 0. The time bounds are strict; an unknown lock or a database
     * error gives null.
     */
    private WorkSheel findCurrentSheet() {
        List<WorkSheel> sheets;
        String deviceNo;
        try {
            Device device = database.getDeviceById(deviceManager.bleDevice.deviceName);
            if (device != null) {
                deviceNo = device.getDeviceNo();
            } else {
                deviceNo = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            deviceNo = null;
        }
        try {
            sheets = database.getAuthorizedWorkSheels(SharedPreferencesTools.getOperatorNo());
        } catch (Exception e) {
            e.printStackTrace();
            sheets = null;
        }
        if (sheets != null) {
            for (WorkSheel s : sheets) {
                long currentMs = StringUtils2.getAdjustedTimeMillis();
                if (s.getStarttime() != null
                        && s.getEndtime() != null
                        && s.getStarttime().getTime() < currentMs
                        && s.getEndtime().getTime() > currentMs
                        && deviceNo != null && deviceNo.equals(s.getDeviceNo())
                        && s.getState().shortValue() == 0) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Codes 1 to 5 and 7 each have a warning text; 6 and any other code give "".
     */
    private String errorMessageFor(int code) {
        int sid;
        switch (code) {
            case 1:
                sid = R.string.ErrorHwUnavailable_warning;
                break;
            case 2:
                sid = R.string.ErrorUnableToProcess_warning;
                break;
            case 3:
                sid = R.string.ErrorTimeout_warning;
                break;
            case 4:
                sid = R.string.ErrorNoSpace_warning;
                break;
            case 5:
                sid = R.string.ErrorCanceled_warning;
                break;
            case 7:
                sid = R.string.ErrorLockout_warning;
                break;
            default:
                return "";
        }
        return getString(sid);
    }

    /**
     * When the device is not busy and the database holds an upgrade device type, posts result
     * -1879048143 through the device manager and returns true; the key-test handler then stops the
     * open flow.
     */
    private boolean tryOpenWithType() {
        if (!deviceBusy) {
            DeviceType type = database.getUpgradeDeviceType();
            if (type != null) {
                deviceManager.postResult(-1879048143, 0, 0, type);
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike sendWhenOnline, this always broadcasts a login request first and queries only in the
     * run 1000 ms later, and only while the session is then valid.
     */
    private void requestOperLogs() {
        if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
            sendBroadcast(new Intent("www.quaroren.com.login_service"));
            Handler handler = ZimaApplication.getMainHandler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                        showProgressDialog(R.string.loadin);
                        if (AppUtils.isIncrementalSync(database)) {
                            LoginUser user = database.getLoginUser();
                            if (user != null) {
                                String time = AppUtils.toServerTime(user.getTime());
                                JsonQueryInfo q2 = AppUtils.buildAuthQuery(time);
                                sendQuery(q2);
                                queryMode = QueryMode.All;
                            }
                        } else {
                            queryFilteredAuth("1111111111111111111");
                        }
                    }
                }
            }, 1000L);
        }
    }

    // 读取门锁名称
    private void resolveDeviceName() {
        // Trace: no device and no station give "-", length 1, so the system-name lookup runs, but
        // with no device it finds nothing and "-" stays. A null station name or device name
        // becomes the text "null", which also triggers the lookup.
        if (connectionState.isConnected()) {
            LockDevice lock = currentDevice = deviceManager.bleDevice;
            Device device = database.getDeviceById(lock.deviceName);
            String ecName;
            String stationNo;
            if (device != null) {
                ecName = device.getDevicename();
                stationNo = device.getStationNo();
            } else {
                stationNo = "";
                ecName = "";
            }
            Station station = database.getStationByNo(stationNo);
            deviceDisplayName = (station != null ? station.getStationName() : "") + "-" + ecName;
            if (deviceDisplayName.length() <= 2 || deviceDisplayName.contains("null")) {
                Device device1 = database.getDeviceById(currentDevice.deviceName);
                if (device1 != null) {
                    SysName name = database.getSysName(device1.getDeviceNo());
                    if (name != null) {
                        try {
                            deviceDisplayName = name.name;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void initFingerprint() {
        // The callback is created only when a sensor and an enrolled finger exist;
        // startFingerprintAuth checks the same two conditions before using it.
        fingerprintManager = FingerprintManagerCompat.from(this);
        cancelSignal = new CancellationSignal();
        if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
            try {
                fingerprintCallback = new BiometricHandlerCallback(fingerHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only for work-sheet opens with the setting on; marks the sheet's sign state 2 in the
     * database.
     */
    private void updateSheetState() {
        if (openType == 1 && AppUtils.isSheetStateUpdateEnabled(database)) {
            database.updateWorkSheelSignState(sheetUid, (short) 2);
        }
    }

    /**
     * A failure log counts as pending when its upload time is null or 0; with none pending the
     * chain moves on to key-sync logs.
     */
    private void uploadFailLogs() {
        failLogIndex = 0;
        List<OperFailLog> list = database.getOperFailLogs();
        pendingFailLogs = new ArrayList<>();
        if (list != null && list.size() != 0) {
            for (OperFailLog log : list) {
                if (log.getUploadTime() != null && log.getUploadTime().getTime() != 0L) {
                    continue;
                }
                pendingFailLogs.add(log);
            }
        }
        if (pendingFailLogs.size() != 0) {
            uploadFailLogList(pendingFailLogs);
        } else {
            uploadKeySynPending();
        }
    }

    /**
     * Last link of the chain and gated by its own setting; only state-0 records are taken, and an
     * empty list ends the chain.
     */
    private void uploadKeySynPending() {
        if (!AppUtils.isKeySynLogEnabled(database)) {
            return;
        }
        keySynIndex = 0;
        List<KeySynLog2> list = database.getUnsyncedKeySynLogs();
        pendingKeySynLogs = new ArrayList<>();
        if (list != null && list.size() != 0) {
            for (KeySynLog2 log : list) {
                if (log.getState() == 0) {
                    pendingKeySynLogs.add(log);
                }
            }
        }
        if (pendingKeySynLogs.size() != 0) {
            uploadKeySynLogs(pendingKeySynLogs);
        }
    }

    /**
     * Sends every un-uploaded password in one 26630 request with downFlag 1 and its download time;
     * the sent list is kept for the response.
     */
    private void uploadKeyboardList() {
        List<KeyboardPwd> list = database.getUnuploadedKeyboardPwds();
        if (list.size() <= 0) {
            return;
        }
        List<KeyboardPwdState> states = new ArrayList<>();
        for (KeyboardPwd pwd : list) {
            KeyboardPwdState state = new KeyboardPwdState();
            state.downFlag = 1;
            state.downTime = pwd.downTime;
            state.id = pwd.id;
            states.add(state);
        }
        UpKeyboardList upList = new UpKeyboardList();
        upList.pwds = states;
        uploadingPwds = list;
        JsonQueryInfo q = NetworkUtil.buildQuery(26630, new HashMap<>(), "");
        q.queryType = 1;
        q.obj = upList;
        sendQuery(q);
    }

    /**
     * Same 30-minute window as openByNewNKey, matched by substring of the stored lock id against
     * the scanned name.
     */
    private boolean hasMatchingNKey(String name) {
        for (NewNKey key : database.getNewNKeys()) {
            if (key != null && !StringUtils2.isEmpty(key.getNewNKey()) && !StringUtils2.isEmpty(key.getLockId())) {
                Timestamp time = key.getTime();
                if (time != null && time.getTime() + 1800000L >= StringUtils2.getAdjustedTimeMillis() && time.getTime() <= StringUtils2.getAdjustedTimeMillis()
                        && key.getLockId().contains(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A token in state 3 is sent as device type 99, and the stored copy is reset to state 0 with
     * no operator before the request goes out.
     */
    private void uploadPushToken() {
        if (!AppUtils.isLogUploadEnabled(database)) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        Token token = database.getToken();
        if (token != null) {
            PushToken pushToken = new PushToken();
            String operatorNo = token.getOperatorNo();
            // An empty or missing operator on the token falls back to the operator number in
            // preferences.
            pushToken.setOperatorNo(operatorNo == null || operatorNo.isEmpty() ? SharedPreferencesTools.getOperatorNo() : operatorNo);
            pushToken.setToken(token.getToken());
            pushToken.setDeviceType(token.getDeviceType());
            if (token.getIsUpload() == 3) {
                pushToken.setDeviceType(99);
                token.setIsUpload(0);
                token.setOperatorNo("");
                database.updateToken(token);
            }
            pushToken.setDeviceUuid(AppUtils.getDeviceUuid());
            JsonQueryInfo q = NetworkUtil.buildQuery(26514, params, "");
            q.queryType = 1;
            q.obj = pushToken;
            sendQuery(q);
        }
    }

    /**
     * Same active, type and time rules as findValidAuthKey, but matched by substring and without
     * needing a stored lock key.
     */
    private boolean hasMatchingAuth(String name) {
        for (LockAuth auth : database.getLockAuths()) {
            String lockId = auth.lockId;
            if (lockId != null && lockId.contains(name) && StringUtils2.isStringEqual(auth.operId, SharedPreferencesTools.getOperatorNo()) && auth.state == 1) {
                int authType = auth.authType;
                if (authType != 1 && authType != 10) {
                    continue;
                }
                long currentTs = StringUtils2.getAdjustedTimeMillis();
                Timestamp startTime = StringUtils2.parseTimestamp(auth.authValue1);
                Timestamp endTime = StringUtils2.parseTimestamp(auth.authValue2);
                long endMs = 0L;
                long startMs = startTime != null ? startTime.getTime() : 0L;
                if (endTime != null) {
                    endMs = endTime.getTime();
                }
                if (currentTs >= startMs && currentTs <= endMs) {
                    String authLockId = auth.lockId;
                    if (authLockId != null && authLockId.contains(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sends only when the stored upload state equals the argument; login passes 0 and the 26514
     * response sets 1, so the token goes up once until something resets it.
     */
    private void uploadToken(int uploadState) {
        if (!AppUtils.isLogUploadEnabled(database)) {
            return;
        }
        Token token = database.getToken();
        if (token != null) {
            if (uploadState != token.getIsUpload()) {
                return;
            }
            HashMap<String, String> params = new HashMap<>();
            PushToken pushToken = new PushToken();
            String operatorNo = token.getOperatorNo();
            pushToken.setOperatorNo(operatorNo == null || operatorNo.isEmpty() ? SharedPreferencesTools.getOperatorNo() : operatorNo);
            pushToken.setToken(token.getToken());
            pushToken.setDeviceType(token.getDeviceType());
            pushToken.setDeviceUuid(AppUtils.getDeviceUuid());
            JsonQueryInfo q = NetworkUtil.buildQuery(26514, params, "");
            q.queryType = 1;
            q.obj = pushToken;
            sendQuery(q);
        }
    }

    /**
     * Maps each current, state-0 sheet to its device and matches the device id by substring;
     * sheets without a known device are skipped.
     */
    private boolean hasMatchingSheet(String name) {
        List<WorkSheel> sheets;
        try {
            sheets = database.getAuthorizedWorkSheels(SharedPreferencesTools.getOperatorNo());
        } catch (Exception e) {
            e.printStackTrace();
            sheets = null;
        }
        if (sheets == null) {
            return false;
        }
        for (WorkSheel sheel : sheets) {
            long currentMs = StringUtils2.getAdjustedTimeMillis();
            if (sheel.getStarttime() != null && sheel.getEndtime() != null && sheel.getStarttime().getTime() < currentMs
                    && sheel.getEndtime().getTime() > currentMs && sheel.getState().shortValue() == 0) {
                Device device = database.getDevice(sheel.getDeviceNo());
                if (device == null) {
                    continue;
                }
                String deviceId = device.getDeviceId();
                if (deviceId != null && deviceId.contains(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the server for this lock's key with code 20; the response either writes the key or
     * saves an open failure.
     */
    private void requestOpenAuth() {
        if (!connectionState.isConnected() && !offlineAuthAllowed) {
            hideDialog();
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("lockId", deviceManager.bleDevice.deviceName);
            currentLockId = deviceManager.bleDevice.deviceName;
            LoginUser user = database.getLoginUser();
            params.put("operatorNo", user != null ? user.getOperatorNo() : "");
            sendQuery(NetworkUtil.buildQuery(20, params, ""));
        }
    }

    public void syncKeys() {
        // Starts the key-record chain from index 0; with nothing queued nothing is sent. Called
        // after each login.
        List<InitOrResetNKey> list = database.getInitOrResetNKeys();
        pendingNKeys = list;
        if (list != null && list.size() > 0) {
            nkeyIndex = 0;
            uploadNKeys(pendingNKeys);
        }
    }

    /**
     * Sends the MD5 of the random value, the random value encrypted by encryptNKey, and the old
     * key with code 2177; the response deletes the type 1 record and moves on.
     */
    public void sendNKeyReset(String lockId, String oldNKey, String random) {
        Map<String, String> params = new HashMap<>();
        String md5 = StringUtils2.md5Hex(random);
        String encNKey = encryptNKey(random);
        params.put("deviceId", lockId);
        params.put("nkey", encNKey);
        params.put("md5", md5);
        params.put("oldnkey", oldNKey);
        sendQuery(NetworkUtil.buildQuery(2177, params, ""));
    }

    @Override
    public void handleServiceMessage(Message msg) {
        super.handleServiceMessage(msg);
        // arg1 9 counts as success for the log in flight: it is marked uploaded and the chain
        // advances.
        if (msg.arg1 == 9 && operLogIndex < pendingOperLogs.size()) {
            database.markOperateLogUploaded(pendingOperLogs.get(operLogIndex));
            operLogIndex++;
            uploadOperLogs(pendingOperLogs);
        }
        if (msg.arg1 == 2) {
            RetInfo retInfo = (RetInfo) msg.obj;
            if (retInfo != null) {
                String text;
                if (retInfo.detail != null) {
                    // A detail naming idx_oper_log means the server already holds that log, so it
                    // is marked uploaded and the chain moves on instead of stopping.
                    if (retInfo.detail.contains("idx_oper_log")) {
                        if (retInfo.detail.contains("idx_oper_log")) {
                            try {
                                if (pendingOperLogs.size() > operLogIndex) {
                                    database.markOperateLogUploaded(pendingOperLogs.get(operLogIndex));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            operLogIndex++;
                            uploadOperLogs(pendingOperLogs);
                        }
                        return;
                    }
                    text = getString(R.string.toast_err_db) + ":" + retInfo.error;
                } else {
                    // ret 2 triggers another login while retryAttempts is 4 or less; the counter
                    // goes up only after the call.
                    if (retInfo.ret == 2) {
                        if (retryAttempts <= 4) {
                            login();
                            retryAttempts++;
                        }
                        return;
                    }
                    text = getString(R.string.toast_err_db);
                }
                MessageUtils.showToastText(3, text);
            }
        }
    }

    @Override
    public void initServiceState() {
        resolveDeviceName();
        super.initServiceState();
    }

    @Override
    public void onBroadcastReceived(Context context, Intent intent) {
        int what = intent.getIntExtra("what", -1);
        int lockStatus = intent.getIntExtra("arg1", -1);
        intent.getIntExtra("arg2", -1);
        intent.getStringExtra("str1");
        intent.getStringExtra("str2");
        // In sync mode the open flow is bypassed: the pending flags are cleared and only device
        // info or battery is uploaded after a successful key test.
        if (KeyService.syncMode) {
            unlockPending = false;
            lockOpened = false;
            if (lockStatus == 0 && what == 4) {
                if (database.getAppVer() >= 19) {
                    uploadDeviceInfo(2);
                } else {
                    KeyDevice key = deviceManager.wiredDevice;
                    uploadBattery(key.deviceName, key.getStatus(), StringUtils2.getCurrentTimestamp());
                }
            }
            return;
        }
        // Any non-zero status is an error: it is mapped to a message and the method returns
        // without reaching the event switch.
        if (lockStatus != 0) {
            String msg = getString(R.string.atools_un_kon);
            switch (lockStatus) {
                case -6:
                    msg = getString(R.string.atools_pwd_err);
                    break;
                case -5: {
                    // Error code comes from the wired key by default and from the BLE lock for the
                    // listed lock-side events.
                    int errorCode = deviceManager.wiredDevice.errorCode;
                    if (what == -1879048182 || what == 8 || what == -1879048181
                            || what == -1879048173 || what == -1879048171) {
                        errorCode = deviceManager.bleDevice.errorCode;
                    }
                    if (what == -1879048162) {
                        errorCode = deviceManager.wiredDevice.errorCode;
                    }
                    switch (errorCode) {
                        case 0:
                            msg = getString(R.string.atools_fail);
                            break;
                        case 1:
                            msg = getString(R.string.atools_exsit);
                            break;
                        case 2:
                            msg = getString(R.string.atools_max);
                            break;
                        case 3:
                            msg = getString(R.string.atools_sto_err);
                            break;
                        case 4:
                            msg = getString(R.string.atools_auth_err);
                            break;
                        case 5:
                            msg = getString(R.string.atools_non_existent);
                            break;
                        case 6:
                            // Message depends on the stage set in lockState, so the same device
                            // error reads differently while closed, open, still open or writing a
                            // key; an error dialog is shown as well.
                            switch (KeyService.lockState) {
                                case 0:
                                    msg = getString(R.string.atools_pwd_error);
                                    break;
                                case 1:
                                    msg = getString(R.string.atools_pwd_error1);
                                    break;
                                case 2:
                                    msg = getString(R.string.atools_pwd_error2);
                                    break;
                                case 3:
                                    msg = getString(R.string.atools_pwd_error3);
                                    break;
                                default:
                                    break;
                            }
                            showKeyErrorDialog(msg);
                            break;
                        case 7:
                            msg = getString(R.string.atools_data_error);
                            break;
                        case 8:
                            msg = getString(R.string.atools_type_error);
                            break;
                        case 9:
                            msg = getString(R.string.atools_no_lock);
                            break;
                        case 10:
                            msg = getString(R.string.atools_len_err);
                            break;
                        case 11:
                            msg = getString(R.string.atools_para_err);
                            break;
                        case 12:
                            msg = getString(R.string.atools_other_err);
                            break;
                        case 13:
                            msg = getString(R.string.atools_no_lock_1);
                            break;
                        case 14:
                            msg = getString(R.string.atools_no_map);
                            break;
                        case 15:
                            msg = getString(R.string.atools_open_unlocking);
                            break;
                        default:
                            // Unknown codes show the generic error text with the number appended.
                            msg = getString(R.string.atools_err_code) + errorCode;
                            break;
                    }
                    break;
                }
                case -4:
                    msg = getString(R.string.atools_rec_err);
                    break;
                case -3:
                    msg = getString(R.string.atools_data_err);
                    break;
                case -2:
                    msg = getString(R.string.atools_pak_err);
                    break;
                case -1:
                    msg = getString(R.string.atools_head_err);
                    break;
                default:
                    // Unlisted statuses append the status number, so -100 yields a message ending
                    // in "-100"; the check below relies on this.
                    msg = getString(R.string.atools_pwd_err) + lockStatus;
                    break;
            }
            // A message that contains the "exists" text is not treated as a failure: nothing is
            // reset and the method returns quietly.
            if (msg.contains(getString(R.string.atools_exsit))) {
                unlockPending = false;
                return;
            }
            AppUtils.resetOperationState();
            // 取消操作
            if (msg.contains("-100") || msg.contains("-202") || msg.contains("-201")) {
                bleManager.release();
                hideDialog();
                unlockPending = false;
                return;
            }
            if (msg.contains(getString(R.string.atools_auth_err))) {
                hideDialog();
                unlockPending = false;
                return;
            }
            // Statuses 1, 2 and -2 are not toasted; -100, -201 and -202 have already returned
            // above.
            if (lockStatus != 1 && lockStatus != 2 && lockStatus != -2 && lockStatus != -201 && lockStatus != -202
                    && lockStatus != -100) {
                MessageUtils.showToastText(0, msg);
            }
            hideDialog();
            // Only the two no-lock messages (device codes 9 and 13) go on to a retry; every other
            // error ends here.
            if (!msg.equals(getString(R.string.atools_no_lock_1)) && !msg.equals(getString(R.string.atools_no_lock))) {
                unlockPending = false;
                return;
            }
            // With auto-open pending, the lock state is queried again: retryCount 0, 1, 2 and 3
            // each re-query, so four tries, then the counter resets and the pending flag clears.
            if (isUnlockPendingFlag()) {
                if (KeyService.retryCount <= 3) {
                    ++KeyService.retryCount;
                    deviceManager.getBleState();
                } else {
                    KeyService.retryCount = 0;
                    unlockPending = false;
                }
                return;
            }
            // Otherwise up to three unlock_retry broadcasts are sent while auto retry is on; the
            // fourth failure closes the dialog and resets the counter.
            if (++retryCount <= 3 && AppUtils.isAutoRetryEnabled()) {
                ZimaApplication.getGlobalContext().sendBroadcast(new Intent("www.quaroren.com.unlock_retry"));
            } else {
                hideDialog();
                retryCount = 0;
            }
            return;
        }
        switch (what) {
            // Result of writing the key: a success opens at once, or after
            // AppUtils.getNotifyDelay() ms for key models listed for delayed notify.
            case -1879048182: {
                unlockPending = false;
                if (lockStatus == 0) {
                    int delay = AppUtils.getNotifyDelay();
                    if (deviceManager.wiredDevice.connected && AppUtils.isDelayedNotifyModel(deviceManager.wiredDevice.serialNumber) && delay > 0) {
                        ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onLockOpened();
                            }
                        }, delay);
                        return;
                    }
                    onLockOpened();
                    return;
                }
                // A non-zero result shows an open error and broadcasts lock_failure.
                MessageUtils.showToastText(3, getString(R.string.info_open_err));
                hideDialog();
                ZimaApplication.getGlobalContext().sendBroadcast(new Intent("www.quaroren.com.lock_failure"));
                return;
            }
            case -1879048175:
                ZL.logMessage("KeyService", "DEVICE_GET_ALL_OPERLOG");
                // Logs read from the wired key are stored before the key's address is handled, so
                // they are saved even when no linking follows.
                uploadAllOperLog();
                onDeviceAddressReady();
                return;
            case -1879048174:
                // Updates the stored key time from the device manager.
                AppUtils.updateKeyTime(database, deviceManager);
                ZL.logMessage("KeyService", "DEVICE_CHANGE_KEY_TIME");
                return;
            case -1879048173:
                ZL.logMessage("KeyService", "DEVICE_GET_ALL_LOCK_OPERLOG");
                uploadLockOperLog();
                // The lock's logs are saved before the open attempt starts.
                checkAuthAndOpen();
                return;
            case -1879048163:
                ZL.logMessage("KeyService", "DEVICE_BLE_KEY_NOTIFY_SYN");
                return;
            case -1879048162: {
                // 键盘密码已下发到钥匙
                List<KeyboardPwd> pwds = KeyService.pendingKeyboardPwds;
                // Each password is marked downloaded now with upFlag 0, so the uploadkeyboardpwd
                // broadcast that follows reports it to the server; the open then resumes.
                if (pwds != null) {
                    for (KeyboardPwd pwd : pwds) {
                        pwd.downFlag = 1;
                        pwd.downTime = StringUtils2.getCurrentTimestamp();
                        pwd.upFlag = 0;
                        database.updateKeyboardPwdDown(pwd);
                    }
                    sendBroadcast(new Intent("www.quaroren.com.uploadkeyboardpwd_broadcast"));
                    MessageUtils.showToastText(0, getString(R.string.instruc_title_down_kbpwd_ok));
                    checkAuthAndOpen();
                    KeyService.pendingKeyboardPwds = null;
                }
                return;
            }
            case -1879047937: {
                ZL.logMessage("KeyService", "DEVICE_BLE_KEY_NOTIFY");
                if (!SharedPreferencesTools.isAutoOpenLock()) {
                    unlockPending = false;
                }
                // Only acts when the wired key reports status 0; keyType then selects sync (0),
                // lock inserted (1), lock removed (2), closed (4) or opened (8).
                if (deviceManager.wiredDevice.readStatus() == 0) {
                    KeyDevice keyDevice = deviceManager.wiredDevice;
                    byte keyState = keyDevice.keyType;
                    switch (keyState) {
                        case 0:
                            if (SharedPreferencesTools.isAutoOpenLock() && !deviceManager.wiredDevice.connected) {
                                deviceManager.syncTime();
                            }
                            ZL.logMessage("KeyService", "STATE_NOTIFY_SYN");
                            return;
                        case 1:
                            ZL.logMessage("KeyService", "STATE_NOTIFY_LOCK_INSERT");
                            ZL.logMessage("KeyService", "DEVICE_TEST_LOCK");
                            unlockPending = false;
                            if (SharedPreferencesTools.isAutoOpenLock() && !deviceManager.wiredDevice.connected) {
                                DeviceManager manager = deviceManager;
                                // Copies the key's card id into the BLE lock's name so later
                                // lookups by lock name use the inserted lock.
                                manager.bleDevice.deviceName = manager.wiredDevice.cardId;
                                manager.getBleState();
                            }
                            return;
                        case 2:
                            ZL.logMessage("KeyService", "STATE_NOTIFY_LOCK_REMOVE");
                            AppUtils.resetOperationState();
                            hideDialog();
                            return;
                        case 4: {
                            int delay = AppUtils.getNotifyDelay();
                            // Same per-model delay as the open result, applied to the close.
                            if (deviceManager.wiredDevice.connected && AppUtils.isDelayedNotifyModel(deviceManager.wiredDevice.serialNumber) && delay > 0) {
                                ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onLockClosed();
                                    }
                                }, delay);
                                return;
                            }
                            onLockClosed();
                            return;
                        }
                        case 8:
                            if (keyDevice.connected) {
                                lockOpened = true;
                                deviceManager.wiredDevice.opened = true;
                            }
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
            case 4: {
                ZL.logMessage("KeyService", "DEVICE_TEST_KEY");
                KeyDevice keyInfo = deviceManager.wiredDevice;
                int keyType = keyInfo.keyType;
                String keyId = keyInfo.deviceName;
                // 尝试上传电池数据
                if (database.getAppVer() >= 19) {
                    uploadDeviceInfo(2);
                } else {
                    KeyDevice key = deviceManager.wiredDevice;
                    uploadBattery(key.deviceName, key.getStatus(), StringUtils2.getCurrentTimestamp());
                }
                // 钥匙检查
                boolean canContinue = AppUtils.checkKey(database, deviceManager.wiredDevice);
                if (!canContinue) {
                    AppUtils.resetOperationState();
                    hideDialog();
                    return;
                }
                if (tryOpenWithType()) {
                    AppUtils.resetOperationState();
                    hideDialog();
                    return;
                }
                // For automatic connects with auto-open on, the flow stops after the checks.
                if (autoConnect && SharedPreferencesTools.isAutoOpenLock()) {
                    return;
                }
                if (canContinue) {
                    ZL.logMessage("KeyService", keyType + "---" + keyId);
                    // A positive config "118" value, with auto refresh on, makes the service pause
                    // 150 ms and ask the key for one more item before continuing; otherwise
                    // onDeviceAddressReady runs now.
                    int keyTimeDelay = AppUtils.getConfigInt(database, "118");
                    if (autoRefreshEnabled && keyTimeDelay > 0) {
                        StringUtils2.sleepQuietly(150L);
                        deviceManager.readItem(keyTimeDelay);
                        return;
                    }
                    onDeviceAddressReady();
                    return;
                }
                return;
            }
            case 8: {
                ZL.logMessage("KeyService", "DEVICE_TEST_LOCK");
                // Config "119" decides whether a key-carrying lock is queried once more before
                // opening.
                final int lockTimeDelay = AppUtils.getConfigInt(database, "119");
                // 如果执行操作权限则继续
                if (!AppUtils.hasLockPermission(database, deviceManager)) {
                    MessageUtils.showToastText(0, ZimaApplication.getGlobalContext().getString(R.string.key_error_no_auth));
                    hideDialog();
                    AppUtils.resetOperationState();
                    return;
                }
                if (lockStatus != 0) {
                    if (isUnlockPendingFlag()) {
                        return;
                    }
                    hideDialog();
                    if (++retryCount <= 3 && AppUtils.isAutoRetryEnabled()) {
                        ZimaApplication.getGlobalContext().sendBroadcast(new Intent("www.quaroren.com.unlock_retry"));
                        return;
                    }
                    hideDialog();
                    MessageUtils.showToastText(3, getString(R.string.retry1));
                    retryCount = 0;
                    return;
                }
                resolveDeviceName();
                // On a plain connect (connecting true) the service broadcasts permission_bind
                // instead of opening.
                if (!connecting) {
                    ZimaApplication.getGlobalContext().sendBroadcast(new Intent("www.quaroren.com.lock_getlockname"));
                    try {
                        ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DeviceManager manager = deviceManager;
                                // A lock with a key, a non-zero delay and no wired key is queried
                                // once more after 100 ms; otherwise pending keyboard passwords are
                                // written first, and only when none were sent does the open start
                                // here.
                                if (manager.bleDevice.hasKey && lockTimeDelay != 0 && !manager.wiredDevice.connected) {
                                    StringUtils2.sleepQuietly(100L);
                                    deviceManager.queryBleItem(lockTimeDelay);
                                } else {
                                    try {
                                        if (deviceManager.wiredDevice.connected && deviceManager.wiredDevice.timeoutMs > 0) {
                                            if (downloadKeyboardPwds()) {
                                                return;
                                            }
                                        }
                                        checkAuthAndOpen();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, 0L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                ZimaApplication.getGlobalContext().sendBroadcast(new Intent("www.quaroren.com.permission_bind"));
                hideDialog();
                return;
            }
            case 1048576:
                ZL.logMessage("KeyService", "DEVICE_BLE_FOUND");
                return;
            case 4194304: {
                // Links the data reader to the BLE notify buffer before marking the connection up,
                // then syncs time, which starts the device exchange.
                ZL.logMessage("KeyService", "DEVICE_BLE_CONNECTED");
                bleManager.stopScan();
                lockOpened = false;
                int apiLevel = Build.VERSION.SDK_INT;
                appManager.dataReader = bleManager.notifyBuffer;
                connectionState.setConnected(true);
                appManager.setupReader();
                // Tells the wired key object whether the connected device is a BLE lock.
                deviceManager.wiredDevice.setLockDevice(bleManager.connectedDevice.isBleLock());
                deviceManager.syncTime();
                return;
            }
            case 8388608: {
                // Disconnect: a fingerprint scan still running is cancelled, and state is reset so
                // the next connect starts clean.
                deviceBusy = false;
                CancellationSignal signal = cancelSignal;
                if (signal != null) {
                    signal.cancel();
                }
                bleManager.connectedDevice = null;
                hideDialog();
                KeyService.lockState = 0;
                context.sendBroadcast(new Intent("device_ble_disconnected"));
                bleManager.release();
                connectionState.setConnected(false);
                // With auto-detect on, scanning resumes after 5 s when a lock was opened and after
                // 33 s otherwise.
                if (SharedPreferencesTools.isAutoDetectLock()) {
                    ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            detectBle(false);
                        }
                    }, (lockOpened ? 5 : 33) * 1000L);
                }
                ZL.logMessage("KeyService", "DEVICE_BLE_DISCONNECTED");
                // A wired key still marked open after the link drops sets lockState 2 and shows a
                // warning, if that warning is enabled.
                if (deviceManager.wiredDevice.connected && deviceManager.wiredDevice.opened && AppUtils.isStillOpenWarningEnabled(database)) {
                    lockState = 2;
                    MessageUtils.showToastText(2, getString(R.string.hint_ble_still_open));
                    showErrorDialog(R.string.hint_ble_still_open);
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    public boolean handleResponse(Message msg) {
        if (msg.what == 26626) {
            RetInfo ri = (RetInfo) msg.obj;
            if (ri == null || ri.getObject() == null) {
                hideDialog();
                return false;
            }
            // The returned list and queryMode are turned into a filter string, which is then sent
            // as a keyboard-password query (16675).
            queryKeyboardPwds(AppUtils.buildFilter((List) ri.getObject(), queryMode));
        }
        if (msg.what == 17190) {
            RetInfo ri = (RetInfo) msg.obj;
            if (ri == null) {
                hideDialog();
                return false;
            }
            ZL.logMessage("KeyService", ri.toString());
            AppUtils.saveRetData((RetData) ri.object, database, new AppUtils.OnFinishCallback() {
                @Override
                public void onFinish() {
                    hideDialog();
                    syncOperLogs();
                }
            });
        }
        if (msg.what == 16675) {
            RetInfo ri = (RetInfo) msg.obj;
            if (ri == null) {
                hideDialog();
                return false;
            }
            ZL.logMessage("KeyService=======================", ri.toString());
            AppUtils.saveRetData((RetData) ri.object, database, new AppUtils.OnFinishCallback() {
                @Override
                public void onFinish() {
                    hideDialog();
                    syncOperLogs();
                }
            });
        }
        // The log entry is built before the result is checked so a failed request can still be
        // saved as an open failure.
        if (msg.what == 20) {
            RetInfo ri = (RetInfo) msg.obj;
            openType = 0;
            this.lastOperLog = new LogInfo();
            this.lastOperLog.setLockId(currentLockId);
            this.lastOperLog.setLockNo(currentLockNo);
            this.lastOperLog.setOperatorNo(SharedPreferencesTools.getOperatorNo());
            this.lastOperLog.setOperTime(AppUtils.toTimestamp(StringUtils2.formatDateTime(new Date(StringUtils2.getAdjustedTimeMillis()))));
            this.lastOperLog.setOperType((short) this.openType);
            this.lastOperLog.setReason(this.sheetUid);
            this.lastOperLog.setState((short) 0);
            this.lastOperLog.setKeyId(SharedPreferencesTools.getKeyId());
            if (ri == null) {
                MessageUtils.showToastText(3, getString(R.string.title_open_auth_nkey));
                hideDialog();
                AppUtils.saveOpenFailure(ZimaApplication.getGlobalContext(), database, this.lastOperLog);
                return false;
            }
            // A non-zero ret or an empty key is reported and saved as a failure; otherwise the
            // server's key is used as returned, while the local paths pass stored keys through
            // CipherTools.encrypt.
            if (((LockOper) ri.object).ret != 0 || StringUtils2.isEmpty(((LockOper) ri.object).lockNKey)) {
                MessageUtils.showToastText(0, getString(R.string.key_no_nkey));
                AppUtils.saveOpenFailure(ZimaApplication.getGlobalContext(), database, this.lastOperLog);
                hideDialog();
            } else {
                currentLockNo = ((LockOper) ri.object).lockNo;
                this.authKey = ((LockOper) ri.object).lockNKey;
                openByAuthType();
            }
        }
        if (msg.what == 21) {
            RetInfo ri = (RetInfo) msg.obj;
            if (ri == null) {
                return false;
            }
            int ret = ri.ret;
            String obj = (String) ri.object;
            // The server's message text is shown either way; only ret 0 marks the last log
            // uploaded.
            if (ret != 0) {
                MessageUtils.showToastText(3, obj);
            } else {
                MessageUtils.showToastText(0, obj);
                if (lastOperLog != null) {
                    database.markOperateLogUploaded(lastOperLog);
                }
            }
        }
        if (msg.what == 593) {
            RetInfo ri = (RetInfo) msg.obj;
            if (ri == null) {
                return false;
            }
            // On success the chain advances; an exception, for example from an index past the
            // list, is swallowed and the chain stops.
            if (ri.ret == 0) {
                try {
                    database.markOperateLogUploaded(pendingOperLogs.get(operLogIndex));
                    operLogIndex++;
                    uploadOperLogs(pendingOperLogs);
                } catch (Exception e) {
                }
            }
        }
        if (msg.what == 2) {
            RetInfo ri = (RetInfo) msg.obj;
            if (ri == null) {
                return false;
            }
            // Keyboard-password and log uploads and the version check start before the operator
            // data is checked.
            refreshAfterLogin();
            checkVersion();
            Object object = ri.object;
            if (object != null) {
                short pwdState;
                if (((Operator) object).getPwdState() == null) {
                    pwdState = 0;
                } else {
                    pwdState = ((Operator) ri.object).getPwdState();
                }
                if (pwdState > 0) {
                    AppUtils.notifyPasswordState("", pwdState);
                    // Password state 2 stops all further login processing after the notification.
                    if (pwdState == 2) {
                        return false;
                    }
                }
                if (((Operator) ri.object).getOperatorNo() != null) {
                    ((Operator) ri.object).getSex();
                    ((Operator) ri.object).getState();
                    Short type = ((Operator) ri.object).getType();
                    ((Operator) ri.object).getIdno();
                    ((Operator) ri.object).getPhone();
                    String operatorNo = ((Operator) ri.object).getOperatorNo();
                    ((Operator) ri.object).getPassport();
                    ((Operator) ri.object).getOperatorName();
                    ((Operator) ri.object).getCompanyNo();
                    // Operator number, id and type are saved to preferences for the rest of the
                    // app.
                    SharedPreferencesTools.setOperatorNo(operatorNo);
                    SharedPreferencesTools.setOperatorId(((Operator) ri.object).getOperatorId());
                    SharedPreferencesTools.setUserType(type.shortValue());
                    LoginUser user = database.getLoginUser();
                    if (user != null) {
                        // Incremental mode downloads authorisation changes since the user's last
                        // time; otherwise a filtered keyboard-password query is sent.
                        if (AppUtils.isIncrementalSync(database)) {
                            String time = AppUtils.toServerTime(user.getTime());
                            JsonQueryInfo q = AppUtils.buildAuthQuery(time);
                            sendQuery(q);
                            queryMode = QueryMode.Auth;
                        } else {
                            queryKeyboardPwds("0000100011111000000");
                        }
                        database.updateLoginUserTime(user);
                    }
                    List<OperFuncAuth> auths = ((Operator) ri.object).funcList;
                    // Function rights are replaced only when the list is non-empty: old entries
                    // are cleared, then each item is copied into a fresh entity and saved.
                    if (auths != null && auths.size() != 0) {
                        database.clearUnusedOperFuncAuth();
                        for (OperFuncAuth item : auths) {
                            OperFuncAuth auth = new OperFuncAuth();
                            auth.setOperatorNo(item.getOperatorNo());
                            auth.setId(item.getId());
                            auth.setFuncType(item.getFuncType());
                            auth.setFuncLevel(item.getFuncLevel());
                            auth.setFuncValue(item.getFuncValue());
                            database.saveOperFuncAuth(auth);
                        }
                    }
                    syncKeys();
                    uploadToken(0);
                }
            }
        }
        if (msg.what == 38) {//上传钥匙的nkey
            RetInfo ri = (RetInfo) msg.obj;
            if (ri == null) {
                MessageUtils.showContextToastResource(ZimaApplication.getGlobalContext(), R.string.toast_err_net);
                return false;
            }
            MessageUtils.showToastText(0, ri.detail);

            if (pendingNKeys != null && pendingNKeys.size() > 0) {
                // Deletes the type 0 record for the lock at the current index, then sends the next
                // one.
                database.deleteInitOrResetNKey(pendingNKeys.get(nkeyIndex).getLockId(), 0);
                nkeyIndex++;
                uploadNKeys(pendingNKeys);
            }
            ZL.logMessage("KeyService", "MSG_UP_NKEY1");
        }
        if (msg.what == 2177) {
            RetInfo ri = (RetInfo) msg.obj;
            if (ri == null) {
                MessageUtils.showContextToastResource(ZimaApplication.getGlobalContext(), R.string.toast_err_net);
                return false;
            }
            MessageUtils.showToastText(0, ri.detail);

            if (pendingNKeys != null && pendingNKeys.size() > 0) {
                // Same as the init response but deletes the type 1 record.
                database.deleteInitOrResetNKey(pendingNKeys.get(nkeyIndex).getLockId(), 1);
                nkeyIndex++;
                uploadNKeys(pendingNKeys);
            }
            ZL.logMessage("KeyService", "MSG_RESET_NEKY");
        }
        if (msg.what == 26514) {
            if ((RetInfo) msg.obj == null) {
                return false;
            }
            Token token = database.getToken();
            if (token != null) {
                // State 1 stops uploadToken(0) from sending the token again.
                token.setIsUpload(1);
                database.updateToken(token);
            }
        }
        if (msg.what == 26515) {
            RetInfo ri = (RetInfo) msg.obj;
            if (ri == null) {
                return false;
            }
            if (ri.ret == 0) {
                failLog.setUploadTime(new Timestamp(StringUtils2.getAdjustedTimeMillis()));
                database.updateOperFailLog(failLog);
            }
        }
        if (msg.what == 26516) {
            RetInfo ri = (RetInfo) msg.obj;
            if (ri == null) {
                return false;
            }
            // Only a successful response moves the chain; any other ret leaves the remaining
            // failure logs for a retry broadcast.
            if (ri.ret == 0 && failLogIndex < pendingFailLogs.size()) {
                OperFailLog fail = pendingFailLogs.get(failLogIndex);
                fail.setUploadTime(new Timestamp(StringUtils2.getAdjustedTimeMillis()));
                database.updateOperFailLog(fail);

                failLogIndex++;
                uploadFailLogList(pendingFailLogs);
            }
        }
        if (msg.what == 26630) {
            RetInfo ri = (RetInfo) msg.obj;
            if (ri == null) {
                return false;
            }
            // Marks only the passwords that were in the last upload.
            if (ri.ret == 0) {
                List<KeyboardPwd> pwds = uploadingPwds;
                if (pwds != null) {
                    for (KeyboardPwd pwd : pwds) {
                        pwd.upFlag = 1;
                        database.updateKeyboardPwdUp(pwd);
                    }
                }
            }
        }
        if (msg.what == 26521) {
            RetInfo ri = (RetInfo) msg.obj;
            if (ri == null) {
                return false;
            }
            if (ri.ret == 0 && keySynIndex < pendingKeySynLogs.size()) {
                KeySynLog2 log = pendingKeySynLogs.get(keySynIndex);
                log.setState((short) 1);
                database.updateKeySynLog(log);
                keySynIndex++;
                uploadKeySynLogs(pendingKeySynLogs);
            }
        }
        if (msg.what == 26517) {
            RetInfo ri = (RetInfo) msg.obj;
            if (ri == null) {
                return false;
            }
            // Stores the server's time beside the local time; the elapsedRealtime ticker records a
            // moment that does not shift when the wall clock is changed.
            if (ri.object != null) {
                TimeInfo time = (TimeInfo) ri.getObject();
                if (time != null) {
                    TimeInfo2 info = new TimeInfo2();
                    info.setCloudTime(time.getTime());
                    info.setCloudZone(time.getTimeZone());
                    info.setCloudDst(time.getDst());
                    info.setCloudTimestamp(time.getTimestamp());
                    info.setTimestamp(System.currentTimeMillis());

                    TimeInfo info2 = AppUtils.getTimeInfo();
                    if (info2 != null) {
                        info.setTime(info2.getTime());
                        info.setZone(info2.getTimeZone());
                        info.setDst(info2.getDst());
                    }
                    info.setTicker("" + SystemClock.elapsedRealtime());

                    database.saveTimeInfo(info);
                }
            }
        }
        if (msg.what == 26518) {
            RetInfo ri = (RetInfo) msg.obj;
            if (ri == null) {
                return false;
            }
            if (ri.object != null) {
                VerInfo info = (VerInfo) ri.getObject();
                database.saveVerInfo(info);
                // The timestamp moves only when version data came back; the new-version broadcast
                // follows after 100 ms.
                lastVersionCheck = System.currentTimeMillis();
                Handler mainHandler = ZimaApplication.getMainHandler();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(new Intent("www.quaroren.com.show_get_new_app "));
                    }
                }, 100L);
            }
        }
        return super.handleResponse(msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.database = LocalDatabase.getInstance(ZimaApplication.getGlobalContext());
        this.actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("www.quaroren.com.t");
        filter.addAction("www.quaroren.com.key_service_db");
        filter.addAction("www.quaroren.com.download_auth");
        filter.addAction("www.quaroren.com.download_shell_auth_broadcast");
        filter.addAction("www.quaroren.com.login_service");
        filter.addAction("www.quaroren.com.a_tools_uplog_broadcast");
        filter.addAction("www.quaroren.com.upload_token_broadcast");
        filter.addAction("www.quaroren.com.upload_get_time_broadcast");
        filter.addAction("www.quaroren.com.upload_fail_log");
        filter.addAction("www.quaroren.com.uploadfaillog_retry_broadcast");
        filter.addAction("www.quaroren.com.uploadkeysynlog_retry_broadcast");
        filter.addAction("www.quaroren.com.uploadkeyboardpwd_broadcast");
        filter.addAction("www.quaroren.com.cancel_all_timers_broadcast ");
        filter.addAction("www.quaroren.com.blelock_detect_broadcast");
        filter.addAction("www.quaroren.com.get_new_ver ");
        filter.addAction("www.quaroren.com.start_login_timer");
        filter.addAction("www.quaroren.com.stop_login_timer");
        IntentFilter systemFilter = new IntentFilter();
        systemFilter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
        systemFilter.addAction("android.intent.action.TIME_TICK");
        systemFilter.addAction("android.intent.action.TIME_SET");
        systemFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
        Context ctx = ZimaApplication.getGlobalContext();
        // API 33 added the export flags: app actions are registered not exported, system actions
        // exported.
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(this.actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            ctx.registerReceiver(this.actionReceiver, systemFilter, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(this.actionReceiver, filter);
            ctx.registerReceiver(this.actionReceiver, systemFilter);
        }
        // Read only once, so a later change of the incremental-sync setting takes effect only
        // after the service restarts.
        offlineMode = AppUtils.isIncrementalSync(database);
        try {
            AuthNotifier.dispatchAuthNotifications(database);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            startLocationTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            startHeartbeat();
        } catch (Exception e) {
            e.printStackTrace();
        }
        bleMonitor = new BleConnectionMonitor(this);
        this.bleMonitor.setCallback(new BleConnectionMonitor.SyncCallback() {
            @Override
            public void onUnlocked() {
                ZL.logMessage("KeyService", "解锁");
                // After the screen unlock, the login timer restarts only with network and a
                // logged-in user; auto-connect runs on a background thread because connectBle may
                // block on Bluetooth calls.
                if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
                    startLoginTimer();
                }
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.isAutoConnectEnabled(database) && SharedPreferencesTools.isAutoOpenLock()) {
                            connectBle(true);
                        }
                    }
                });
                try {
                    AuthNotifier.dispatchAuthNotifications(database);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLocked() {
                ZL.logMessage("KeyService", "锁屏");
                cancelLoginTimer();
                cancelSheetTimer();
                cancelPollTimer();
            }
        });
        // Config "109" missing or "0" keeps interval 0; any other value must parse as a long or
        // onCreate throws.
        boolean manualLocation = true;
        long period = 0L;
        Config config = database.getConfig("109");
        if (config != null) {
            String tmp = config.getValue();
            if (!tmp.equals("0")) {
                manualLocation = false;
                period = Long.parseLong(tmp);
            }
        }
        initLocation(period, manualLocation);
        // 监听蓝牙事件
        bleManager.commandHandler = bleHandler;
        AppUtils.startBleDetect(true, false);
        //指纹识别回调设置
        initFingerprint();
    }

    @Override
    public void onDestroy() {
        // Cancels the timers it started and unregisters the receiver and monitor.
        super.onDestroy();
        cancelLocationTimer();
        cancelHeartbeat();
        cancelSyncTimer();
        cancelLoginTimer();
        Context ctx = ZimaApplication.getGlobalContext();
        ctx.unregisterReceiver(this.actionReceiver);
        bleMonitor.unregister();
        locationProvider.removeLocationListener(locationCallback);
    }

    /**
     * Same encryption as a reset but sent with code 38 and type "1", under lockId instead of
     * deviceId.
     */
    public void sendNKeyInit(String lockId, String random) {
        Map<String, String> params = new HashMap<>();
        String md5 = StringUtils2.md5Hex(random);
        String encNKey = encryptNKey(random);
        params.put("lockId", lockId);
        params.put("nkey", encNKey);
        params.put("md5", md5);
        params.put("type", "1");
        sendQuery(NetworkUtil.buildQuery(38, params, ""));
    }

    public void initLocation(long refreshInterval, boolean manualLocation) {
        // Created once with repeated updates; a non-zero interval is applied on each call, and a
        // fix is requested at once.
        if (locationProvider == null) {
            locationProvider = new LocationManager2(getApplicationContext(), AppUtils.getAppId());
            locationProvider.setSingleShot(false);
        }
        if (refreshInterval != 0L) {
            locationProvider.setInterval((int) refreshInterval);
        }
        locationProvider.addLocationListener(locationCallback);
        locationProvider.requestLocation(0);
    }

    /**
     * True only while an unlock is pending and the auto-open preference is on.
     */
    public boolean isUnlockPendingFlag() {
        return unlockPending && SharedPreferencesTools.isAutoOpenLock();
    }

    /**
     * Builds the login from the stored user and current time data: the object form uses code 20047
     * with the info as body, the form version sends the same fields as parameters with code 2.
     * Nothing happens without a stored user.
     */
    public void login() {
        if (loginBusy) {
            return;
        }
        LoginUser user = database.getLoginUser();
        if (user != null) {
            ZL.logMessage("KeyService", user.toString());
            String pas = user.getPas();
            String password;
            if (pas == null) {
                password = "";
            } else {
                // The stored password is kept encrypted and decrypted only here.
                password = CipherTools.decrypt(pas);
            }
            loginPassword = password;
            Map<String, String> params = new HashMap<>();
            boolean jsonLogin = AppUtils.isLoginByObject();
            TimeInfo time = AppUtils.getTimeInfo();
            LoginInfo info = new LoginInfo();
            info.phone = user.getPhone();
            info.password = password;
            info.email = "";
            info.timeOff = (int) AppUtils.getTimeOffset(database);
            info.devicetype = 1;
            info.type = 1;
            info.uuid = AppUtils.getDeviceUuid();
            info.verify = null;
            info.clienttime = time.time;
            info.timezone = time.timeZone;
            info.dst = time.dst;
            info.timestamp = System.currentTimeMillis();
            info.phoneSerial = AppUtils.getPhoneSerial();
            info.utcFlag = UpdateChecker.dateMode;
            if (!jsonLogin) {
                params.put("phone", user.getPhone());
                params.put("password", info.password);
                params.put("timeOff", "" + info.timeOff);
                params.put("devicetype", "" + info.devicetype);
                params.put("type", "" + info.type);
                params.put("uuid", info.uuid);
                params.put("clienttime", info.clienttime);
                params.put("timezone", "" + info.timezone);
                params.put("dst", "" + info.dst);
                params.put("timestamp", "" + info.timestamp);
                params.put("phoneserial", info.phoneSerial);
                params.put("utcflag", "" + info.utcFlag);
            }
            JsonQueryInfo q;
            if (jsonLogin) {
                q = NetworkUtil.buildQuery(20047, params, "");
                q.obj = info;
                q.queryType = 1;
                q.commMsg = 2;
            } else {
                q = NetworkUtil.buildQuery(2, params, "");
            }
            sendQuery(q);
        }
    }

    /**
     * Timer threads cannot touch service state directly, so each task only posts a message to
     * lockHandler, which runs on its own looper thread.
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            Message msg = lockHandler.obtainMessage();
            msg.what = 1116;
            lockHandler.sendMessage(msg);
        }
    }

    private class LoginSyncTask extends TimerTask {
        @Override
        public void run() {
            Message msg = lockHandler.obtainMessage();
            msg.what = 1115;
            lockHandler.sendMessage(msg);
        }
    }

    /**
     * Has no body; it only gives the heartbeat timer something to run.
     */
    private class IdleTask extends TimerTask {
        @Override
        public void run() {
        }
    }

    /**
     * Handles the app's own action strings and the system time and download broadcasts registered
     * in onCreate.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "www.quaroren.com.t":
                    // Clears the connecting flag so the next lock test opens instead of binding.
                    KeyService.connecting = false;
                    return;
                case "www.quaroren.com.key_service_db":
                    requestOperLogs();
                    return;
                // Downloads authorisation data, then falls through into the shell-auth case, so
                // both queries may be sent.
                case "www.quaroren.com.download_auth":
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                        if (offlineMode) {
                            LoginUser user = database.getLoginUser();
                            if (user != null) {
                                String time = AppUtils.toServerTime(user.getTime());
                                JsonQueryInfo q2 = AppUtils.buildAuthQuery(time);
                                sendQuery(q2);
                                queryMode = QueryMode.Auth;
                            }
                        } else {
                            queryFilteredAuth("001000001111100000000");
                        }
                    } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
                        sendBroadcast(new Intent("www.quaroren.com.login_service"));
                        if (offlineMode) {
                            return;
                        }
                        Handler mHandler = ZimaApplication.getMainHandler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                                    if (offlineMode) {
                                        LoginUser user = database.getLoginUser();
                                        if (user != null) {
                                            String time = AppUtils.toServerTime(user.getTime());
                                            JsonQueryInfo q2 = AppUtils.buildAuthQuery(time);
                                            sendQuery(q2);
                                        }
                                    } else {
                                        queryFilteredAuth("0010000011111000000000");
                                    }
                                }
                            }
                        }, 1000L);
                    }
                    // continues with the shell auth download
                case "www.quaroren.com.download_shell_auth_broadcast":
                    // Reached directly or by fall-through; sends the shell-auth filter now or,
                    // outside offline mode, after a login broadcast and 1000 ms.
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                        queryFilteredAuth("00000000111110000000");
                        return;
                    }
                    if (!AppUtils.isNetworkAvailable() || AppUtils.isLoggedOut(database)) {
                        return;
                    }
                    sendBroadcast(new Intent("www.quaroren.com.login_service"));
                    if (offlineMode) {
                        return;
                    }
                    ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                                queryFilteredAuth("00000000111110000000");
                            }
                        }
                    }, 1000L);
                    return;
                case "www.quaroren.com.login_service":
                    // Logs in only when the session is invalid, then resets the re-login budget.
                    if (AppUtils.isNetworkAvailable() && AppUtils.isSessionInvalid(database)) {
                        login();
                        retryAttempts = 0;
                    }
                    return;
                case "www.quaroren.com.a_tools_uplog_broadcast":
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                        syncOperLogs();
                    } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
                        sendBroadcast(new Intent("www.quaroren.com.login_service"));
                        Handler mHandler = ZimaApplication.getMainHandler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                                    syncOperLogs();
                                }
                            }
                        }, 1000L);
                    }
                    return;
                case "www.quaroren.com.upload_token_broadcast":
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                        uploadPushToken();
                    } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
                        sendBroadcast(new Intent("www.quaroren.com.login_service"));
                        Handler mHandler = ZimaApplication.getMainHandler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                                    uploadPushToken();
                                }
                            }
                        }, 1000L);
                    }
                    return;
                case "www.quaroren.com.upload_get_time_broadcast":
                    uploadTimeZone();
                    return;
                case "www.quaroren.com.get_new_ver ":
                    // Clearing the timestamp forces checkVersion past its ten-minute throttle.
                    lastVersionCheck = 0L;
                    checkVersion();
                    return;
                case "www.quaroren.com.start_login_timer":
                    // The login timer restarts only after 120000 ms.
                    ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startLoginTimer();
                        }
                    }, 120000L);
                    return;
                case "www.quaroren.com.stop_login_timer":
                    cancelLoginTimer();
                    return;
                case "android.intent.action.DOWNLOAD_COMPLETE": {
                    ZimaApplication.getAppContext().sendBroadcast(new Intent("www.quaroren.com.settingactivity_hide_dialog"));
                    // Installs the first file in the download folder whose name equals the saved
                    // new file name.
                    File[] files = AppUtils.getDownloadDir().listFiles();
                    String apkName = SharedPreferencesTools.getNewFileName();
                    ZL.logMessage("KeyService", "===================" + apkName);
                    for (File file : files) {
                        if (file.getName().equals(apkName)) {
                            AppUtils.installApk(file);
                            return;
                        }
                    }
                    return;
                }
                case "www.quaroren.com.upload_fail_log":
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                        uploadFailedLog();
                    } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
                        sendBroadcast(new Intent("www.quaroren.com.login_service"));
                        Handler mHandler = ZimaApplication.getMainHandler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                                    uploadFailedLog();
                                }
                            }
                        }, 1000L);
                    }
                    return;
                case "www.quaroren.com.uploadfaillog_retry_broadcast":
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                        uploadFailLogs();
                    } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
                        sendBroadcast(new Intent("www.quaroren.com.login_service"));
                        Handler mHandler = ZimaApplication.getMainHandler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                                    uploadFailLogs();
                                }
                            }
                        }, 1000L);
                    }
                    return;
                case "www.quaroren.com.uploadkeyboardpwd_broadcast":
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                        uploadKeyboardList();
                    } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
                        sendBroadcast(new Intent("www.quaroren.com.login_service"));
                        Handler mHandler = ZimaApplication.getMainHandler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                                    uploadKeyboardList();
                                }
                            }
                        }, 1000L);
                    }
                    return;
                case "www.quaroren.com.uploadkeysynlog_retry_broadcast":
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                        uploadKeySynPending();
                    } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
                        sendBroadcast(new Intent("www.quaroren.com.login_service"));
                        Handler mHandler = ZimaApplication.getMainHandler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(database)) {
                                    uploadKeySynPending();
                                }
                            }
                        }, 1000L);
                    }
                    return;
                case "www.quaroren.com.blelock_detect_broadcast": {
                    // Both flags are stored even when a device is connected; scanning only changes
                    // while nothing is connected.
                    boolean detect = intent.getBooleanExtra("detect", false);
                    boolean force = intent.getBooleanExtra("force", false);
                    bleDetectEnabled = detect;
                    forceRetry = force;
                    BleManager manager = bleManager;
                    if (manager.connectedDevice == null) {
                        if (bleDetectEnabled) {
                            detectBle(force);
                            return;
                        }
                        manager.stopScan();
                    }
                    return;
                }
                case "www.quaroren.com.cancel_all_timers_broadcast ":
                    stopAllTimers();
                    return;
                default:
                    // Time or time-zone changes upload the time zone at once; ticks upload it on
                    // every thirteenth tick.
                    if (intent.getAction().equals("android.intent.action.TIME_SET")
                            || intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")) {
                        uploadTimeZone();
                    }
                    if (intent.getAction().equals("android.intent.action.TIME_TICK")) {
                        if (tickCount % 13 == 0) {
                            uploadTimeZone();
                        }
                        tickCount++;
                    }
                    return;
            }
        }
    }

    /**
     * unlock() runs connectBle on a background pool with connecting cleared, so the lock is
     * opened; connectKey() runs on the caller's thread with connecting set, so the lock test only
     * binds.
     */
    private class ServiceBinder extends Binder implements KeyBinder {
        public ServiceBinder() {
        }

        @Override
        public void unlock() {
            BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
                @Override
                public void run() {
                    KeyService.connecting = false;
                    connectBle(false);
                }
            });
        }

        @Override
        public void connectKey() {
            KeyService.connecting = true;
            connectBle(false);
        }
    }

    /**
     * Passed to the filter builder; Auth follows incremental auth queries, All follows the
     * operation-log request.
     */
    public enum QueryMode {
        Null,
        All,
        Auth
    }
}
