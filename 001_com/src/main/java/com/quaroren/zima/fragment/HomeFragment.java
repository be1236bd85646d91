/*
 * Builds the home screen from lock, task, order and key panels placed in fixed containers, and
 * reacts to device broadcasts forwarded by BaseFragment. Device events drive a lock update: a
 * ready event starts the upload through deviceState, and progress events rewrite one reused
 * progress dialog. Finish and failure events close the dialog, release the screen-on flag and show
 * a dialog. Events 4 and 8388608 refresh the lock panel's battery view. createContentView must run
 * before events or onResume touch lockContainer, lockPanel or app. onDestroy calls unregister on
 * the lock, task and key panels.
 */
package com.quaroren.zima.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.quaroren.zima.LoadingPage;
import com.quaroren.zima.ZimaApplication;
import com.quaroren.zima.atool.HomeLockHolder;
import com.quaroren.zima.atool.HomePermissionView;
import com.quaroren.zima.atool.HomeTaskView;
import com.quaroren.zima.atool.OperateHolder;
import com.quaroren.zima.ble.DeviceManager;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

public class HomeFragment extends BaseFragment {

    private FrameLayout lockContainer;
    private HomeLockHolder lockPanel;
    private FrameLayout taskContainer;
    private HomeTaskView taskPanel;
    private FrameLayout orderContainer;
    private FrameLayout keyContainer;
    private HomePermissionView keyPanel;
    /**
     * Created on first use with that call's context, and reused for every later progress text.
     */
    private Dialog progressDialog;
    private LocalDatabase deviceInfo;
    private void startUpdate() {

        // Any request status other than 0 leaves the update unstarted. app is set in
        // createContentView, so it must have run first.
        if (app.currentDeviceRequest.status != 0)
            return;
        // 启动电子锁的升级
        setScreenAwake(true);
        showProgressById(getActivity(), R.string.ui_title_update_start_device);
        deviceState.uploadFile(app.currentDeviceRequest);
    }
    private void setScreenAwake(boolean  on) {
        lockContainer.setKeepScreenOn(on);
    }
    private void showProgressById(Context ctx, int id) {

        String text = ctx.getResources().getString(id);
        showProgressText(ctx,  text);
    }
    private void showProgressText(Context ctx, String text) {

        // Only the first call builds the dialog; later calls just change its text.
        if (progressDialog == null) {
            progressDialog = new Dialog( ctx, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }

        MessageUtils.showLoadingDialog(ctx, progressDialog, text);
    }
    private void refreshLock() {
        if (lockPanel == null)
            return;
        DeviceManager deviceState = this.deviceState;
        // Counts as connected only when connectState is nonzero and the wired device has a name
        // StringUtils2.isEmpty accepts. For example, state 2 with an empty name is still drawn as
        // not connected.
        boolean connected = deviceState.state.connectState != 0
                && !StringUtils2.isEmpty(deviceState.wiredDevice.deviceName);
        boolean updateRequired = deviceState.wiredDevice.hasExtra;
        int batteryPercent = deviceState.wiredDevice.getStatus();
        lockPanel.updateBattery(connected, updateRequired, batteryPercent);
    }

    @Override
    protected View createContentView() {
        View rootView = View.inflate(
                ZimaApplication.getGlobalContext(), R.layout.fragment_home,
                null);
        // app is first assigned here, and startUpdate reads currentDeviceRequest from it.
        app = (ZimaApplication) getActivity().getApplication();

        lockContainer = (FrameLayout) rootView.findViewById(R.id.home_lock);
        lockPanel = new HomeLockHolder(activity);
        lockPanel.setData(null);
        lockContainer.addView(lockPanel.getView2());

        taskContainer = (FrameLayout) rootView.findViewById(R.id.home_task);
        taskPanel = new HomeTaskView(activity);
        taskPanel.setData(null);
        taskContainer.addView(taskPanel.getView2());

        orderContainer = (FrameLayout) rootView.findViewById(R.id.home_order);
        OperateHolder orderPanel = new OperateHolder(activity);
        orderPanel.setData(null);
        orderContainer.addView(orderPanel.getView2());

        keyContainer = (FrameLayout) rootView.findViewById(R.id.home_key);
        keyPanel = new HomePermissionView(activity);
        keyPanel.setData(null);
        keyContainer.addView(keyPanel.getView2());
        deviceInfo = LocalDatabase.getInstance(getActivity());
        // Needs both deviceInfo and keyContainer, so it must run after both are set.
        updateLockVisibility();
        return rootView;
    }
    @Override
    protected LoadingPage.PageState createPageState() {
        return LoadingPage.PageState.success;
    }
    @Override
    public void onDeviceRestart() {
        // Redraws battery state before calling the base hook, which does nothing.
        refreshLock();
        super.onDeviceRestart();
    }

    @Override
    public void onDeviceEvent(Context context, Intent intent) {
        int what = intent.getIntExtra("what", -1);
        int arg1 = intent.getIntExtra("arg1", -1);
        int arg2 =   intent.getIntExtra("arg2", -1);

        String str1 =intent.getStringExtra("str1") ;
        String str2 = intent.getStringExtra("str2") ;
        // a failed update step or a failed update ends the update with an error
        if (arg1 != 0) {
            // With a nonzero arg1, every other code returns without action. This includes the
            // -1879048186 ready event, so a failed ready event never starts an update.
            if (what == Integer.MIN_VALUE || what == 1073741824) {
                dismissProgress();
                setScreenAwake(false);
                MessageUtils.showConfirmDialog(getActivity(), 3,
                        getString(R.string.info_error_comm),
                        getString(R.string.ui_hint_update_err_deivce), null,
                        null);
            }
            return;
        }
        switch (what) {
            // update finished
            case Integer.MIN_VALUE:
                dismissProgress();
                setScreenAwake(false);
                MessageUtils.showToastText(0,
                        getString(R.string.ui_hint_update_ok_deivce));
                MessageUtils
                        .showConfirmDialog(
                                getActivity(),
                                0,
                                getString(R.string.ui_hint_update_ok_deivce),
                                getString(R.string.ui_hint_update_ok_deivce),
                                null, null);
                break;
            // update progress in percent
            case 1073741824:
                String info = getString(R.string.ui_title_update_start_device);
                // Example: arg2 45 shows the start text followed by " 45%". A missing arg2 extra
                // shows "-1%".
                info += " " + arg2 + "%";
                showProgressText(getActivity(), info);
                break;
            // device is ready, start the update
            case -1879048186:
                if (arg1 == 0)
                    startUpdate();
                break;

            case 4:
            case 8388608:
                // Both codes only redraw the battery view and never touch the update dialog.
                refreshLock();
                break;
        }
    }
    public void dismissProgress() {
        MessageUtils.dismissDialog(progressDialog);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated( savedInstanceState);
        hideLoadingPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These panels exist only after createContentView, which onDestroy relies on.
        lockPanel.unregister();
        taskPanel.unregister();
        keyPanel.unregister();
    }
    @Override
    public void onResume() {

       // Battery state is refreshed before super.onResume. The base skips BLE detection for this
       // class, so detection is started here with its first argument true.
       refreshLock();

        super.onResume();

        AppUtils.startBleDetect(true,false);
    }


    /*
     * Hides the key panel for user type 0 when the local data asks for it.
     */
    public void updateLockVisibility(){
        // Acts only for user type 0 and only ever hides the key container. Nothing here makes it
        // visible again for this view.
        if (SharedPreferencesTools.getUserType() == 0){
            if(AppUtils.shouldHideKeys(deviceInfo)){
                keyContainer.setVisibility(View.INVISIBLE);
            }
        }
    }


}
