/*
 * Runs the offline key tools screen. It connects to a key over Bluetooth and hosts three tool
 * panels: offline authorizations, key logs and lock logs. Panel actions arrive as broadcasts in
 * ToolActionReceiver and become device requests, and every reply comes back through procDeviceMsg.
 * The requestType field records which tool started a request, so a shared reply can be saved
 * silently, shown in a dialog or followed by another query. Authorization download is a chain: a
 * time-window dialog filters stored authorizations, the user picks some, and each add reply or
 * "already exists" error advances downloadIndex and sends the next one.
 */
package com.quaroren.zima;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.quaroren.zima.adapter.AuthListAdapter;
import com.quaroren.zima.adapter.KeyAuthIntervalAdapter;
import com.quaroren.zima.adapter.KeyLogAdapter;
import com.quaroren.zima.adapter.LockLogAdapter;
import com.quaroren.zima.atool.LockLogTool;
import com.quaroren.zima.atool.LogTool;
import com.quaroren.zima.atool.OfflineToolsHolder;
import com.quaroren.zima.ble.BleManager;
import com.quaroren.zima.data.entity.BleDevice;
import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.Config;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.KeyAuthInterval;
import com.quaroren.zima.data.entity.KeyDist;
import com.quaroren.zima.data.entity.KeyOperLog;
import com.quaroren.zima.data.entity.Keys;
import com.quaroren.zima.data.entity.LockAuth;
import com.quaroren.zima.data.entity.LockAuth2;
import com.quaroren.zima.data.entity.LockNKey;
import com.quaroren.zima.data.entity.LockOperLog;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.OperFuncAuth;
import com.quaroren.zima.data.entity.Operator;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.tools.CipherTools;
import com.quaroren.zima.tools.DateTimePickerDialogHelper;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.tools.SoundPlayer;
import com.quaroren.zima.tools.StateCallback;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * deviceManager, appManager, commState, hideDlg and zimaBaseShowPwd are not declared here and are
 * inherited from ZimaBaseActivity. The class is its own click listener only for the single sync
 * button.
 */
public class AToolsActivity extends ZimaBaseActivity implements View.OnClickListener {


