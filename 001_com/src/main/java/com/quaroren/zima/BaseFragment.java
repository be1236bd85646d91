/*
 * Base fragment that gets the app's singleton managers at construction, listens for the app's
 * device broadcast, and turns coded handler messages into error toasts. onCreate creates the
 * DeviceReceiver, so registerDeviceReceiver must be called after it and paired with
 * unregisterDeviceReceiver on the same activity. The receiver sends a broadcast whose "what" extra
 * is 99 to onSyncRequested and every other one to onDeviceBroadcast. handleResponse reads the
 * result code from arg1, builds a message from a string resource and any RetInfo in obj, shows it,
 * and usually dismisses the loading indicator. onCreateView copies the device manager's shared
 * state into holder each time a view is created.
 */
package com.quaroren.zima;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quaroren.zima.ble.AppManager;
import com.quaroren.zima.ble.AppSettings;
import com.quaroren.zima.ble.BleManager;
import com.quaroren.zima.ble.DeviceManager;
import com.quaroren.zima.ble.ManagerHolder;
import com.quaroren.zima.ble.UpdateManager;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.device2.DeviceStateTexts;
import com.quaroren.zima.device2.DeviceStatus;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.util.EventListener;

public class BaseFragment extends Fragment implements EventListener {

    public ZimaApplication application;
    AppSettings sessionManager;
    AppManager storeManager;
    UpdateManager settingsManager;
    DeviceManager deviceManager;
    /**
     * Refreshed from deviceManager.state in every onCreateView, so it is null until the first view
     * is created.
     */
    DeviceStatus holder;
    /**
     * Null until onCreate runs.
     */
    private DeviceReceiver receiver;
    /**
     * Built once by createDeviceFilter and reused for every later registration.
     */
    private IntentFilter deviceFilter;

    /**
     * A subclass sets this to false to opt out of registration; registered then stays false and
     * unregisterDeviceReceiver does nothing.
     */
    protected boolean autoRegister = true;
    /**
     * Lets unregisterDeviceReceiver skip unregisterReceiver when nothing was registered, because
     * Android throws IllegalArgumentException for a receiver it does not know.
     */
    private boolean registered = false;

    /**
     * Calls getInstance on each manager so the singletons exist before the fragment is used, and
     * keeps references for subclasses.
     */
    public BaseFragment(){
        DeviceStateTexts.getInstance();
        storeManager = AppManager.getInstance();
        sessionManager = AppSettings.getInstance();
        deviceManager = DeviceManager.getInstance();
        ManagerHolder managerHolder = ManagerHolder.getInstance();
        settingsManager = UpdateManager.getInstance();
        BleManager.getInstance();
        new Handler() {
            @Override
            public void handleMessage(Message message) {
                AppUtils.dismissLoading();
            }
        };
        new Handler() {
            @Override
            public void handleMessage(Message message) {
                handleResponse(message);
            }
        };
    }

    /**
     * Creates the filter on first use with the single device action that DeviceReceiver also
     * checks.
     */
    private IntentFilter createDeviceFilter() {
        if (deviceFilter == null) {
            deviceFilter = new IntentFilter();
            deviceFilter.addAction("com.quaroren.zimaemnew.broadcast.device");
        }
        return deviceFilter;
    }

    /**
     * Called by DeviceReceiver for each device broadcast whose "what" extra is not 99, including
     * broadcasts that carry no "what" extra (read as -1).
     */
    public void onDeviceBroadcast(Context context, Intent receiver) {
        // Subclasses override this to handle device broadcasts.
        throw null;
    }

    /**
     * Hook for device broadcasts with "what" == 99; the default does nothing.
     */
    public void onSyncRequested() {
    }

    /**
     * Uses the receiver created in onCreate, so call this only after onCreate.
     */
    public void registerDeviceReceiver(Activity activity) {
        if (autoRegister) {
            activity.registerReceiver(receiver, createDeviceFilter());
            registered = true;
        }
    }

    public void unregisterDeviceReceiver(Activity activity) {
        if (registered) activity.unregisterReceiver(receiver);
        // Cleared whether or not a receiver was registered, so a second call does nothing.
        registered = false;
    }

