/*
 * Base activity shared by the app's screens; it ties network replies, app broadcasts, location
 * updates and the gesture lock into one lifecycle. Server queries are sent through a handler that
 * holds the activity by soft reference. The handler hands each reply to preProcMsg, which maps the
 * reply's arg1 code to toasts or to a forced logout, then calls overridable hooks such as procMsg,
 * procErrMsg, procRelogin and procVerifyCode. A broadcast receiver is registered in onResume and
 * removed in onPause. It dispatches device, language, logged-in-elsewhere and password-change
 * broadcasts. Location results from the application's bleManager arrive only while the activity is
 * resumed and are passed to procLocation on a background thread.
 */
package com.quaroren.zima;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.quaroren.zima.device2.DeviceStatus;
import com.quaroren.zima.device2.DeviceStateTexts;
import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.data.entity.Token;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.location.LocationCallback;
import com.quaroren.zima.location.LocationInfo;
import com.quaroren.zima.ble.AppManager;
import com.quaroren.zima.ble.AppSettings;
import com.quaroren.zima.ble.BleManager;
import com.quaroren.zima.ble.DeviceManager;
import com.quaroren.zima.ble.ManagerHolder;
import com.quaroren.zima.ble.UpdateManager;
import com.quaroren.zima.service.BleConnectionMonitor;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.tools.StateCallback;
import com.quaroren.zima.util.ActivityStack;
import com.quaroren.zima.util.LanguageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.ActionCallback3;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ZimaBaseActivity extends AppCompatActivity {
    private static final String TAG = "ZimaBaseActivity";
    public Activity activity;
    /**
     * Static, so every subclass instance shares it: onStop of any screen sets it and onCreate of
     * any screen clears it. onStart therefore asks for the gesture only when some activity has
     * stopped since the most recent onCreate.
     */
    public static boolean zimaBaseShowPwd = false;
    public ZimaApplication zimaApplication;

    /**
     * Assigned in onCreate from deviceManager.state; getActionTitle and getSetpNum read its state
     * field, so they must not be called before onCreate.
     */
    DeviceStatus commState;
    DeviceStateTexts msgManager = DeviceStateTexts.getInstance();
    AppManager appManager = AppManager.getInstance();
    AppSettings settingManager = AppSettings.getInstance();
    DeviceManager deviceManager = DeviceManager.getInstance();
    BleManager bleManager = BleManager.getInstance();
    ManagerHolder taskManager = ManagerHolder.getInstance();
    UpdateManager uiManager = UpdateManager.getInstance();
    /**
     * Subclasses set this false to keep regReceiver from registering the broadcast receiver.
     */
    protected boolean registerMsg = true;
    /**
     * May be null; hideDlg and the setDlg methods check for null before using it.
     */
    BleKeyClickListener dlgDialog;
    private ActionReceiver receiver;
    /**
     * Records whether the receiver is registered, so unregReceiver unregisters only once;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean registerOk = false;
    /**
     * Watchdog state: startDog and the setDlg methods refresh dogTick, and onDestroy clears
     * dogRun.
     */
    boolean dogRun = true;
    long dogTick = 0;
    boolean dogStart = false;
    boolean dlgHide = true;
    boolean dogWatch = false;
    private BleConnectionMonitor mScreenObserver;
    private IntentFilter intentFilter;
    /**
     * Dismisses the loading indicator whatever message it receives.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            AppUtils.dismissLoading();
        }
    };
    /**
     * Created in onCreate and cleared in onDestroy; procJson passes it to NetworkUtil.sendQuery,
     * so replies come back through ActivityHandler to preProcMsg.
     */
    Handler mHandler2 = null;
    /**
     * Recorded by startLocation from its arguments.
     */
    private boolean oneTimeLocaton = true;
    private boolean getlocationAddr = true;
    /**
     * Added in onResume and removed in onPause, so location callbacks reach this screen only while
     * it is resumed.
     */
    private LocationCallback mListener = new LocationCallback() {
        @Override
        public void onError(String errorMsg) {
            AppUtils.dismissLoading();
            MessageUtils.showContextToastText(activity, getString(R.string.main_location_fail));
            Log.e("LocationError", errorMsg);
            // A failed fix also switches location off, so it is not retried until startLocation is
            // called again.
            stopLocation();
        }

        @Override
        public void onLocation(LocationInfo info) {
            // Passed by position: longitude lands in the parameter named radius, latitude in speed
            // and altitude in direction.
            procLocThread(info.getLng(), info.getLat(), info.getAlt(), info.getAddress());
        }
    };

    /**
     * The soft reference keeps queued replies from holding the activity strongly; if it has been
     * collected, the message is dropped.
     */
    private static class ActivityHandler extends Handler {
        //使用软引用持有Activity实例
        private final SoftReference<ZimaBaseActivity> activityRef;

        ActivityHandler(ZimaBaseActivity activity) {
            this.activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            //在引用不为null的情况下preProc消息
            if (activityRef.get() == null) {
                return;
            }
            activityRef.get().preProcMsg(message);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Index 0 keeps the system locale; any other index wraps the context in the saved locale
        // before the framework attaches it, so this activity's resources resolve in the chosen
        // language.
        if (SharedPreferencesTools.getAppLangIndex() != 0) {
            newBase = LanguageUtils.createLocaleContext(newBase, SharedPreferencesTools.getLocale());
        }
        super.attachBaseContext(newBase);
    }

    /**
     * Maps the shared device state to the title string, for example state 3 gives
     * action_title_del_key; an unlisted state falls back to R.string.logo.
     */
    public int getActionTitle() {
        switch (commState.state) {
            case 3:
                return R.string.action_title_del_key;
            case 5:
                return R.string.action_title_name_key;
            case 6:
                return R.string.action_title_name_lock;
            case 4:
                return R.string.action_title_del_lock;
            case 1:
                return R.string.action_title_map;
            case 7:
                return R.string.action_title_reset_lock;
            case 8:
                return R.string.action_title_find_key;
            case 2:
                return R.string.action_title_pwd;
            default:
                return R.string.logo;
        }
    }

    /**
     * Paged request with query code 26625, and page and size sent as strings. For example, begin 2
     * and len 20 send page "2" and size "20"; the reply reaches preProcMsg through procJson.
     */
    public void getPushLog(int begin, int len) {
        Map<String, String> par = new HashMap<String, String>();
        par.put("page", "" + begin);
        par.put("size", "" + len);
        JsonQueryInfo info = NetworkUtil.buildQuery(26625, par, "");
        procJson(info);
    }

    /**
     * Time-range request with query code 26624; both bounds are converted with
     * AppUtils.toServerTime before being sent.
     */
    public void getPushLog(String t1, String t2) {
        Map<String, String> par = new HashMap<String, String>();
        par.put("t1", AppUtils.toServerTime(t1));
        par.put("t2", AppUtils.toServerTime(t2));
        JsonQueryInfo info = NetworkUtil.buildQuery(26624, par, "");
        procJson(info);
    }

    /**
     * Step count for the current state: states 4 and 5 have 2 steps, state 8 has 1, and every
     * other state has 4.
     */
    public int getSetpNum() {
        switch (commState.state) {
            case 4:
            case 5:
                return 2;
            case 8:
                return 1;
            default:
                return 4;
        }
    }

    // 清除本地数据与登录信息
    private void CleanAllUserData() {
        // Local data is wiped first, then the cancel-timers broadcast goes out.
        LocalDatabase db = LocalDatabase.getInstance(this);
        db.clearAll();
        this.sendBroadcast(new Intent("www.quaroren.com.cancel_all_timers_broadcast "));
        // The token record is kept but its upload flag is reset to 0.
        Token t = db.getToken();
        if (t != null) {
            t.setIsUpload(0);
            db.updateToken(t);
        }
        db.clearAllAndCancelTimers();
        SharedPreferencesTools.setUserName("");
        SharedPreferencesTools.setOperatorPhone("");
        SharedPreferencesTools.setFirstLogin(true);
        SharedPreferencesTools.setGestureKey("");
        settingManager.operatorPhone = "";
        // Closes every activity tracked by ActivityStack, including this one.
        ActivityStack.finishAll();
    }

    /**
     * state 2 means the change is mandatory, and any other value shows only a warning. The primary
     * callback logs out only when the change is mandatory; otherwise it does nothing.
     */
    private void changePwdAndGoHome(String msg, int state) {
        String title = getString(R.string.warning);
        String warningMsg;
        if (state == 2) {
            warningMsg = getString(R.string.pwd_chang_must);
        } else {
            warningMsg = getString(R.string.pwd_chang_warning);
        }

        AppUtils.showConfirmDialog(activity, title, warningMsg, getString(R.string.ok2), getString(R.string.cancel), new StateCallback() {
            @Override
            public void onPrimaryState() {
                if (state == 2) {
                    loginedOtherAndGoHome(getString(R.string.pwd_chang_quit)); // 清除本地数据，退至初始登录界面。
                }
            }

            @Override
            public void onSecondaryState() {
                // The phone of the stored login user, when there is one, and the state are passed
                // on so the next screen knows whether the change can be skipped.
                Intent intent = new Intent(ZimaBaseActivity.this, ModifyUserPwdActivity.class);
                LocalDatabase db; // 本地数据库
                db = LocalDatabase.getInstance(ZimaBaseActivity.this);
                LoginUser user = db.getLoginUser();
                if (user != null) {
                    intent.putExtra("phone", user.getPhone());
                }
                intent.putExtra("pwdState", state);
                if (state == 2) { // state==2：必须改密
                    // A mandatory change wipes local user data and finishes every tracked activity
                    // before the password screen is started.
                    CleanAllUserData();
                }
                startActivity(intent);
            }
        });
    }


    /**
     * Always marks the dialog hidden and dismisses the loading indicator; any exception from
     * dismiss is ignored so the caller never fails here.
     */
    protected void hideDlg() {
        AppUtils.dismissLoading();
        dlgHide = true;
        if (dlgDialog != null) {
            try {
                dlgDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Built once and cached; its four actions are the ones ActionReceiver checks for.
     */
    private IntentFilter getIntentFilter() {
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.quaroren.zimaemnew.broadcast.device");
            intentFilter.addAction("com.quaroren.zimaemnew.broadcast.language");
            intentFilter.addAction("www.quaroren.com.logined_other");
            intentFilter.addAction("www.quaroren.com.logined_change_pwd");
        }
        return intentFilter;
    }

    private void loginedOtherAndGoHome(String msg) {
        LocalDatabase db; // 本地数据库
        db = LocalDatabase.getInstance(this);
        // The database is cleared and the timers cancelled at once, before the user sees the
        // alert; the remaining cleanup happens only when the alert is acknowledged.
        db.clearAll();
        this.sendBroadcast(new Intent("www.quaroren.com.cancel_all_timers_broadcast "));

        String title = getString(R.string.warning);
        AppUtils.showAlertDialog(title, msg, this,
                new ActionCallback3() {
                    @Override
                    public void onAction() {
                        // Runs after the alert is acknowledged: resets the token upload flag,
                        // clears preferences and the operator phone, closes all tracked
                        // activities, then opens the login screen.
                        Token t = db.getToken();
                        if (t != null) {
                            t.setIsUpload(0);
                            db.updateToken(t);
                        }
                        db.clearAllAndCancelTimers();
                        SharedPreferencesTools.setUserName("");
                        SharedPreferencesTools.setOperatorPhone("");
                        SharedPreferencesTools.setFirstLogin(true);
                        SharedPreferencesTools.setGestureKey("");
                        settingManager.operatorPhone = "";
                        ActivityStack.finishAll();

                        Intent intent = new Intent(ZimaBaseActivity.this, UserLoginActivity.class);
                        // Extra that tells the login screen it was opened by this logout.
                        intent.putExtra("login", "login");
                        startActivity(intent);
                    }
                });
    }

    /**
     * Runs procLocation on BackgroundExecutor rather than the main thread, so overrides must not
     * touch views directly.
     */
    private void procLocThread(final Double radius, final Double speed, final Double direction, final String strAddress) {

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                procLocation(radius, speed, direction, strAddress);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        zimaApplication = (ZimaApplication) getApplication();
        receiver = new ActionReceiver();
        // Device state is taken from the shared DeviceManager, so every screen reads the same
        // object.
        commState = deviceManager.state;
        activity = this;
        // The reply handler exists only from here on, so procJson must not be called before
        // onCreate.
        mHandler2 = new ActivityHandler(this);
        ActivityStack.addActivity(this);
        ZL.logMessage("ZimaBaseActivity:onCreate", this.toString());
        // Clears the shared flag so a freshly created screen does not ask for the gesture at once.
        zimaBaseShowPwd = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything; subclasses that want menu items must inflate
        // them.
        return true;
    }

    @Override
    public void onDestroy() {
        ZL.logMessage("ZimaBaseActivity:onDestroy", this.toString());
        // Pending replies are removed before the handler is dropped, so no reply reaches
        // preProcMsg after destruction.
        mHandler2.removeCallbacksAndMessages(null);
        if (mHandler2 != null) {
            mHandler2 = null;
        }
        dogRun = false;
        super.onDestroy();
        ActivityStack.removeActivity(this);
        AppUtils.dismissLoading();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button calls procParent, which by default just finishes; subclasses override it
        // to go elsewhere.
        if (id == android.R.id.home) {
            procParent();
            return true;
        }

        if (id == R.id.action_home) {
            Intent intent = new Intent(ZimaBaseActivity.this, MainActivity.class);
            // 清除该activity上的所有activity，再重新打开该activity
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        ZL.logMessage("ZimaBaseActivity:onPause", this.toString());
        // Receiver and location listener are detached before super.onPause, pairing with the
        // attach in onResume.
        unregReceiver();
        zimaApplication.bleManager.removeLocationListener(mListener);
        super.onPause();

        // Raised on pause and lowered again in onStop.
        MainActivity.needsVerify = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ZL.logMessage("dafsdasdfasdf", "onrestart");
    }

    @Override
    public void onResume() {
        ZL.logMessage("ZimaBaseActivity:onResume", this.toString());
        super.onResume();

        regReceiver();

        zimaApplication.bleManager.addLocationListener(mListener);
        // Points the shared UpdateManager at whichever screen is currently in front.
        uiManager.context = this;//指向依赖这个activity;
        // BLE detection is restarted on every resume.
        AppUtils.startBleDetect(false, false);
    }

    @Override
    public void onStart() {
        ZL.logMessage("ZimaBaseActivity:onStart", this.toString());
        super.onStart();
        if (zimaBaseShowPwd) {
            boolean firstLogin = SharedPreferencesTools.isFirstLogin();
            // No gesture check on first login or when gesture display is turned off.
            if (firstLogin || !SharedPreferencesTools.isShowGesture())
                return;

            // 应用打开后，需要输入手势密码才能访问
            String gesture_key = SharedPreferencesTools.getGestureKey();
            // With no gesture saved the user is sent to create one. With a gesture and hasPwd set,
            // verification is demanded; with a gesture but no hasPwd, only the flag is set, so the
            // next start verifies.
            if (gesture_key == null || gesture_key.equals("")) {
                startActivity(new Intent(this, GestureEditActivity.class));
            } else {
                boolean hasPwd = SharedPreferencesTools.hasPwd();
                if (hasPwd) {
                    Intent intent = new Intent(this, GestureVerifyActivity.class);
                    startActivity(intent);
                } else {
                    SharedPreferencesTools.setHasPwd(true);
                }
            }
        }
    }

    @Override
    public void onStop() {
        ZL.logMessage("ZimaBaseActivity:onStop", this.toString());
        super.onStop();
        MainActivity.needsVerify = false;
        // Setting the shared flag here makes the next onStart of any screen run the gesture check.
        zimaBaseShowPwd = true;
    }

    /**
     * m.arg1 carries the result code: 0 is a data packet passed to procMsg, and any other code is
     * an error. Unless a case clears hideWaiting, the loading indicator is dismissed afterwards.
     * Every non-zero code then also reaches procErrMsg, except a database error mentioning
     * idx_oper_log.
     */
    public void preProcMsg(Message m) {
        String str;
        RetInfo r;
        boolean hideWaiting = true;
        switch (m.arg1) {
            case 0: { // 数据包
                // When procMsg returns true, the loading indicator stays up so the subclass
                // decides when to hide it.
                if (!procMsg(m)) {
                    str = getString(R.string.toast_err_data);
                    MessageUtils.showToastText(3, str);
                } else {
                    hideWaiting = false;
                }
                break;
            }
            case 3:
                // A subclass returning true from procRelogin takes over; otherwise the login
                // service is asked by broadcast and a not-logged-in toast is shown.
                if (procRelogin()) {
                    break;
                }
                Intent intent = new Intent("www.quaroren.com.login_service");
                this.sendBroadcast(intent);
                str = getString(R.string.caption_no_login);
                MessageUtils.showToastText(3, str);
                break;
            case 1: {  // 数据误码
                r = (RetInfo) m.obj;
                // The server error is appended, for example error "x" gives the data-error text
                // followed by ":x".
                if (r != null) {
                    str = getString(R.string.toast_err_data) + ":" + r.error;
                } else {
                    str = getString(R.string.toast_err_data);
                }
                MessageUtils.showToastText(3, str);
                break;
            }
            case 2: { // 数据库错误
                r = (RetInfo) m.obj;
                if (r != null) {
                    // Errors on idx_oper_log return at once: no toast, the loading indicator
                    // stays, and procErrMsg is not called.
                    if (r.detail != null && r.detail.contains("idx_oper_log")) {
                        return;
                    }
                    str = getString(R.string.toast_err_db) + ":" + r.error;
                } else {
                    str = getString(R.string.toast_err_db);
                }
                MessageUtils.showToastText(3, str);
                break;
            }
            case 4: { // 网络错误
                ZL.logMessage(TAG, "+++++++++++++++++" + getString(R.string.toast_err_net));
                String msg = "";
                // A null obj throws on toString; the exception is caught, msg stays empty, and the
                // toast ends with a bare ":".
                try {
                    if (m.obj instanceof String) {
                        msg = (String) m.obj;
                    } else
                        msg = m.obj.toString();
                } catch (Exception e) {
                }
                str = getString(R.string.toast_err_net) + ":" + msg;
                MessageUtils.showToastText(3, str);
                break;
            }
            case 5: { // 没数据
                r = (RetInfo) m.obj;
                if (r != null) {
                    str = getString(R.string.toast_err_nodata) + ":" + r.error;
                } else {
                    str = getString(R.string.toast_err_nodata);
                }
                MessageUtils.showToastText(3, str);
                break;
            }
            case 6: { // 密码错误
                r = (RetInfo) m.obj;
                if (r != null) {
                    str = getString(R.string.toast_err_pwd) + ":" + r.error;
                } else {
                    str = getString(R.string.toast_err_pwd);
                }
                MessageUtils.showToastText(3, str);
                break;
            }
            case 7: { // 没有权限
                r = (RetInfo) m.obj;
                if (r != null) {
                    str = getString(R.string.toast_err_noauth) + ":" + r.error;
                } else {
                    str = getString(R.string.toast_err_noauth);
                }
                MessageUtils.showToastText(3, str);
                break;
            }
            case 8: {
                r = (RetInfo) m.obj;
                if (r != null) {
                    ZL.logMessage("ZimaBaseActivity", r.toString());
                    str = getString(R.string.toast_err_state) + ":" + r.error;
                } else {
                    str = getString(R.string.toast_err_state);
                }
                MessageUtils.showToastText(3, str);
                break;
            }
            case 9: {
                r = (RetInfo) m.obj;
                // Code 9 shows nothing and keeps the loading indicator, but still reaches
                // procErrMsg.
                hideWaiting = false;
                break;
            }
            case 15:
            case 16:
            case 18: {
                r = (RetInfo) m.obj;
                if (r != null) {
                    // Codes 15, 16 and 18 force logout with the server's error text as the alert
                    // message; with no RetInfo, only procErrMsg runs.
                    loginedOtherAndGoHome(r.error);
                }
                hideWaiting = false;
                break;
            }
            case 17: { // 验证码错误
                // Sets the shared preference flag and then calls the procVerifyCode hook, so
                // subclasses can refresh the verification code.
                SharedPreferencesTools.setFlag(true);
                r = (RetInfo) m.obj;
                if (r != null)
                    MessageUtils.showToastText(3, r.error);

                procVerifyCode();
                hideWaiting = false;
                break;
            }
            default:
                r = (RetInfo) m.obj;
                if (r != null) {
                    // Unknown codes show the server's own error text, or a generic message when
                    // there is none.
                    str = r.error;
                } else {
                    str = getString(R.string.toast_err_other);
                }
                MessageUtils.showToastText(3, str);
                break;
        }
        if (hideWaiting) {
            AppUtils.dismissLoading();
        }

        if (m.arg1 != 0) {
            procErrMsg(m);
        }
    }

    public void procDetached() {
    }

    public void procDeviceMsg(Context context, Intent msg) {
    }

    public boolean procErrMsg(Message m) {
        return true;
    }

    /**
     * Replies come back through mHandler2 to preProcMsg; mHandler2 is null before onCreate and
     * after onDestroy.
     */
    public void procJson(JsonQueryInfo info) {
        NetworkUtil.sendQuery(mHandler2, info, true);
    }

    /**
     * Default does nothing; it runs on a background thread and receives longitude, latitude,
     * altitude and address in that order.
     */
    public void procLocation(Double radius, Double speed, Double direction, String strAddress) {
    }

    public boolean procMsg(Message m) {
        return true;
    }

    public void procParent() {
        finish();
    }

    public boolean procRelogin() {
        return false;
    }

    public void procVerifyCode() {
    }

    public void regReceiver() {
        if (registerMsg) {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
            registerReceiver(receiver, getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            registerOk = true;
        }
    }

    /**
     * Sent on the device action with what 107, so every registered screen routes it to
     * procDeviceMsg, including the sender; str2 carries the sender's class name so receivers can
     * tell who sent it.
     */
    public void sendDbChange(int year, String tableName, int typeCode, int start, int len) {
        Intent intent = new Intent("com.quaroren.zimaemnew.broadcast.device");
        intent.putExtra("what", 107);
        intent.putExtra("arg1", year);
        intent.putExtra("arg2", typeCode);
        intent.putExtra("arg3", start);
        intent.putExtra("arg4", len);
        intent.putExtra("str1", tableName);
        intent.putExtra("str2", this.getClass().getName());
        sendBroadcast(intent);
    }

    protected void sendHandlerMessage(int cmd, int arg1, int arg2, Object obj) {
        ZimaApplication app = (ZimaApplication) getApplication();
        // Does nothing while the application has no messageHandler; any exception while sending is
        // ignored.
        if (app.messageHandler == null)
            return;

        try {
            Message m = new Message();
            m.what = cmd;
            m.arg1 = arg1;
            m.arg2 = arg2;
            m.obj = obj;
            app.messageHandler.sendMessage(m);
        } catch (Exception ex) {
        }
    }

    public void setDlgErrorInfo(int id) {
        // The watchdog tick is refreshed even when there is no dialog to update.
        dogTick = StringUtils2.getAdjustedTimeMillis();
        if (dlgDialog != null) {
            dlgDialog.showError(id);
        }
    }

    public void setDlgInfo(int id) {
        dogTick = StringUtils2.getAdjustedTimeMillis();
        if (dlgDialog != null) {
            dlgDialog.showInfo(id);
        }
    }

    public void setDlgInfo(String str) {
        dogTick = StringUtils2.getAdjustedTimeMillis();
        if (dlgDialog != null) {
            dlgDialog.showInfo(str);
        }
    }

    protected void startDog() {
        dogStart = true;
        dogTick = StringUtils2.getAdjustedTimeMillis();
    }

    protected void startLocation(boolean oneTimeLocaton, boolean getlocationAddr) {
        this.oneTimeLocaton = oneTimeLocaton;
        this.getlocationAddr = getlocationAddr;
        // Location is enabled before one fix is requested; results arrive through mListener only
        // while the screen is resumed.
        zimaApplication.bleManager.setLocationEnabled(true);
        zimaApplication.bleManager.requestLocation(1);
    }

    protected void stopLocation() {
        // Undoes startLocation in reverse order: cancel the request, then disable location.
        zimaApplication.bleManager.cancelLocation();
        zimaApplication.bleManager.setLocationEnabled(false);
    }

    public void unregReceiver() {
        if (registerOk)
            unregisterReceiver(receiver);
        // Cleared whether or not a receiver was registered, so repeated calls are harmless.
        registerOk = false;
    }

    /**
     * The action checks are separate ifs, so one intent is matched against every branch.
     */
    class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.quaroren.zimaemnew.broadcast.device".equals(intent.getAction())) {
                int arg1 = intent.getIntExtra("what", -1);
                // what 99 means the device detached: loading is dismissed unless the application
                // is already disconnecting, then procDetached runs; every other what value goes to
                // procDeviceMsg.
                if (arg1 == 99) {
                    if (!zimaApplication.disconnecting) {
                        AppUtils.dismissLoading();
                    }

                    procDetached();
                } else {
                    procDeviceMsg(context, intent);
                }
            }

            if ("www.quaroren.com.logined_other".equals(intent.getAction())) {
                String strmsg = intent.getExtras().getString("msg");
                try {
                    // Only a non-empty message forces the logout; exceptions from that flow are
                    // logged and swallowed.
                    if (strmsg != null && !strmsg.isEmpty())
                        loginedOtherAndGoHome(strmsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if ("www.quaroren.com.logined_change_pwd".equals(intent.getAction())) {
                String warningMsg = intent.getExtras().getString("msg");
                // A missing state defaults to 0, which gives the optional warning rather than the
                // forced change.
                int state = intent.getExtras().getInt("state", 0);
                changePwdAndGoHome(warningMsg, state);
            }

            if ("com.quaroren.zimaemnew.broadcast.language".equals(intent.getAction())) {
                // Recreating runs attachBaseContext again, which applies the newly chosen locale.
                recreate(); //修改语言后更新当前页面;
            }
        }
    }
}