    /**
     * The button's text color doubles as the connection state. -1 (Color.WHITE) means disconnected
     * and write_red means connected, and onClick reads the color to choose between connecting and
     * disconnecting.
     */
    private Button syncButton;
    /**
     * Registered in initViews and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private ToolActionReceiver receiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atools);
        bleManager = BleManager.getInstance();
        dataAccess = LocalDatabase.getInstance(this);
        // dataAccess must be set first because initViews passes it to AppUtils.shouldHideOffline.
        initViews();

        // These lists are loaded once when the screen is created and are not refreshed.
        // filterAuths and the find methods read these snapshots, while downloadNextAuth queries
        // the NKeys again.
        lockAuths = dataAccess.getLockAuths();
        nKeys = dataAccess.getAuthLockNKeys();
        stations = dataAccess.getStations();
        devices = dataAccess.getDevices();
        operators = dataAccess.getOperators();
        loginUser = dataAccess.getLoginUser();

        // Must be non-null before the auth dialog's OK handler or procDeviceMsg calls
        // downloadNextAuth on it.
        pendingAuths = new ArrayList<>();

        // 0 means no tool request is pending, and while it stays 0 the key log reply in
        // procDeviceMsg is ignored.
        requestType = 0;
        // Drops any existing GATT link so the screen starts disconnected, matching the sync
        // button's initial state.
        bleManager.disconnectGatt();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each registration made in initViews and by the three tool holders is undone here;
        // skipping one would leak a receiver tied to a destroyed activity.
        unregisterReceiver(receiver);
        // Clears the connecting flag that the lock log actions set before calling getBleState.
        KeyService.connecting = false;
        offlineView.unregister();
        logView.unregisterLogReceiver();
        authView.unregisterLogReceiver();
        // Sends the log upload broadcast on leaving the screen, so whatever listens for it can act
        // on the logs collected here.
        Intent logUpLoadIntent = new Intent("www.quaroren.com.a_tools_uplog_broadcast");
        sendBroadcast(logUpLoadIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // syncMode is true only while this screen is in the foreground; onResume sets it back.
        KeyService.syncMode = false;
    }


    @Override
    public void onResume() {
        super.onResume();
        KeyService.syncMode = true;
    }

    private void initViews() {
        FrameLayout ll = findViewById(R.id.atools_Offline);
        FrameLayout ll2 = findViewById(R.id.atools_log);
        FrameLayout ll4 = findViewById(R.id.atools_lock_log);

        // The lock log panel is hidden only in offline mode when wakeup is off, and the toolbar
        // title changes to match.
        if (AppUtils.isOfflineMode() && !KeyService.wakeupEnabled ) {
            MessageUtils.setupToolbar(this, getString(R.string.title_offline_key), -1, true);
            ll4.setVisibility(View.GONE);
        } else {
            MessageUtils.setupToolbar(this, getString(R.string.title_offline_key1), -1, true);
            ll4.setVisibility(View.VISIBLE);
        }

        syncButton = findViewById(R.id.btn);
        syncButton.setOnClickListener(this);

        // Each tool holder gets setData(null) before its view is added to its frame.
        offlineView = new OfflineToolsHolder(this);
        offlineView.setData(null);
        ll.addView(offlineView.getView2());
        // The offline panel is still built and registered even when hidden, so onDestroy can
        // always call unregister on it.
        if (AppUtils.shouldHideOffline(dataAccess)) {
            ll.setVisibility(View.GONE);
        }


        logView = new LogTool(this);
        logView.setData(null);
        ll2.addView(logView.getView2());

        authView = new LockLogTool(this);
        authView.setData(null);
        ll4.addView(authView.getView2());

        // Every action added here has a case in ToolActionReceiver. RECEIVER_NOT_EXPORTED keeps
        // other apps from delivering these actions.
        receiver = new ToolActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("a_tools_offline_0");
        filter.addAction("a_tools_offline_1");
        filter.addAction("a_tools_offline_2");
        filter.addAction("a_tools_offline_3");
        filter.addAction("a_tools_log_0");
        filter.addAction("a_tools_log_1");
        filter.addAction("a_tools_log_2");
        filter.addAction("a_tools_lock_log_0");
        filter.addAction("a_tools_lock_log_1");
        filter.addAction("a_tools_lock_log_2");
        filter.addAction("www.quaroren.com.unlock_retry");
        filter.addAction("device_ble_disconnected");
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Sends pendingAuths at downloadIndex to the key as one KeyAuthInterval. It does not advance
     * the index itself: procDeviceMsg increments it on the add reply or on an "already exists"
     * error and calls back here. When the index reaches the list size, progress is set to full, a
     * finish toast appears and the selection dialog closes. Example: three selected auths give
     * sends at index 0, 1 and 2, and the fourth call sees 3 >= 3 and finishes.
     */
    private void downloadNextAuth(List<LockAuth2> pendingAuths) {
        if (downloadIndex >= pendingAuths.size()) {
            updateProgress(downloadIndex);
            MessageUtils.showToastText(0, getString(R.string.em_downfinish));
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        // Not an else branch, but after the finish block the index is past the end, so nothing
        // more is sent.
        if (downloadIndex < pendingAuths.size()) {
            LockAuth2 la2 = pendingAuths.get(downloadIndex);
            KeyAuthInterval ka2 = new KeyAuthInterval();

            String operId = la2.operId;
            String lockId = la2.lockId;
            // Stays 0 unless the authorization's operator number matches the logged-in user.
            int workerId = 0;

            LoginUser lu = this.getLoginUser();
            if (lu != null && lu.getOperatorNo().equals(operId)) {
                workerId = lu.getOperatorId();
            }

            String encryptedNkey = null;
            String timeStart;

            // Reads the NKeys fresh and encrypts the one for this lock; if several rows share the
            // lockId, the last one wins.
            List<LockNKey> nKeys = dataAccess.getAuthLockNKeys();
            for (LockNKey nk : nKeys) {
                if (StringUtils2.isStringEqual(nk.lockId, lockId)) {
                    encryptedNkey = CipherTools.encrypt(nk.getLockNKey());
                }
            }

            // Missing or unparsable times become 0 ms, so a null start never raises the window
            // start and a null end always lowers its end.
            Timestamp start = AppUtils.toTimestamp(la2.authValue1);
            Timestamp end = AppUtils.toTimestamp(la2.authValue2);
            long lStart = start == null ? 0 : start.getTime();
            long lEnd = end == null ? 0 : end.getTime();

            Timestamp timestampStart = AppUtils.toTimestamp(startTime);
            Timestamp timestampEnd = AppUtils.toTimestamp(endTime);
            long lstart = timestampStart == null ? 0 : timestampStart.getTime();
            long lend = timestampEnd == null ? 0 : timestampEnd.getTime();

            // Clips the chosen window to the authorization's own period. Example: chosen
            // 10:00–12:00 and auth 11:00–20:00 give 11:00–12:00, because 11:00 is later than 10:00
            // and 20:00 is not earlier than 12:00.
            timeStart = startTime;
            String timeEnd = endTime;

            if (lStart > lstart) {
                timeStart = StringUtils2.formatDateTime(start);
            }
            if (lEnd < lend) {
                timeEnd = StringUtils2.formatDateTime(end);
            }

            ka2.NKey = encryptedNkey;
            ka2.start = AppUtils.toTimestamp(timeStart);
            ka2.end = AppUtils.toTimestamp(timeEnd);
            ka2.workerId = workerId;
            ka2.lockId = lockId;

            // Only a non-empty key is sent. Otherwise the progress dialog closes and the chain
            // stops, because no reply will advance it.
            if (!ka2.NKey.isEmpty()) {
                deviceManager.syncKeyAuth(ka2);
                // Progress is drawn before this send completes, so the first send shows 0% and the
                // fourth of four shows 75%.
                updateProgress(downloadIndex);
            } else {
                dismissProgress();
            }
        }
    }


    /**
     * Always begins at the current downloadIndex, which the OK handler resets to 0 first.
     */
    private void startDownload(List<LockAuth2> pendingAuths) {
        downloadNextAuth(pendingAuths);
    }

    /**
     * Shows the filtered authorizations with check states held on the LockAuth2 objects
     * themselves. The item, all and noall handlers edit those flags and refresh the adapter, and
     * OK copies the checked ones into pendingAuths. The dialog is stored in the dialog field so
     * downloadNextAuth and the time dialog's cancel can close it.
     */
    private void showAuthDialog(ArrayList<LockAuth2> auths) {
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myview = mLayoutInflater.inflate(R.layout.dialog_show_down_nkey, findViewById(R.id.layout_myview));
        ListView myListView = myview.findViewById(R.id.mylistview);

        final AuthListAdapter mySimpleAdapter = new AuthListAdapter(this, auths, myListView, dataAccess);

        myListView.setAdapter(mySimpleAdapter);

        TextView allButton = myview.findViewById(R.id.all);
        TextView noallButton = myview.findViewById(R.id.noall);
        TextView okButton = myview.findViewById(R.id.ok);
        TextView cancelButton = myview.findViewById(R.id.cancel);

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        mDialogBuilder.setView(myview);
        dialog = mDialogBuilder.create();

        dialog.setTitle(getString(R.string.atools_down_offline_auth));

        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles only the tapped row; the adapter reads isChecked on its next draw.
                auths.get(position).isChecked = !auths.get(position).isChecked;
                ZL.logMessage("AToolsActivity", auths.get(position).toString());
                mySimpleAdapter.notifyDataSetChanged();
            }
        });

        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (LockAuth2 auth : auths) {
                    auth.isChecked = true;
                }
                mySimpleAdapter.notifyDataSetChanged();
            }
        });

        noallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (LockAuth2 auth : auths) {
                    // Inverts every item's current check state.
                    auth.isChecked = !auth.isChecked;
                }
                mySimpleAdapter.notifyDataSetChanged();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each OK press starts a fresh run from the first selected item.
                downloadIndex = 0;
                if (pendingAuths.size() != 0) {
                    pendingAuths.clear();
                }

                // Selection order follows list order, so authorizations download top to bottom.
                for (LockAuth2 auth : auths) {
                    if (auth.isChecked) {
                        pendingAuths.add(auth);
                    }
                }

                // With nothing checked the dialog stays open and only a toast appears.
                if (pendingAuths.size() == 0) {
                    MessageUtils.showToastText(0, getString(R.string.atools_cho_auth_down));

                } else {
                    // showProgressWithCount sets totalCount, which updateProgress divides by, so
                    // it must run before the first send.
                    showProgressWithCount(AToolsActivity.this, pendingAuths.size());
                    startDownload(pendingAuths);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        // Back cancels the dialog, but a touch outside does not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows lock operation logs read from the key; type is the requestType that led here. Type 21
     * hides OK, making the dialog view-only. OK saves the logs, reports the count, broadcasts
     * device_ble_connected and, for type 2222, reads the lock-side status. Cancel broadcasts a
     * disconnect only for type 111.
     */
    private void showOperLogDialog(final ArrayList<LockOperLog> logs, final int type) {
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myview = mLayoutInflater.inflate(R.layout.dialog_show_main, findViewById(R.id.layout_myview));

        ListView myListView = myview.findViewById(R.id.mylistview);
        LockLogAdapter mySimpleAdapter = new LockLogAdapter(this, logs, dataAccess);

        myListView.setAdapter(mySimpleAdapter);
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        mDialogBuilder.setView(myview);
        final AlertDialog alertDialog = mDialogBuilder.create();

        alertDialog.setTitle(R.string.operation_log);

        TextView okButton = myview.findViewById(R.id.ok);
        TextView cancelButton = myview.findViewById(R.id.cancel);
        if (type == 21) {
            okButton.setVisibility(View.INVISIBLE);
        } else {
            okButton.setVisibility(View.VISIBLE);
        }

        cancelButton.setVisibility(View.VISIBLE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(AToolsActivity.this);

                // Logs are saved before any toast. An empty list still calls saveOperLogs and then
                // shows the no-data toast.
                AppUtils.saveOperLogs(dataAccess, logs);

                if (logs.size() == 0) {
                    MessageUtils.showToastText(0, getString(R.string.atools_no_data));
                } else {
                    MessageUtils.showToastText(0, getString(R.string.atools_col_cplt));
                }
                // Shown in addition to the completion toast, so more than 200 logs give two
                // toasts.
                if ( logs.size() > 200) {
                    MessageUtils.showToastText(0, getString(R.string.key_more_than_200));
                }

                dismissProgress();
                alertDialog.dismiss();

                Intent connectIntent = new Intent("device_ble_connected");
                sendBroadcast(connectIntent);

                if (type == 2222) {
                    deviceManager.readBleStatus();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 111) {
                    Intent disconnectIntent = new Intent("device_ble_disconnected");
                    sendBroadcast(disconnectIntent);
                }
                alertDialog.dismiss();
            }
        });

        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        // If the key has dropped, no dialog is shown. The disconnect broadcast then reaches
        // ToolActionReceiver, which resets the sync button to its disconnected look.
        if (AppUtils.isDeviceConnected( )) {
            alertDialog.show();
        } else {
            Intent disconnectIntent = new Intent("device_ble_disconnected");
            sendBroadcast(disconnectIntent);
        }

    }


    /**
     * Key-side counterpart of showOperLogDialog. Type 11 hides OK, and type 222 follows the save
     * with queryStatus instead of readBleStatus. Here the connected broadcast is sent before the
     * dialog closes.
     */
    private void showKeyOperLogDialog(final ArrayList<KeyOperLog> logs, final int type) {
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myview = mLayoutInflater.inflate(R.layout.dialog_show_main, findViewById(R.id.layout_myview));

        ListView myListView = myview.findViewById(R.id.mylistview);
        KeyLogAdapter mySimpleAdapter = new KeyLogAdapter(this, logs, dataAccess);

        myListView.setAdapter(mySimpleAdapter);
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        mDialogBuilder.setView(myview);
        final AlertDialog alertDialog = mDialogBuilder.create();

        alertDialog.setTitle(R.string.operation_log);

        TextView okButton = myview.findViewById(R.id.ok);
        TextView cancelButton = myview.findViewById(R.id.cancel);
        if (type == 11) {
            okButton.setVisibility(View.INVISIBLE);
        } else {
            okButton.setVisibility(View.VISIBLE);
        }
        cancelButton.setVisibility(View.VISIBLE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(AToolsActivity.this);

                AppUtils.saveKeyOperLogs(dataAccess, logs);

                if (logs.size() == 0) {
                    MessageUtils.showToastText(0, getString(R.string.atools_no_data));
                } else {
                    MessageUtils.showToastText(0, getString(R.string.atools_col_cplt));
                }
                if ( logs.size() > 200) {
                    MessageUtils.showToastText(0, getString(R.string.key_more_than_200));
                }

                dismissProgress();

                Intent connectIntent = new Intent("device_ble_connected");
                sendBroadcast(connectIntent);

                alertDialog.dismiss();

                if (type == 222) {
                    deviceManager.queryStatus();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 111) {
                    Intent disconnectIntent = new Intent("device_ble_disconnected");
                    sendBroadcast(disconnectIntent);
                }
                alertDialog.dismiss();
            }
        });

        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        if (AppUtils.isDeviceConnected( )) {
            alertDialog.show();
        } else {
            Intent disconnectIntent = new Intent("device_ble_disconnected");
            sendBroadcast(disconnectIntent);
        }

    }

    /**
     * Lists authorization intervals read from the key. OK starts hidden and is made visible only
     * for type 3, while types 2 and 3 set cancel visible. Unlike the log dialogs, it is shown
     * without checking the connection.
     */
    private void showAuthIntervalDialog(ArrayList<KeyAuthInterval> intervals, int type) {
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myview = mLayoutInflater.inflate(R.layout.dialog_show_main, findViewById(R.id.layout_myview));
        ListView myListView = myview.findViewById(R.id.mylistview);

        KeyAuthIntervalAdapter mySimpleAdapter = new KeyAuthIntervalAdapter(this, intervals, dataAccess);

        myListView.setAdapter(mySimpleAdapter);
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        mDialogBuilder.setView(myview);
        final AlertDialog alertDialog = mDialogBuilder.create();

        alertDialog.setTitle(getString(R.string.atools_offline_auth));

        TextView okButton = myview.findViewById(R.id.ok);
        TextView cancelButton = myview.findViewById(R.id.cancel);

        okButton.setVisibility(View.INVISIBLE);
        if (type == 2) {
            okButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        }

        if (type == 3) {
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.show();

    }

    /**
     * The progress dialog is created once and reused by both show methods and dismissProgress; the
     * context is used only on that first creation.
     */
    private void showProgress(Context context) {
        if (progressDialog == null) {
            progressDialog = new Dialog(context, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }
        MessageUtils.showLoadingDialog(context, progressDialog, getString(R.string.uploading));
    }

    /**
     * Records the total used by updateProgress, then shows the circular style that can display a
     * percentage.
     */
    private void showProgressWithCount(Context context, int count) {
        totalCount = count;

        if (progressDialog == null) {
            progressDialog = new Dialog(context, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }

        MessageUtils.showCircleLoading(context, progressDialog, getString(R.string.uploading), count);
    }

    /**
     * Called freely from many reply branches, including when nothing is showing.
     */
    public void dismissProgress() {
        MessageUtils.dismissDialog(progressDialog);
    }


    /**
     * Handles every device reply. An arg1 other than 0 is an error: it is turned into a message
     * and the method returns before the what switch. With arg1 equal to 0, the what switch picks
     * the reaction, and requestType decides how log and status replies are used.
     */
    @Override
    public void procDeviceMsg(Context context, Intent intent) {
        int what = intent.getIntExtra("what", -1);
        int arg1 = intent.getIntExtra("arg1", -1);
        int arg2 = intent.getIntExtra("arg2", -1);
        String str1 = intent.getStringExtra("str1");
        String str2 = intent.getStringExtra("str2");

        // Fallback for arg1 values not listed below. Example: arg1 7 gives the password error text
        // followed by "7".
        String ret = getString(R.string.atools_pwd_err) + arg1;
        if (arg1 != 0) {
            switch (arg1) {
                case -6:
                    ret = getString(R.string.atools_pwd_err);
                    break;
                case -5:
                    // The sub error code is read from the wired device unless what is one of the
                    // values whose success branches below log lock-side events such as
                    // DEVICE_TEST_LOCK; those read it from the BLE device.
                    int code = deviceManager.wiredDevice.subErrorCode;
                    if (what == -1879048182 || what == 8 || what == -1879048181 || what == -1879048173 || what == -1879048171) {
                        code = deviceManager.bleDevice.subErrorCode;
                    }
                    switch (code) {
                        case 0:
                            ret = getString(R.string.atools_fail);
                            break;
                        case 1:
                            ret = getString(R.string.atools_exsit);
                            break;
                        case 2:
                            ret = getString(R.string.atools_max);
                            break;
                        case 3:
                            ret = getString(R.string.atools_sto_err);
                            break;
                        case 4:
                            ret = getString(R.string.atools_auth_err);
                            break;
                        case 5:
                            ret = getString(R.string.atools_non_existent);
                            break;
                        case 6:
                            ret = getString(R.string.atools_pwd_error);
                            // Code 6 also opens an info dialog, and since arg1 is -5 the toast
                            // below appears as well.
                            MessageUtils.showInfoDialog(3, ret, this);
                            break;
                        case 7:
                            ret = getString(R.string.atools_data_error);
                            break;
                        case 8:
                            ret = getString(R.string.atools_type_error);
                            break;
                        case 9:
                            ret = getString(R.string.atools_no_lock);
                            break;
                        case 10:
                            ret = getString(R.string.atools_len_err);
                            break;
                        case 11:
                            ret = getString(R.string.atools_para_err);
                            break;
                        case 12:
                            ret = getString(R.string.atools_other_err);
                            break;
                        case 13:
                            ret = getString(R.string.atools_no_lock_1);
                            break;
                        case 14:
                            ret = getString(R.string.atools_no_map);
                            break;
                        case 15:
                            ret = getString(R.string.atools_open_unlocking);
                            break;
                        default:
                            // Unlisted codes show the generic text plus the number. Example: code
                            // 20 gives the error code text followed by "20".
                            ret = getString(R.string.atools_err_code) + code;
                            break;
                    }
                    break;
                case -4:
                    ret = getString(R.string.atools_rec_err);
                    break;
                case -3:
                    ret = getString(R.string.atools_data_err);
                    break;
                case -2:
                    ret = getString(R.string.atools_pak_err);
                    break;
                case -1:
                    ret = getString(R.string.atools_head_err);
                    break;
            }


            //授权已存在，继续下载下一条
            if (ret.contains(getString(R.string.atools_exsit))) {
                // The match is on message text, so any ret containing the "exists" string counts.
                // Advancing the index the same way as the success branch lets the chain skip the
                // duplicate.
                downloadIndex = downloadIndex + 1;
                downloadNextAuth(pendingAuths);
                MessageUtils.showToastText(0, ret);
            } else {
                // Any other error ends the download chain, because nothing advances downloadIndex
                // again.
                dismissProgress();
                // The toast is skipped for these arg1 values. -2 gets a message from the switch
                // above but still shows nothing.
                if ((arg1 != 1)
                        && (arg1 != 2)
                        && (arg1 != -2)
                        && (arg1 != -201)
                        && (arg1 != -202)
                        && (arg1 != -100)
                )
                    MessageUtils.showToastText(0, ret);
            }

            // Keeps the success branches below from running for an error reply.
            return;

        }

        // Each case reacts to one kind of reply; the logged names label them.
        switch (what) {
            case 4194304:
                ZL.logMessage("AToolsActivity", "DEVICE_BLE_CONNECTED");
                // Red text is what onClick later treats as connected.
                syncButton.setTextColor(getResources().getColor(R.color.write_red));
                syncButton.setText(R.string.atools_unlink_ble);
                // The reader must point at the BLE notify buffer before setupReader runs.
                appManager.dataReader = bleManager.notifyBuffer;
                commState.setConnected(true);
                appManager.setupReader();
                // A zero delay still defers the time sync and connected broadcast until after this
                // handler returns, on the main handler.
                ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deviceManager.syncTime();
                        Intent connectIntent = new Intent("device_ble_connected");
                        sendBroadcast(connectIntent);
                    }
                }, 0);
                break;

            case 8388608:
                ZL.logMessage("AToolsActivity", "DEVICE_BLE_DISCONNECTED");
                // Also closes any spinner left by a request that will now never get a reply.
                bleManager.disconnectGatt();
                commState.setConnected(false);
                dismissProgress();
                break;

            case -1879048182:
                ZL.logMessage("AToolsActivity", "DEVICE_OPEN_BYNKEY_LOCK");
                dismissProgress();
                break;

            //更改钥匙硬件名,ret = 0,设置成功
            case 32768:
                ZL.logMessage("AToolsActivity", "DEVICE_CHANGE_KEY_HARDWARE_NAME_FINISH");
                dismissProgress();
                break;

            //ret = 0,钥匙测试通讯链接
            case 4:
                ZL.logMessage("AToolsActivity", "DEVICE_TEST_KEY");
                // Decides whether stored key logs are stale. Example: with maxHours 24, a last log
                // time 30 hours ago gives 30×3600000 ≥ 86400000 ms, so 50 items are read and
                // requestType 111 makes the reply save silently.
                long t1 = SharedPreferencesTools.getKeyLogTime();
                long t2 = StringUtils2.getAdjustedTimeMillis();
                if (t2 - t1 >= maxHours * 3600000L) {
                    deviceManager.readItem(50);
                    requestType = 111;
                } else {
                    dismissProgress();
                }
                break;

            case 8:
                // A BLE device without a key cannot supply lock logs, so a warning dialog and a
                // toast appear and the reply goes no further.
                if (!deviceManager.bleDevice.hasKey) {
                    dismissProgress();
                    MessageUtils.showConfirmDialog(this, 0, getString(R.string.warning), getString(R.string.atools_ble_key_no_lock_log), null, null);
                    MessageUtils.showToastText(0, getString(R.string.atools_ble_key_no_lock_log));
                    return;
                }
                ZL.logMessage("AToolsActivity", "DEVICE_TEST_LOCK");

                // Only the lock log requests continue here. 2222 reads 50 lock items for the
                // delete flow, while 21 and 22 first ask the user how many to read.
                if (requestType == 21 || requestType == 22 || requestType == 2222) {
                    ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (requestType == 2222) {
                                deviceManager.queryBleItem(50);
                            } else {
                                if (requestType == 21) {
                                    showGetDialog(getString(R.string.atool_cat100_only), getString(R.string.atool_catall_btn), getString(R.string.atool_cat100_btn));
                                } else if (requestType == 22) {
                                    showGetDialog(getString(R.string.atool_get100_only), getString(R.string.atool_getall_btn), getString(R.string.atool_get100_btn));
                                }
                            }
                        }
                    }, 0);
                } else {
                    dismissProgress();
                }

                break;

            case -1879048171:
                ZL.logMessage("AToolsActivity", "DEVICE_DEL_ALL_LOCKOPERLOG");
                dismissProgress();
                break;

            //下载NKEY成功
            case -1879048179:
                ZL.logMessage("AToolsActivity", "DEVICE_ADD_AUTH");
                // Advances to the next selected authorization. downloadNextAuth finishes the run
                // once the index passes the end.
                downloadIndex = downloadIndex + 1;
                downloadNextAuth(pendingAuths);
                ZL.logMessage("AToolsActivity", pendingAuths.toString());
                break;

            case -1879048175:

                ZL.logMessage("AToolsActivity", "DEVICE_GET_ALL_OPERLOG");
                // Replies that arrive when no tool asked for them are ignored.
                if (requestType == 0) {
                    return;
                }
                ArrayList<KeyOperLog> keyLogs = deviceManager.wiredDevice.logList;

                // 111 comes from the staleness check above: the logs are saved with no dialog and
                // no completion toast.
                if (requestType == 111) {
                    AppUtils.saveKeyOperLogs(dataAccess, keyLogs);
                    dismissProgress();

                    if (keyLogs.size() > 200) {
                        MessageUtils.showToastText(0, getString(R.string.key_more_than_200));
                    }
                    return;
                }

                dismissProgress();
                // 222 comes from the key log delete confirmation: the logs are saved first, then
                // queryStatus runs.
                if (requestType == 222) {
                    AppUtils.saveKeyOperLogs(dataAccess, keyLogs);
                    MessageUtils.showToastText(0, getString(R.string.ui_hint_empty_pwd_ok));
                    deviceManager.queryStatus();
                    return;
                }

                // Other request types, such as 11 and 12, show the logs for the user to review or
                // save.
                showKeyOperLogDialog(keyLogs, requestType);
                ZL.logMessage("AToolsActivity", keyLogs.toString());
                break;

            case -1879048173:
                ZL.logMessage("AToolsActivity", "DEVICE_GET_ALL_OPERLOG");
                // Unlike the key log branch, there is no requestType 0 check here, so a lock log
                // reply is always handled.
                ArrayList<LockOperLog> logs = deviceManager.bleDevice.lockLogs;

                if (requestType == 111) {
                    AppUtils.saveOperLogs(dataAccess, logs);
                    dismissProgress();

                    if (logs.size() > 200) {
                        MessageUtils.showToastText(0, getString(R.string.key_more_than_200));
                    }
                    return;
                }

                dismissProgress();
                // 2222 comes from the lock log delete confirmation: the logs are saved, then
                // readBleStatus runs.
                if (requestType == 2222) {
                    AppUtils.saveOperLogs(dataAccess, logs);
                    MessageUtils.showToastText(0, getString(R.string.ui_hint_empty_pwd_ok));
                    deviceManager.readBleStatus();
                    return;
                }

                showOperLogDialog(logs, requestType);
                ZL.logMessage("AToolsActivity", logs.toString());

                break;

            case -1879048181:
                ZL.logMessage("AToolsActivity", "DEVICE_CHANGE_NKEY_FINISH");
                dismissProgress();
                break;

            case -1879048176:
                ZL.logMessage("AToolsActivity", "DEVICE_GET_ALL_AUTH");
                ArrayList<KeyAuthInterval> intervals = deviceManager.wiredDevice.authList;
                dismissProgress();
                // requestType 2 or 3 from the offline panel decides which buttons the dialog
                // shows.
                showAuthIntervalDialog(intervals, requestType);
                break;

            case -1879048178:
                ZL.logMessage("AToolsActivity", "DEVICE_DEL_ALL_AUTH");
                dismissProgress();
                break;

            case -1879048177:
                ZL.logMessage("AToolsActivity", "DEVICE_DEL_ALL_OPERLOG");
                dismissProgress();
                break;

            case -1879048174:
                ZL.logMessage("AToolsActivity", "DEVICE_CHANGE_KEY_TIME");
                // This branch leaves the progress dialog as it is.
                AppUtils.updateKeyTime(dataAccess, deviceManager);
                break;

        }
    }

    /**
     * Turns panel actions into requests or confirmation dialogs. Each action that reads from the
     * device first sets requestType, so the reply branch in procDeviceMsg knows what to do with
     * the result.
     */
    private class ToolActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for every action, so a spinner from an earlier step always closes before the
            // next dialog or request.
            dismissProgress();
            String action = intent.getAction();
            switch (action) {
                case "a_tools_offline_0":
                    AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(AToolsActivity.this, R.style.AlertDialogTheme);
                    mDialogBuilder.setCancelable(true);
                    mDialogBuilder.setTitle(R.string.warning);
                    mDialogBuilder.setMessage(R.string.atools_del_all_auth);
                    mDialogBuilder.setPositiveButton(R.string.ok2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress(AToolsActivity.this);
                            deviceManager.getInfo();
                        }
                    });

                    mDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissProgress();
                        }
                    });
                    mDialogBuilder.show();
                    break;
                case "a_tools_offline_1":
                    // The download is cancelled when the stored time is invalid or expired; each
                    // case shows a toast and an info dialog and closes the other dialogs.
                    if (!AppUtils.isTimeValid( dataAccess)) {
                        String msg = getString(R.string.time_error_down_cancel);
                        MessageUtils.showToastText(0, msg);
                        MessageUtils.showInfoDialog(3, msg, AToolsActivity.this);
                        hideDlg();
                        dismissProgress();
                        return;
                    }
                    if (AppUtils.isTimeExpired( dataAccess)) {
                        String msg = getString(R.string.timeout_error_down_cancel);
                        MessageUtils.showToastText(0, msg);
                        MessageUtils.showInfoDialog(3, msg, AToolsActivity.this);
                        hideDlg();
                        dismissProgress();
                        return;
                    }

                    showTimeSelectDialog();
                    break;
                case "a_tools_offline_2":
                    // Both offline read actions make the same device call; only requestType
                    // differs, and the auth list dialog reads it later.
                    requestType = 2;
                    showProgress(AToolsActivity.this);
                    deviceManager.readStatus();
                    break;
                case "a_tools_offline_3":
                    requestType = 3;
                    showProgress(AToolsActivity.this);
                    deviceManager.readStatus();
                    break;
                case "a_tools_log_0":
                    // Deleting logs needs function 300 at level 1; any other level only gets a
                    // toast.
                    if (dataAccess.getFuncLevel(300) != 1) {
                        MessageUtils.showToastText(0, getString(R.string.error_no_auth));
                        return;
                    }

                    mDialogBuilder = new AlertDialog.Builder(AToolsActivity.this, R.style.AlertDialogTheme);
                    mDialogBuilder.setCancelable(true);
                    mDialogBuilder.setTitle(R.string.warning);
                    mDialogBuilder.setMessage(R.string.atools_del_all_unlock_log);
                    mDialogBuilder.setPositiveButton(R.string.ok2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress(AToolsActivity.this);
                            // The delete flow first reads the logs; requestType 222 makes the
                            // reply save them and then query status.
                            deviceManager.readItem(100);
                            requestType = 222;
                        }
                    });

                    mDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissProgress();
                        }
                    });
                    mDialogBuilder.show();
                    break;
                case "a_tools_log_1":
                    // Types 11 and 12 both let the user choose a 100-item read or readInfo. For
                    // type 11 the key log dialog hides OK.
                    requestType = 11;
                    showCatDialog(context.getString(R.string.atool_cat100_only), context.getString(R.string.atool_catall_btn), getString(R.string.atool_cat100_btn));
                    break;
                case "a_tools_log_2":
                    requestType = 12;
                    showCatDialog(context.getString(R.string.atool_get100_only), context.getString(R.string.atool_getall_btn), getString(R.string.atool_get100_btn));
                    break;
                case "a_tools_lock_log_0":
                    if (dataAccess.getFuncLevel(300) != 1) {
                        MessageUtils.showToastText(0, getString(R.string.error_no_auth));
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(AToolsActivity.this, R.style.AlertDialogTheme);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.atools_del_all_unlock_lock_log);
                    builder.setPositiveButton(R.string.ok2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress(AToolsActivity.this);
                            // connecting is raised before getBleState. The DEVICE_TEST_LOCK reply
                            // then sees 2222 and reads 50 lock items.
                            KeyService.connecting = true;
                            deviceManager.getBleState();
                            requestType = 2222;
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissProgress();
                        }
                    });
                    builder.show();
                    break;
                case "a_tools_lock_log_1":
                    // For 21 and 22 the DEVICE_TEST_LOCK reply opens showGetDialog instead of
                    // reading at once.
                    requestType = 21;
                    showProgress(AToolsActivity.this);
                    KeyService.connecting = true;
                    deviceManager.getBleState();
                    break;
                case "a_tools_lock_log_2":
                    requestType = 22;
                    KeyService.connecting = true;
                    deviceManager.getBleState();
                    showProgress(AToolsActivity.this);
                    break;
                case "www.quaroren.com.unlock_retry":
                    AlertDialog.Builder ad = new AlertDialog.Builder(AToolsActivity.this, R.style.AlertDialogTheme);
                    ad.setCancelable(true);
                    ad.setTitle(R.string.atools_no_lock);
                    ad.setMessage(getString(R.string.retry1));

                    ad.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An exception while showing progress is only logged, so getBleState
                            // still runs.
                            try {
                                showProgress(AToolsActivity.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            deviceManager.getBleState();
                        }
                    });

                    ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissProgress();
                            KeyService.retryCount = 0;
                        }
                    });

                    // The retry dialog appears while retryCount is at most 3. Example: a count of
                    // 4 gives a toast and resets the count to 0 without asking.
                    int count = KeyService.retryCount;
                    if (count <= 3) {
                        ad.show();
                    } else {
                        dismissProgress();
                        MessageUtils.showToastText(3, getString(R.string.retry1));
                        KeyService.retryCount = 0;
                    }
                    break;
                case "device_ble_disconnected":
                    // Restoring the -1 text color makes the next button press connect again.
                    syncButton.setText(getString(R.string.atools_link_ble));
                    syncButton.setTextColor(-1);
                    bleManager.disconnectGatt();
                    break;
            }
        }
    }

    /**
     * Needs Bluetooth on; otherwise it only asks the system to enable it. It then branches on the
     * button's text color: -1 connects to the saved key MAC or, with no MAC, opens KeyActivity to
     * pick one, and red disconnects.
     */
    @Override
    public void onClick(View v) {
        if (!bleManager.isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        } else {

            if (syncButton.getCurrentTextColor() == -1) {
                if (! SharedPreferencesTools.getKeyMac().isEmpty()) {
                    showProgress(this);
                    connectBle(false);
                } else {
                    MessageUtils.showToastText(0, getString(R.string.findkey));
                    startActivityForResult(new Intent(AToolsActivity.this, KeyActivity.class), 222);

                    dismissProgress();
                }
            } else if (syncButton.getCurrentTextColor() == getResources().getColor(R.color.write_red)) {
                // The disconnect broadcast also reaches this activity's own receiver, which calls
                // disconnectGatt again and resets the same button state.
                bleManager.disconnectGatt();
                syncButton.setTextColor(-1);
                syncButton.setText(R.string.atools_link_ble);
                Intent disconnectIntent = new Intent("device_ble_disconnected");
                sendBroadcast(disconnectIntent);
                SoundPlayer.playDisconnectSound();

            }
        }
    }


    /**
     * Request code 222 is the KeyActivity launch in onClick; on return, zimaBaseShowPwd is
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 222:
                zimaBaseShowPwd = false;
                break;

            default:
                break;
        }
    }


    /**
     * Builds a device from the saved MAC and stops scanning before connecting. A false return from
     * connect drops the GATT link. The button changes only when the connected reply reaches
     * procDeviceMsg.
     */
    private void connectBle(boolean flag) {
        if (! SharedPreferencesTools.getKeyMac().isEmpty()) {
            BleDevice bleDevice = new BleDevice();
            bleDevice.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SharedPreferencesTools.getKeyMac());
            bleManager.stopScan();
            if (!bleManager.connect(bleDevice)) {
                bleManager.disconnectGatt();
            }
        }
    }

    //添加NKEY
    private void updateProgress(int currentCount) {
        // Percentage of totalCount, truncated to int. Example: 2 sent of 5 gives 2×100/5 = 40.
        double ss1 = (double) currentCount * 100 / (double) totalCount;
        MessageUtils.updateCircleProgress(AToolsActivity.this, progressDialog, (int) ss1);
    }


    /**
     * Key log read choice. The primary state reads 100 items with readItem and the secondary state
     * calls readInfo; the key log reply branch then handles the result using requestType 11 or 12.
     */
    private void showCatDialog(String msg, String okstring, String nostring) {
        AppUtils.showConfirmDialog(this, getString(R.string.warming), msg, okstring, nostring, new StateCallback() {
            @Override
            public void onPrimaryState() {
                showProgress(AToolsActivity.this);
                deviceManager.readItem(100);
            }

            @Override
            public void onSecondaryState() {
                showProgress(AToolsActivity.this);
                deviceManager.readInfo();
            }
        });
    }


    /**
     * Lock-side counterpart of showCatDialog: queryBleItem(100) for the primary state and
     * getBleInfo for the secondary state, with both replies going to the lock log branch.
     */
    private void showGetDialog(String msg, String okstring, String nostring) {
        AppUtils.showConfirmDialog(this, getString(R.string.warming), msg, okstring, nostring, new StateCallback() {
            @Override
            public void onPrimaryState() {
                showProgress(AToolsActivity.this);
                deviceManager.queryBleItem(100);
            }

            @Override
            public void onSecondaryState() {
                showProgress(AToolsActivity.this);
                deviceManager.getBleInfo();
            }
        });
    }


    /**
     * Asks for the download time window and checks its length against dd, the allowed minutes,
     * before filterAuths runs. User type 4 gets 1440 minutes. Otherwise function 102 decides:
     * level 1 takes hours from its value (for example "8" gives 480), and level 0, other levels or
     * no entry give 0. The value must parse as an int, or parseInt throws NumberFormatException.
     */
    private void showTimeSelectDialog() {
        int workHours = 0;
        final int dd;
        int type = SharedPreferencesTools.getUserType();
        if (type == 4) {
            dd = 24 * 60;
        } else {
            List<OperFuncAuth> authList = dataAccess.getOperFuncAuths(102);
            if (authList != null && authList.size() != 0) {
                OperFuncAuth fa = authList.get(0);
                int level = fa.getFuncLevel();
                switch (level) {
                    case 0: {
                        dd = 0;
                        break;
                    }
                    case 1: {
                        workHours = Integer.parseInt(fa.getFuncValue());
                        dd = workHours * 60;
                        break;
                    }
                    default:
                        dd = workHours;
                        break;
                }

            } else {
                dd = workHours;
            }
        }

        // The default end is derived from dd minutes and the default start from toleranceMinutes
        // (5), both by DateTimePickerDialogHelper.
        final String endDefault = DateTimePickerDialogHelper.formatMinutesAfter(dd);
        final String startDefault = DateTimePickerDialogHelper.formatMinutesBefore(toleranceMinutes);

        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView startTV = new AppCompatTextView(this);
        startTV.setText(R.string.atools_start_time);
        TextView endTV = new AppCompatTextView(this);
        endTV.setText(R.string.atools_end_time);

        TextView appCompatTextView = startTV;
        // The same left padding is applied to both labels through the reused variable.
        appCompatTextView.setPadding(MessageUtils.dpToPx(this, 12.0F), 0, 0, 0);
        appCompatTextView = endTV;
        appCompatTextView.setPadding(MessageUtils.dpToPx(this, 12.0F), 0, 0, 0);
        startTV.setTextColor(getResources().getColor(R.color.dark_grey));
        endTV.setTextColor(getResources().getColor(R.color.dark_grey));

        final AppCompatEditText startEdit = new AppCompatEditText(this);
        //居中显示
        startEdit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        startEdit.setText(startDefault);
        startEdit.setSelection(startEdit.getText().length());
        startEdit.setTextColor(getResources().getColor(R.color.dark_grey));

        // Not focusable, so no typing is possible and a tap opens the picker, which is seeded with
        // the default rather than the current text.
        startEdit.setFocusable(false);
        startEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DateTimePickerDialogHelper dtp = new DateTimePickerDialogHelper(AToolsActivity.this, startDefault);
                dtp.showDialog(startEdit);
            }

        });

        final AppCompatEditText endEdit = new AppCompatEditText(this);
        //居中显示
        endEdit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        endEdit.setText(endDefault);
        endEdit.setSelection(endEdit.getText().length());
        endEdit.setTextColor(getResources().getColor(R.color.dark_grey));
        endEdit.setFocusable(false);
        endEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DateTimePickerDialogHelper dtp = new DateTimePickerDialogHelper(AToolsActivity.this, endDefault);
                dtp.showDialog(endEdit);
            }

        });

        linearLayout.addView(startTV);
        linearLayout.addView(startEdit);
        linearLayout.addView(endTV);
        linearLayout.addView(endEdit);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        // Only the two buttons can close this dialog.
        builder.setCancelable(false);
        builder.setTitle(R.string.atools_cho_time);
        builder.setView(linearLayout);
        builder.setPositiveButton(getString(R.string.ok2), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // These fields carry the window to filterAuths and later to downloadNextAuth.
                startTime = startEdit.getText().toString().trim();
                endTime = endEdit.getText().toString().trim();

                Timestamp start1 = AppUtils.toTimestamp(startTime);
                Timestamp end1 = AppUtils.toTimestamp(endTime);
                long l1 = start1 == null ? 0 : start1.getTime();
                long l2 = end1 == null ? 0 : end1.getTime();

                // A blank field is refilled in the view, but startTime stays empty, so the check
                // below is skipped and nothing is filtered.
                if (startTime.equals("") || startTime.isEmpty()) {
                    startEdit.setText(startDefault);
                }

                if (endTime.equals("") || endTime.isEmpty()) {
                    endEdit.setText(endDefault);
                }

                if (!endTime.isEmpty() && !startTime.isEmpty()) {
                    // The window length minus the tolerance must not exceed dd minutes, and abs
                    // accepts either order. Example: dd 480 and 07:55–16:00 give 485 − 5 = 480 ≤
                    // 480, so it passes. With dd 0, only windows of at most 5 minutes pass.
                    if ((Math.abs(l1 - l2) - toleranceMinutes * 60000L) <= dd * 1000L * 60L) {
                        filterAuths();
                    } else {
                        // dd / 60 is integer division, so whole hours are shown.
                        String msg = getString(R.string.atools_down_limit) + " " + dd / 60 + getString(R.string.atools_h) + getString(R.string.atools_cho_time);
                        MessageUtils.showToastText(0, msg);
                        MessageUtils.showConfirmDialog(AToolsActivity.this, 0, getString(R.string.atools_cho_time), msg, null, null);
                    }
                }

            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                // Closes the stored auth selection dialog if one exists; the builder closes this
                // dialog itself.
                if (AToolsActivity.this.dialog != null) {
                    AToolsActivity.this.dialog.dismiss();
                }
            }
        });
        builder.show();
        dismissProgress();
    }


    /**
     * Builds the list for showAuthDialog. Each authorization that passes isAuthValid is copied
     * unchecked and kept only if its lock has an NKey and its period overlaps the chosen window. A
     * region filter, set by config 101, may then narrow the list. An invalid authorization shows a
     * toast each time, so several invalid ones give several toasts.
     */
    private void filterAuths() {

        ArrayList<LockAuth2> inputs = new ArrayList<>();
        ArrayList<LockAuth2> outputs = new ArrayList<>();

        for (LockAuth a : lockAuths) {

            if (AppUtils.isAuthValid(a, loginUser)) {

                LockAuth2 la2 = new LockAuth2();

                la2.authType = a.authType;
                la2.authValue1 = a.authValue1;
                la2.authValue2 = a.authValue2;
                la2.isChecked = false;
                la2.lockId = a.lockId;
                la2.lockNo = a.lockNo;
                la2.operId = a.operId;
                la2.state = a.state;

                if (! la2.lockId.isEmpty()) {
                    // An authorization is added once for each NKey row with the same lockId, so
                    // duplicate rows give duplicate entries.
                    for (LockNKey nk : nKeys) {
                        if (la2.lockId.equals(nk.getLockId())) {
                            Timestamp start = AppUtils.toTimestamp(la2.authValue1);
                            Timestamp end = AppUtils.toTimestamp(la2.authValue2);
                            long lStart = start == null ? 0 : start.getTime();
                            long lEnd = end == null ? 0 : end.getTime();

                            Timestamp timestampStart = AppUtils.toTimestamp(startTime);
                            Timestamp timestampEnd = AppUtils.toTimestamp(endTime);
                            long lstart = timestampStart == null ? 0 : timestampStart.getTime();
                            long lend = timestampEnd == null ? 0 : timestampEnd.getTime();

                            // Strict overlap that also needs both periods non-empty. Example: auth
                            // 08:00–20:00 with window 19:00–21:00 is kept. Auth 20:00–22:00 with
                            // window 18:00–20:00 is dropped, because 20:00 < 20:00 fails.
                            if ((lStart < lend) && (lstart < lEnd) && (lStart < lEnd) && (lstart < lend)) {
                                inputs.add(la2);
                            }
                        }
                    }
                }

            } else {
                MessageUtils.showToastText(0, getString(R.string.auth_err_no_data));
            }
        }

        Config config = dataAccess.getConfig("101");
        if (config != null) {
            // With any value other than "0", an authorization is kept only if its lock number
            // starts with the tree number of a distribution for the connected key. If the key is
            // not found, the list is empty, and matching distributions can add an authorization
            // more than once.
            if (!config.getValue().equals("0")) {
                List<KeyDist> keyDists = dataAccess.getKeyDists();
                Keys keys = dataAccess.getKeysByKeyId(deviceManager.wiredDevice.deviceName);
                if (keys != null) {
                    for (KeyDist k : keyDists) {
                        if (k.getKeyNo().equals(keys.keyNo)) {
                            String region = k.getTreeNo();
                            for (LockAuth2 auth : inputs) {
                                if (auth.getLockNo().startsWith(region)) {
                                    outputs.add(auth);
                                }
                            }
                        }
                    }
                }
            } else {
                outputs.clear();
                outputs.addAll(inputs);
            }

        } else {
            outputs.addAll(inputs); // no key regions set, as with "0"
        }
        // Shown even when empty, so the user sees an empty list rather than nothing.
        showAuthDialog(outputs);
    }

    /**
     * The auth selection dialog, shared so the download chain and other dialogs can dismiss it.
     */
    private AlertDialog dialog;

    private LocalDatabase dataAccess;
    private BleManager bleManager;
    private List<LockNKey> nKeys;

    private OfflineToolsHolder offlineView;
    private LogTool logView;
    private LockLogTool authView;
    private List<LockAuth> lockAuths;

    /**
     * Position in pendingAuths of the authorization being sent. It is reset by the OK handler and
     * advanced only in procDeviceMsg.
     */
    private int downloadIndex;
    private List<LockAuth2> pendingAuths;

    /**
     * Set to 0, 2, 3, 11, 12, 21, 22, 111, 222 or 2222 by the actions in this class and read by
     * the reply branches to route results.
     */
    private int requestType;
    private LoginUser loginUser;
    /**
     * The window text from the time dialog, parsed with AppUtils.toTimestamp. An unparsable value
     * becomes 0 ms in the comparisons.
     */
    private String startTime;
    private String endTime;

    /**
     * toleranceMinutes sets the default start offset and the slack in the length check; maxHours
     * sets the key log staleness limit.
     */
    private int toleranceMinutes = 5;
    private int maxHours = 24;
    private Dialog progressDialog;

    /**
     * Start empty and are replaced by the database lists in onCreate.
     */
    private List<Station> stations = new ArrayList<>();
    private List<Device> devices = new ArrayList<>();
    private List<Operator> operators = new ArrayList<>();

    /**
     * Linear scan of the cached devices. A null id returns null, and devices with a null id are
     * skipped.
     */
    public Device findDeviceById(String deviceId) {
        if (deviceId == null) return null;

        for (Device x : devices) {
            if (x.getDeviceId() != null && x.getDeviceId().equals(deviceId)) {
                return x;
            }
        }
        return null;
    }

    public LoginUser getLoginUser() {
        return loginUser;
    }

    /**
     * Linear scan of the cached operators by operator number; a null argument returns null, as
     * does no match.
     */
    public Operator findOperatorByNo(String operId) {
        if (operId == null) return null;
        for (Operator o : operators) {
            if (o.getOperatorNo().equals(operId)) { return o; }
        }
        return null;
    }

    /**
     * Linear scan of the cached stations by station number; a null argument returns null, as does
     * no match.
     */
    public Station findStationByNo(String stationNo) {
        if (stationNo == null) return null;
        for (Station s : stations) {
            if (s.getStationNo().equals(stationNo)) { return s; }
        }
        return null;
    }

    /**
     * Set by showProgressWithCount and used only as the divisor in updateProgress.
     */
    int totalCount = 0;

    /**
     * Unlike the other finders, this queries the database on every call instead of using a cached
     * list.
     */
    public Company findCompanyByNo(String company_no) {
        if (company_no == null) return null;

        List<Company> companies = dataAccess.getCompanies();
        for (Company c : companies) {
            if (c.getCompanyno().equals(company_no)) { return c; }
        }
        return null;
    }
}
