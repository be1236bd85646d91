/*
 * Base for fragments that wraps each subclass's content in a LoadingPage, turns result Messages
 * into toasts and forwards the "com.quaroren.zimaemnew.broadcast.device" broadcast to subclasses.
 * The LoadingPage built in onCreateView calls back into the subclass's createContentView and
 * createPageState. DeviceReceiver routes each device broadcast to onDeviceEvent, except the
 * restart code 99, which goes to onDeviceRestart. Registration is manual: registerDeviceReceiver
 * must be paired with one of the unregister methods, and the registered flag keeps unregistration
 * to once. onResume starts BLE detection for every subclass except HomeFragment.
 */
package com.quaroren.zima.fragment;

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

import com.quaroren.zima.LoadingPage;
import com.quaroren.zima.ZimaApplication;
import com.quaroren.zima.ble.AppManager;
import com.quaroren.zima.ble.AppSettings;
import com.quaroren.zima.ble.BleManager;
import com.quaroren.zima.ble.DeviceManager;
import com.quaroren.zima.ble.ManagerHolder;
import com.quaroren.zima.ble.UpdateManager;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.tools.ViewTools;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.util.EventListener;

public abstract class BaseFragment extends Fragment implements EventListener {
    public Activity activity;
    private LoadingPage loadingPage;
    public ZimaApplication app;
    DeviceManager deviceState;
    private DeviceReceiver deviceReceiver;
    /**
     * True only after registerDeviceReceiver actually registered. The unregister methods check it
     * so they never unregister a receiver that is absent.
     */
    private boolean registered;
    /**
     * A subclass can set this false before registerDeviceReceiver to skip registration entirely.
     */
    protected boolean autoRegister;
    /**
     * Built by createFilter on first use and reused for later registrations.
     */
    private IntentFilter filter;