    /**
     * Posts to the application-wide handler, not to a handler of this fragment. getActivity() must
     * be non-null, so call this only while attached. If the handler is null the message is
     * dropped, and any exception thrown while sending is caught and ignored, so the caller gets no
     * sign of failure.
     */
    protected void postMessage(int what, int arg1, int arg2, Object obj) {
        ZimaApplication application = (ZimaApplication) getActivity().getApplication();
        if (application.messageHandler == null) return;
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

    /**
     * arg1 carries the result code, and obj may carry a RetInfo whose error text is added after a
     * colon. For example, arg1 = 2 with ret.error "timeout" shows the database-error string
     * followed by ":timeout". Cases that end with break fall through to dismissLoading, and cases
     * that return skip it.
     */
    public void handleResponse(Message msg) {
        String error = "";
        RetInfo ret = null;
        switch (msg.arg1) {
            case 0:
                // The default handleDataError returns true, so code 0 shows nothing unless a
                // subclass overrides it to return false.
                if (handleDataError(msg)) {
                    return;
                }
                error = getString(R.string.toast_err_data);
                MessageUtils.showToastText(3, error);
                break;
            case 3:
                // A subclass returns true here to suppress both the login broadcast and the toast.
                if (shouldSkipLogin()) {
                    return;
                }
                // Sent through the global context, so the broadcast does not depend on this
                // fragment still being attached.
                ZimaApplication.getGlobalContext().sendBroadcast(new Intent("www.quaroren.com.login_service"));
                error = getString(R.string.caption_no_login);
                MessageUtils.showToastText(3, error);
                break;
            case 2://Database error
                ret = (RetInfo) msg.obj;
                if (ret != null) {
                    error = getString(R.string.toast_err_db) + ":" + ret.error;
                } else {
                    error = getString(R.string.toast_err_db);
                }
                MessageUtils.showToastText(3, error);
                break;
            case 1:
                ret = (RetInfo) msg.obj;
                if (ret != null) {
                    error = getString(R.string.toast_err_data) + ":" + ret.error;
                } else {
                    error = getString(R.string.toast_err_data);
                }
                MessageUtils.showToastText(3, error);
                break;
            case 4://Network connection error
                ZL.error("ZimaBaseFragment", "+++++++++++++++++" + getString(R.string.toast_err_net));
                error = getString(R.string.toast_err_net);
                MessageUtils.showToastText(3, error);
                break;
            // Codes 15 and 16 show only the server's text, show nothing when obj is null, and
            // return before dismissLoading, so the loading indicator is left as it is.
            case 15:
                ret = (RetInfo) msg.obj;
                if (ret != null) {
                    MessageUtils.showToastText(3, ret.error);
                }
                return;
            case 16:
                ret = (RetInfo) msg.obj;
                if (ret != null) {
                    MessageUtils.showToastText(3, ret.error);
                }
                return;
            case 6:
                ret = (RetInfo) msg.obj;
                if (ret != null) {
                    error = getString(R.string.toast_err_pwd) + ":" + ret.error;
                } else {
                    error = getString(R.string.toast_err_pwd);
                }
                MessageUtils.showToastText(3, error);
                break;
            case 7:
                ret = (RetInfo) msg.obj;
                if (ret != null) {
                    error = getString(R.string.toast_err_noauth) + ":" + ret.error;
                } else {
                    error = getString(R.string.toast_err_noauth);
                }
                MessageUtils.showToastText(3, error);
                break;
            case 8:
                ret = (RetInfo) msg.obj;
                if (ret != null) {
                    error = getString(R.string.toast_err_state) + ":" + ret.error;
                } else {
                    error = getString(R.string.toast_err_state);
                }
                MessageUtils.showToastText(3, error);
                break;
            case 9:
                ret = (RetInfo) msg.obj;
                if (ret != null) {
                    error = getString(R.string.toast_err_no_relatedata) + ":" + ret.error;
                } else {
                    error = getString(R.string.toast_err_no_relatedata);
                }
                MessageUtils.showToastText(3, error);
                break;
            // Unknown codes show ret.error without a prefix, and show nothing when obj is null.
            default:
                ret = (RetInfo) msg.obj;
                if (ret != null) {
                    error = ret.error;
                    MessageUtils.showToastText(3, error);
                }
                break;
        }
        // Reached by every case that ends with break, including code 0 when handleDataError
        // returns false.
        AppUtils.dismissLoading();
    }

    /**
     * Hook read only for code 3; the default false lets the login broadcast go out.
     */
    public boolean shouldSkipLogin() {
        return false;
    }

    /**
     * Hook for code 0; return false to get the generic data-error toast.
     */
    public boolean handleDataError(Message msg) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZL.logMessage("ZimaBaseFragment:onCreate", toString());
        // Created here rather than in the constructor, so the receiver exists only once the
        // fragment is created.
        receiver = new DeviceReceiver();
    }

    @Override
    public void onDestroy() {
        ZL.logMessage("ZimaBaseFragment:onDestroy", toString());
        super.onDestroy();
        // Dismisses any loading indicator still shown, so it does not outlive the fragment.
        AppUtils.dismissLoading();
    }

    @Override
    public void onStart() {
        ZL.logMessage("ZimaBaseFragment:onStart", toString());
        super.onStart();
    }

    @Override
    public void onPause() {
        ZL.logMessage("ZimaBaseFragment:onPause", toString());
        super.onPause();
    }

    @Override
    public void onResume() {
        ZL.logMessage("ZimaBaseFragment:onResume", toString());
        super.onResume();
    }

    @Override
    public void onStop() {
        ZL.logMessage("ZimaBaseFragment:onStop", toString());
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Takes the device manager's current state object for subclasses before they build their
        // views.
        holder = deviceManager.state;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Checks the action again, so an intent with any other action is ignored even if the receiver
     * is registered more broadly.
     */
    class DeviceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaroren.zimaemnew.broadcast.device".equals(action)) {
                // A missing extra gives -1, which goes to onDeviceBroadcast.
                int what = intent.getIntExtra("what", -1);
                if (what == 99) {
                    onSyncRequested();
                }
                else {
                    onDeviceBroadcast(context, intent);
                }
            }
        }
    }
}