    {
        // Runs for each instance before the constructor body. It calls getInstance on the manager
        // singletons and keeps DeviceManager in deviceState for subclasses.
        AppManager.getInstance();
        ManagerHolder.getInstance();
        deviceState = DeviceManager.getInstance();
        AppSettings.getInstance();
        UpdateManager.getInstance();
        BleManager.getInstance();
        autoRegister = true;
        registered = false;
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AppUtils.dismissLoading();
            }
        };
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleResult( msg);
            }
        };
    }
    protected abstract View createContentView();
    /**
     * setUserVisibleHint calls this each time the hint is set to visible, so onShown may run more
     * than once.
     */
    protected void onUserVisible(){
        onShown();
    }
    protected void onShown() {

    }
    protected abstract LoadingPage.PageState createPageState();
    /**
     * msg.arg1 selects the toast. 0 shows a data error unless isResultOk returns true, which is
     * the default. 1, 2 and 6 append RetInfo.error when msg.obj holds one. 3 broadcasts a login
     * request unless isLoginExempt. 4 reports a network error. 5 and unknown codes toast
     * RetInfo.error only when msg.obj is non-null. Example: arg1 2 with error "x" toasts the
     * database-error text plus ":x". The two early returns skip the final dismissLoading.
     * getString needs the fragment attached.
     */
    public void handleResult(Message msg) {
        RetInfo r = null;
        String error ;
        switch (msg.arg1) {
            case 0:
                if (isResultOk(msg)) {
                    return;
                }
                error = getString(R.string.toast_err_data);
                MessageUtils.showToastText(3, error);
                break;
            case 1:
                 // msg.obj must be a RetInfo or null here; any other type throws
                 // ClassCastException.
                 r = (RetInfo)msg.obj;
                 if (r != null) {
                     error = getString(R.string.toast_err_data) + ":" + r.error;
                 } else
                    error = getString(R.string.toast_err_data);
                MessageUtils.showToastText(3, error);
                break;
            case 2:
                 r = (RetInfo)msg.obj;
                if (r != null)
                    error = getString(R.string.toast_err_db) + ":" + r.error;
                else
                    error = getString(R.string.toast_err_db);
                MessageUtils.showToastText(3, error);
                break;

            case 3:

                if (isLoginExempt()) {
                    return ;
                }
                MessageUtils.showToastText(3, getString(R.string.caption_no_login));
                Intent intent = new Intent("www.quaroren.com.login_service");
                ZimaApplication.getGlobalContext().sendBroadcast(intent);
                break;

            case 4:
                ZL.error("ZimaBaseFragment", "+++++++++++++++++" + getString(R.string.toast_err_net));
                error = getString(R.string.toast_err_net);
                MessageUtils.showToastText(3, error);
                break;
            case 6:
                r = (RetInfo)msg.obj;
                if (r != null) {
                    error = getString(R.string.toast_err_pwd) + ":" + r.error;
                } else
                    error = getString(R.string.toast_err_pwd);
                MessageUtils.showToastText(3, error);
                break;

            case 5:
            default:
                r = (RetInfo)msg.obj;
                if (r != null) {
                    error = r.error;
                    MessageUtils.showToastText(3, error);
                }

                break;
        }
        AppUtils.dismissLoading();
    }


    /**
     * Returns the same filter instance on every call after the first.
     */
    private IntentFilter createFilter() {
        if (filter == null) {
            filter = new IntentFilter();
            filter.addAction("com.quaroren.zimaemnew.broadcast.device");
        }
        return filter;
    }
    public void onDeviceRestart(){

    }
    public abstract void onDeviceEvent(Context context, Intent intent);
    public boolean isResultOk(Message msg) {
        return true;
    }
    public boolean isLoginExempt() {
        return false;
    }

    /**
     * Drops any other action. A missing "what" extra reads as -1 and still goes to onDeviceEvent;
     * only 99 is diverted to onDeviceRestart.
     */
    class DeviceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.quaroren.zimaemnew.broadcast.device".equals(action)){
                int what = intent.getIntExtra("what", -1);
                if ( what == 99){
                    onDeviceRestart();
                    return;
                }
                onDeviceEvent(context, intent);

            }

        }
    }
    /**
     * Registers on the given activity only when autoRegister is true. The matching unregister must
     * target the same activity.
     */
    public void registerDeviceReceiver(Activity act){
        if (autoRegister) {
            deviceReceiver = new DeviceReceiver();

            act.registerReceiver(deviceReceiver, createFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
            registered = true;
        }
    }
    /**
     * Calls reload on the LoadingPage. It does nothing before onCreateView has built the page.
     */
    public void hideLoadingPage() {
        if (loadingPage!= null) {
            loadingPage.reload();
        }
    }
    /**
     * Uses getActivity(), so it must run while the fragment is attached to the activity it
     * registered with. The flag is cleared whether or not anything was unregistered.
     */
    public void unregisterDeviceReceiver(){
        if (registered) {
            getActivity().unregisterReceiver(deviceReceiver);
        }
        registered = false;
    }
    public void unregisterDeviceReceiverFrom(Activity act){
        if (registered) {
            act.unregisterReceiver(deviceReceiver);
        }
        registered = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The LoadingPage is kept across view recreation. Later calls pass it through
        // ViewTools.detach before returning the same instance.
        if(loadingPage == null){
            loadingPage = new LoadingPage(activity) {

                @Override
                public View createContentView() {

                    // BaseFragment.this is required here. The anonymous LoadingPage has its own
                    // createContentView, and an unqualified call would recurse into it.
                    return BaseFragment.this.createContentView();
                }

                @Override
                protected PageState loadData() {
                    return createPageState();
                }

            };
        }else{
            ViewTools.detach(loadingPage);
        }

        return loadingPage;
    }
    @Override
    public void onDestroy() {

        ZL.logMessage("ZimaBaseFragment:onDestroy", toString());
        super.onDestroy();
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
        // HomeFragment starts BLE detection itself in its own onResume, with different arguments.
        if ((this instanceof HomeFragment))
            return;

        AppUtils.startBleDetect(false,false);

    }
    @Override
    public void onStart() {


        ZL.logMessage("ZimaBaseFragment:onStart", toString());
        super.onStart();
    }
    @Override
    public void onStop() {

        ZL.logMessage("ZimaBaseFragment:onStop", toString());
        super.onStop();
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each call with a visible hint triggers onUserVisible, including repeated calls while
        // already visible.
        if(getUserVisibleHint()){
            onUserVisible();
        }
    }
}
