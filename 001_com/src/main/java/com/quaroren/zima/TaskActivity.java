/*
 * Shows a checkable list of work sheets from the local database for one of five categories:
 * inreview, refused, completed, all or review. The category comes from whichever intent extra is
 * present, and up to three tabs split it into logical stages 0, 1 and 2. In edit mode the bottom
 * bar runs batch actions over the checked sheets. Each batch copies the checked rows into
 * selectedSheets, resets currentIndex, and sends one request per sheet through procJson; the
 * procMsg branch for that request code updates the database, advances currentIndex and sends the
 * next request. Key authorization follows the same one-sheet-at-a-time pattern over BLE: connect,
 * the key test (syncTime, answered as DEVICE_TEST_KEY), then one addAuth (syncKeyAuth) per sheet,
 * advanced by procDeviceMsg. List loading runs on a background pool and posts the adapter refresh
 * back to the main thread.
 */
package com.quaroren.zima;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.quaroren.zima.adapter.DataListAdapter;
import com.quaroren.zima.ble.BleManager;
import com.quaroren.zima.data.entity.BleDevice;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.KeyAuthInterval;
import com.quaroren.zima.data.entity.LockNKey;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.data.entity.WorkSheel2;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.http.DownloadCallback;
import com.quaroren.zima.http.HttpUtil;
import com.quaroren.zima.message.TabItems;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.tools.CipherTools;
import com.quaroren.zima.tools.DateTimePickerDialogHelper;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.tools.TaskNotifier;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskActivity extends ZimaBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemLongClickListener {
    /**
     * While false, onClick ignores every bottom-bar click. It is set by enterEditMode and
     * onItemLongClick, and cleared by cancelSelection.
     */
    boolean editMode = false;
    private ListView listView;
    private Button okButton;
    private Button rejectButton;
    private TextView okText;
    private TextView rejectionText;
    private LinearLayout allLayout;
    private LinearLayout inverseLayout;
    private LinearLayout okLayout;
    private LinearLayout rejectionLayout;
    private LinearLayout bottomBar;
    private LinearLayout emptyLayout;
    /**
     * Backing list for the adapter. loadTasks builds its rows on a background thread and swaps them
     * in on the main thread, and the
     * batch handlers in procMsg remove each processed sheet from it.
     */
    private List<WorkSheel2> sheets;
    private SwipeRefreshLayout refreshLayout;
    private DataListAdapter adapter;
    private MenuItem editMenuItem;
    private TabLayout tabLayout;
    private TabItems tabGroup;
    private FrameLayout indicator;
    private String[] tabTitles;
    /**
     * Set in initViews from the first non-null filter. It is compared against "inreview",
     * "refused", "completed", "all" and "review" to control tabs, the menu and long-click
     * behaviour.
     */
    private String taskType = "";
    /**
     * Created lazily by the first progress helper that runs and then shared by all of them, so
     * plain, labelled and counted progress all reuse this one dialog.
     */
    private Dialog progressDialog = null;
    LocalDatabase dbHelper;
    BleManager bleManager;
    /**
     * These flags are filled in on a background thread in onCreate, and setupTabs is only posted
     * after they are set, so the tab layout always sees their final values.
     */
    private boolean flagFirstReview;
    private boolean flagInview;
    private boolean flagFinal;
    Activity activity;
    /**
     * Counts of the current category's first, middle and last stage. They are recomputed by
     * loadTasks and capped at 99 by updateTabCounts.
     */
    int reviewCount;
    int completedCount;
    private boolean flagRefusedReview;
    private boolean flagFinalSelect;
    private boolean flagLastStep;
    private boolean flagLastReview;
    int inviewCount;
    private boolean flagInviewSecond;
    /**
     * Denominator for updateProgress. It is set from the list handed to showCountedProgress and
     * kept when that list is null.
     */
    int uploadTotal = 0;
    /**
     * Position of the next sheet to download in the PDF chain. It is reset to 0 by the download
     * menu item and advanced in downloadPdf's onFile callback.
     */
    int downloadIndex;
    /**
     * Sent as the reason field in submitAuthRequest. authSelectedWithPass clears it, and
     * showPassDialog fills it when a password reason is needed.
     */
    String rejectReason;
    /**
     * Logical stage: 0 first, 1 middle, 2 last. It is separate from the visible tab position, and
     * onTabSelected maps one to the other using tabMode.
     */
    int tabIndex = 1;
    /**
     * When only two tabs are shown, tells which two of the three logical stages they stand for.
     * For example, OneThree means tab 0 is stage 0 and tab 1 is stage 2.
     */
    enum TabMode {
        One,
        Two,
        Three,
        OneTwo,
        OneThree,
        TwoThree,
        OneTwoThree
    }
    TabMode tabMode = TabMode.OneTwo;

    /**
     * Exactly the extra passed in the launch intent is non-null. When several are set, initViews
     * and loadTasks give precedence in the order inreview, refused, completed, all, review.
     */
    private String inreviewFilter;
    private String refusedFilter;
    private String completedFilter;
    private String allFilter;
    private String reviewFilter;
    /**
     * Kept in fields because the response handler for request code 30 needs the same date and
     * notes to send the delay for the next sheet.
     */
    private String delayEndTime;
    private String pendingNotes;
    private boolean needPassword = false;
    /**
     * Shared by the password and reject dialogs. The refuse handlers in procMsg read the reason
     * from this field again for every sheet.
     */
    private EditText inputEdit;
    /**
     * Snapshot of the checked rows taken by collectSelected. currentIndex points at the sheet
     * whose request is in flight.
     */
    private List<WorkSheel2> selectedSheets = new ArrayList<>();
    int currentIndex;

    private void invertSelection() {
        // Every selectionMode value runs the same toggle, so every row flips whatever the
        // category. The caller must refresh the adapter afterwards.
        switch (selectionMode()) {
            case 0:
                for (WorkSheel2 item : sheets) {
                    item.setChecked(!item.isChecked());
                }
                break;
            case 1:
                for (WorkSheel2 item : sheets) {
                    item.setChecked(!item.isChecked());
                }
                break;
            case 2:
                for (WorkSheel2 item : sheets) {
                    item.setChecked(!item.isChecked());
                }
                break;
            case 3:
                for (WorkSheel2 item : sheets) {
                    item.setChecked(!item.isChecked());
                }
                break;
        }
    }

    private void cancelSelection() {
        // Leaves edit mode, hides the bottom bar and unchecks every row, so a later batch starts
        // from an empty selection.
        editMode = false;
        bottomBar.setVisibility(View.GONE);
        for (WorkSheel2 item : sheets) {
            item.setChecked(false);
        }
        adapter.notifyDataSetChanged();
        adapter.setItems(sheets);
    }

    private void toggleItemChecked(int index) {
        // The click position indexes straight into sheets. This relies on the adapter showing the
        // same list in the same order.
        sheets.get(index).setChecked(!sheets.get(index).isChecked());
        adapter.notifyDataSetChanged();
        adapter.setItems(sheets);
    }

    private void updateEditMenu() {
        // The edit item is hidden for "all" and for stage 2 of "review", which are read-only;
        // onItemLongClick uses the same rule. Otherwise the title shows cancel while in edit mode
        // and edit when not. editMenuItem must already exist, so this only works after
        // onCreateOptionsMenu.
        if (!taskType.equals("all") && (!taskType.equals("review") || tabIndex != 2)) {
            setEditMenuVisible(true);
            editMenuItem.setTitle(getString(editMode ? R.string.cancel : R.string.edit));
        } else {
            setEditMenuVisible(false);
        }
    }

    private void enterEditMode() {
        editMode = true;
        bottomBar.setVisibility(View.VISIBLE);
        for (WorkSheel2 item : sheets) {
            item.setChecked(false);
        }
        adapter.notifyDataSetChanged();
        adapter.setItems(sheets);
    }

    private void updateTabCounts() {
        // Tab layouts exist only when setupTabs found at least two titles; otherwise there are no
        // labels to update.
        if (tabGroup == null) return;
        List<AppCompatTextView> labels = tabGroup.getItemNumbers();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cap is written back to the fields, not just to the label. A count of 150
                // stays 99 until the next loadTasks recounts it.
                if (inviewCount >= 99) {
                    inviewCount = 99;
                }
                if (reviewCount >= 99) {
                    reviewCount = 99;
                }
                if (completedCount >= 99) {
                    completedCount = 99;
                }
                // With three tabs each label maps to its stage. With two, tabMode picks the pair:
                // for example, TwoThree shows reviewCount on tab 0 and completedCount on tab 1. A
                // zero count hides its label but keeps its space.
                if (tabTitles.length == 3) {
                    labels.get(0).setVisibility(inviewCount > 0 ? View.VISIBLE : View.INVISIBLE);
                    labels.get(1).setVisibility(reviewCount > 0 ? View.VISIBLE : View.INVISIBLE);
                    labels.get(2).setVisibility(completedCount > 0 ? View.VISIBLE : View.INVISIBLE);
                    labels.get(0).setText(inviewCount + "");
                    labels.get(1).setText(reviewCount + "");
                    labels.get(2).setText(completedCount + "");
                } else if (tabTitles.length == 2) {
                    if (tabMode == TabMode.OneTwo) {
                        labels.get(0).setVisibility(inviewCount > 0 ? View.VISIBLE : View.INVISIBLE);
                        labels.get(1).setVisibility(reviewCount > 0 ? View.VISIBLE : View.INVISIBLE);
                        labels.get(0).setText(inviewCount + "");
                        labels.get(1).setText(reviewCount + "");
                    } else if (tabMode == TabMode.OneThree) {
                        labels.get(0).setVisibility(inviewCount > 0 ? View.VISIBLE : View.INVISIBLE);
                        labels.get(1).setVisibility(completedCount > 0 ? View.VISIBLE : View.INVISIBLE);
                        labels.get(0).setText(inviewCount + "");
                        labels.get(1).setText(completedCount + "");
                    } else if (tabMode == TabMode.TwoThree) {
                        labels.get(0).setVisibility(reviewCount > 0 ? View.VISIBLE : View.INVISIBLE);
                        labels.get(1).setVisibility(completedCount > 0 ? View.VISIBLE : View.INVISIBLE);
                        labels.get(0).setText(reviewCount + "");
                        labels.get(1).setText(completedCount + "");
                    }
                }
            }
        });
    }

    private void submitDelay(String uid, String date, String notes) {
        // Sends one delay request under request code 30 with the sheet uid, the normalized end
        // time converted to database format, and the remark. procMsg code 30 records the result
        // and moves on to the next sheet.
        Map<String, String> params = new HashMap<>();
        date = AppUtils.normalizeDateTime(date);
        params.put("uid", uid);
        new Date();
        params.put("endTime", AppUtils.toServerTime(date));
        params.put("remark", notes);
        procJson(NetworkUtil.buildQuery(30, params, ""));
    }

    private void setEditMenuVisible(boolean visible) {
        // Hiding also blanks the title and disables the item, so a hidden edit item cannot be
        // triggered.
        String title = visible ? getString(R.string.edit) : "";
        editMenuItem.setTitle(title);
        editMenuItem.setVisible(visible);
        editMenuItem.setCheckable(visible);
        editMenuItem.setEnabled(visible);
    }

    private void setIndicatorVisible(boolean visible) {
        // Called from loadTasks' background thread, so the visibility change is posted to the main
        // thread. Showing the indicator also refreshes the count labels.
        AppUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (visible) {
                    updateTabCounts();
                }
            }
        });
    }

    private boolean checkSelectionEmpty() {
        // Returns true when nothing is checked, after showing a toast and hiding any progress;
        // callers must stop.
        if (selectedSheets.size() == 0) {
            MessageUtils.showToastText(Toast.LENGTH_SHORT, getString(R.string.chofirst));
            hideProgress();
            return true;
        }
        return false;
    }

    private void showProgress(int resId) {
        // Built with the activity as context on first use. Later calls only change the shown text.
        if (progressDialog == null) {
            progressDialog = new Dialog(activity, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }
        MessageUtils.showLoadingDialog(activity, progressDialog, getString(resId));
    }

    private void showUploadProgress(Context context) {
        if (progressDialog == null) {
            progressDialog = new Dialog(context, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }
        MessageUtils.showLoadingDialog(context, progressDialog, getString(R.string.uploading));
    }

    private void showCountedProgress(Context context, List<WorkSheel2> items) {
        // A null list keeps the earlier total. For example, after a four-sheet batch sets 4, a
        // call with null still shows progress out of 4.
        uploadTotal = (items != null) ? items.size() : uploadTotal;
        if (progressDialog == null) {
            progressDialog = new Dialog(context, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }
        MessageUtils.showCircleLoading(context, progressDialog, getString(R.string.uploading), uploadTotal);
    }

    private void sendConfirm(String uid) {
        // One confirm request under request code 35; procMsg code 35 stores the result and calls
        // confirmNext.
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        procJson(NetworkUtil.buildQuery(35, params, ""));
    }

    @Override
    public void preProcMsg(Message msg) {
        // Runs the base handling first. Any message with a non-zero arg1 then reloads the list
        // from the database, stops the swipe spinner and hides progress.
        super.preProcMsg(msg);
        if (msg.arg1 != 0) {
            loadTasks();
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            hideProgress();
        }
    }

    @Override
    public void procDeviceMsg(Context context, Intent intent) {
        // Device results come in as intent extras. A non-zero arg1 is turned into a message string
        // below; zero falls through to the success dispatch on what.
        int what = intent.getIntExtra("what", -1);
        int arg1 = intent.getIntExtra("arg1", -1);
        intent.getIntExtra("arg2", -1);
        intent.getStringExtra("str1");
        intent.getStringExtra("str2");
        if (arg1 != 0) {
            String value = getString(R.string.atools_un_kon);
            switch (arg1) {
                case -6:
                    value = getString(R.string.atools_pwd_err);
                    break;
                case -5:
                    // For arg1 -5 the device's result code picks the text. For the listed what
                    // values the secondary result's code is used instead of the primary one.
                    int type = deviceManager.wiredDevice.subErrorCode;
                    if (what == -1879048182
                            || what == 8
                            || what == -1879048181
                            || what == -1879048173
                            || what == -1879048171) {
                        type = deviceManager.bleDevice.subErrorCode;
                    }
                    switch (type) {
                        case 0:
                            value = getString(R.string.atools_fail);
                            break;

                        case 1:
                            value = getString(R.string.atools_exsit);
                            break;

                        case 2:
                            value = getString(R.string.atools_max);
                            break;

                        case 3:
                            value = getString(R.string.atools_sto_err);
                            break;

                        case 4:
                            value = getString(R.string.atools_auth_err);
                            break;

                        case 5:
                            value = getString(R.string.atools_non_existent);
                            break;

                        case 6:
                            value = getString(R.string.atools_pwd_error);
                            MessageUtils.showInfoDialog(2, value, this);
                            break;

                        case 7:
                            value = getString(R.string.atools_data_error);
                            break;

                        case 8:
                            value = getString(R.string.atools_type_error);
                            break;

                        case 9:
                            value = getString(R.string.atools_no_lock);
                            break;

                        case 10:
                            value = getString(R.string.atools_len_err);
                            break;

                        case 11:
                            value = getString(R.string.atools_para_err);
                            break;

                        case 12:
                            value = getString(R.string.atools_other_err);
                            break;

                        case 13:
                            value = getString(R.string.atools_no_lock_1);
                            break;

                        case 14:
                            value = getString(R.string.atools_no_map);
                            break;

                        case 15:
                            value = getString(R.string.atools_open_unlocking);
                            break;

                        // Unlisted codes show the generic text with the code appended; code 20,
                        // for example, shows that text followed by "20".
                        default:
                            value = getString(R.string.atools_err_code) + type;
                            break;
                    }
                    break;
                case -4:
                    value = getString(R.string.atools_rec_err);
                    break;
                case -3:
                    value = getString(R.string.atools_data_err);
                    break;
                case -2:
                    value = getString(R.string.atools_pak_err);
                    break;
                case -1:
                    value = getString(R.string.atools_head_err);
                    break;
                default:
                    // Any other arg1 shows the password-error text followed by the arg1 value
                    // itself.
                    value = getString(R.string.atools_pwd_err) + arg1;
                    break;
            }
            // An already existing authorization is not an error: move on to the next sheet
            if (value.contains(getString(R.string.atools_exsit))) {
                // Because the match is on the message text, only result code 1 reaches here. The
                // key batch keeps going: progress stays up and the next sheet is sent.
                currentIndex++;
                showCountedProgress(this, selectedSheets);
                syncNextKey();
                MessageUtils.showToastText(Toast.LENGTH_SHORT, value);
                return;
            }
            // Every other error ends the batch without advancing currentIndex. The toast is
            // skipped for arg1 values 1, 2, -2, -201, -202 and -100.
            hideProgress();
            if (arg1 != 1 && arg1 != 2 && arg1 != -2 && arg1 != -201 && arg1 != -202 && arg1 != -100) {
                MessageUtils.showToastText(Toast.LENGTH_SHORT, value);
            }
            return;
        }

        // Cases that break fall through to hideProgress at the end. Cases that return leave the
        // dialog up, because more device traffic is expected.
        switch (what) {
            case -1879048181:
                ZL.error("TaskActivity", "DEVICE_CHANGE_NKEY_FINISH");
                break;
            case -1879048174:
                ZL.error("TaskActivity", "DEVICE_CHANGE_KEY_TIME");
                return;
            case 4:
                ZL.error("TaskActivity", "DEVICE_TEST_KEY");
                // A successful key test starts the per-sheet authorization. authSelected collects
                // the selection again and restarts from index 0.
                authSelected();
                return;
            case 32768:
                ZL.error("TaskActivity", "DEVICE_CHANGE_KEY_HARDWARE_NAME_FINISH");
                break;
            case 4194304:
                ZL.error("TaskActivity", "DEVICE_BLE_CONNECTED");
                // On connection the BLE notify buffer is handed to appManager before it starts,
                // and the connection state is marked connected. The key test (syncTime) is posted with
                // zero delay, so it runs after this message has been handled.
                appManager.dataReader = bleManager.notifyBuffer;
                commState.setConnected(true);
                appManager.setupReader();
                ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deviceManager.syncTime();
                    }
                }, 0L);
                return;
            case 8388608:
                ZL.error("TaskActivity", "DEVICE_BLE_DISCONNECTED");
                // On disconnect the BLE manager is released and the state marked disconnected; the
                // break then hides progress.
                bleManager.release();
                commState.setConnected(false);
                break;
            case -1879048179:
                ZL.error("TaskActivity", "DEVICE_ADD_AUTH");
                // Each successful addAuth advances to the next sheet and refreshes the counted
                // progress; progress stays up until the chain ends.
                currentIndex++;
                showCountedProgress(this, selectedSheets);
                syncNextKey();
                return;
            case -1879048178:
                ZL.error("TaskActivity", "DEVICE_DEL_ALL_AUTH");
                break;
            case -1879048177:
                ZL.error("TaskActivity", "DEVICE_DEL_ALL_OPERLOG");
                break;
            default:
                // Unrecognised what values are ignored and progress is left as it is.
                return;
        }
        hideProgress();
    }

    private void showDelayDialog() {
        collectSelected();
        if (checkSelectionEmpty()) return;

        // The default end time is tomorrow. When the config value read with key "720" is positive,
        // the default becomes that offset applied to the end time of the first selected sheet
        // (currentIndex is 0 after collectSelected). That one value then serves as the default for
        // every selected sheet.
        String defaultEndTime = DateTimePickerDialogHelper.formatTomorrow();
        int delayMinutes = AppUtils.getConfigInt(dbHelper, "720");
        if (delayMinutes > 0) {
            defaultEndTime = DateTimePickerDialogHelper.formatTimestampOffset(
                    selectedSheets.get(currentIndex).getWorkSheel().getEndtime(), delayMinutes);
        }

        final String endText = defaultEndTime;
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_delay, null);
        final EditText timeEdit = (EditText) dialogView.findViewById(R.id.endtime);
        final EditText notesEdit = (EditText) dialogView.findViewById(R.id.notes);
        timeEdit.setGravity(Gravity.CENTER);
        // Typing is disabled; tapping opens the date-time picker, which writes its result back
        // into this field.
        timeEdit.setFocusable(false);
        timeEdit.setText(endText);
        timeEdit.setSelection(timeEdit.getText().length());
        timeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DateTimePickerDialogHelper(TaskActivity.this, endText).showDialog(timeEdit);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder((Context) this, R.style.AlertDialogTheme);
        builder.setCancelable(false);
        builder.setTitle(R.string.getdelaytime);
        builder.setView(dialogView);
        builder.setPositiveButton(getString(R.string.ok2), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An emptied field falls back to the default end time. Notes are required: empty
                // notes only show a toast, and the dialog closes without starting the batch.
                delayEndTime = timeEdit.getText().toString().trim();
                if (delayEndTime.equals("")) {
                    delayEndTime = endText;
                }
                pendingNotes = notesEdit.getText().toString().trim();
                if (StringUtils2.isEmpty(pendingNotes)) {
                    MessageUtils.showToastText(Toast.LENGTH_SHORT, getString(R.string.add_task_detail_ch_notes));
                } else {
                    showCountedProgress(TaskActivity.this, selectedSheets);
                    delayNext(delayEndTime, pendingNotes);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    private void confirmSelected() {
        // Sends one confirm request per checked sheet. Each response in procMsg code 35 advances
        // the chain until confirmNext finishes with a server refresh.
        collectSelected();
        if (checkSelectionEmpty()) return;
        showCountedProgress(this, selectedSheets);
        confirmNext();
    }

    private void authSelected() {
        // Entry point of the key authorization chain, reached after a successful key test.
        // syncNextKey sends the first addAuth, and procDeviceMsg advances the rest.
        collectSelected();
        if (checkSelectionEmpty()) return;
        showCountedProgress(this, selectedSheets);
        syncNextKey();
    }

    private void connectDevice(boolean connect) {
        // Does nothing when no key address is stored. If the stored device is already connected it
        // goes straight to the key test (syncTime). Otherwise it connects to the stored address, and
        // success arrives later as the connected device message.
        if (!SharedPreferencesTools.getKeyMac().isEmpty()) {
            showProgress(R.string.info_search_connecting);
            if (bleManager.connectedDevice != null && bleManager.isConnectedTo(bleManager.connectedDevice)) {
                ZL.error("TaskActivity", bleManager.connectedDevice.device.getAddress());
                deviceManager.syncTime();
            } else {
                BleDevice newDevice = new BleDevice();
                newDevice.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SharedPreferencesTools.getKeyMac());
                if (!bleManager.connect(newDevice)) {
                    MessageUtils.showToastOnUiThread(3, getString(R.string.info_search_connect_err));
                    hideProgress();
                }
            }
        }
    }

    private void downloadNext() {
        // Downloads run one at a time. Each finished file increments downloadIndex and calls back
        // here, and the chain ends when the index reaches the list size, showing 100% and a toast.
        if (downloadIndex >= sheets.size()) {
            updateProgress(downloadIndex);
            MessageUtils.showToastOnUiThread(Toast.LENGTH_SHORT, getString(R.string.down_ok));
            return;
        }
        if (downloadIndex < sheets.size()) {
            WorkSheel2 current = sheets.get(downloadIndex);
            updateProgress(downloadIndex);
            downloadPdf(current);
        }
    }

    private void syncDevice() {
        startDeviceSync();
    }

    private int selectionMode() {
        // Returns 0 for inreview or review, 2 for refused, 1 for completed, 3 for all, and 0 when
        // none is set, checked in that order.
        int flags = (inreviewFilter != null ? 1 : 0)
                | (reviewFilter != null ? 1 : 0);
        if (flags != 0) {
            return 0;
        }
        if (refusedFilter != null) {
            return 2;
        }
        if (completedFilter != null) {
            return 1;
        }
        return allFilter != null ? 3 : 0;
    }

    private void collectSelected() {
        // Always resets currentIndex to 0, so every batch starts at the first checked row. The
        // selection keeps the order of sheets.
        if (selectedSheets.size() > 0) {
            selectedSheets.clear();
        }
        currentIndex = 0;
        for (WorkSheel2 sheet : sheets) {
            if (sheet.isChecked()) {
                selectedSheets.add(sheet);
            }
        }
    }

    private void downloadPdf(WorkSheel2 sheet) {
        // The same uid-based name is used for the URL and the local file. For example, uid "A1"
        // downloads base URL plus "A1.pdf" into the PDF directory as "A1.pdf".
        final String uid = sheet.getWorkSheel().getUid();
        final String fileName = uid + ".pdf";
        final String url = AppUtils.getDownloadBaseUrl() + fileName;
        final String pdfDir = AppUtils.getLocalPdfDir();
        final String localPath = pdfDir + fileName;
        MessageUtils.showToastText(Toast.LENGTH_SHORT, pdfDir);
        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onFile(File file) {
                downloadIndex++;
                downloadNext();
            }

            @Override
            public void onError(Throwable ex, boolean iscallbackError) {
                hideProgress();
                MessageUtils.showToastResource(Toast.LENGTH_SHORT, R.string.error_check_sd);
            }
        };
        HttpUtil.downloadFileSilently(activity, url, localPath, callback);
    }

    private void loadFiltered(String filter) {
        // Server fetch under request code 17190. procMsg syncs the returned data into the database
        // and then reloads the list.
        Map<String, String> params = new HashMap<>();
        params.put("filter", filter);
        procJson(NetworkUtil.buildQuery(17190, params, ""));
    }

    private void loadTasks() {
        // Progress is shown on the calling thread; the database reads and the rows' build run on the
        // secondary pool.
        showUploadProgress(this);

        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                List<WorkSheel> data = new ArrayList<>();
                // Each stage list is loaded to fill all three counts. tabIndex then picks which
                // one is shown: 0 the first stage, 1 the middle, anything else the last.
                if (inreviewFilter != null) {
                    data = AppUtils.loadInviewFirst(dbHelper);
                    List<WorkSheel> secondSheets = AppUtils.loadInviewSecond(dbHelper);
                    List<WorkSheel> thirdSheets = AppUtils.loadInviewThird(dbHelper);
                    List<WorkSheel> finalSheets = AppUtils.loadInviewFinal(dbHelper);
                    // The second and third lists are merged into the middle stage, so reviewCount
                    // counts both.
                    secondSheets.addAll(thirdSheets);
                    inviewCount = data.size();
                    reviewCount = secondSheets.size();
                    completedCount = finalSheets.size();
                    setIndicatorVisible(true);
                    if (tabIndex != 0) {
                        if (1 == tabIndex) {
                            data = secondSheets;
                        } else {
                            data = finalSheets;
                        }
                    }
                } else if (refusedFilter != null) {
                    data = AppUtils.loadRefusedFirst(dbHelper);
                    List<WorkSheel> secondSheets = AppUtils.loadRefusedSecond(dbHelper);
                    List<WorkSheel> thirdSheets = AppUtils.loadRefusedThird(dbHelper);
                    inviewCount = data.size();
                    reviewCount = secondSheets.size();
                    completedCount = thirdSheets.size();
                    setIndicatorVisible(true);
                    if (tabIndex != 0) {
                        if (1 == tabIndex) {
                            data = secondSheets;
                        } else {
                            data = thirdSheets;
                        }
                    }
                } else if (completedFilter != null) {
                    setIndicatorVisible(false);
                    if (1 == tabIndex) {
                        data = AppUtils.loadCompletedSheets(dbHelper);
                    }
                } else if (allFilter != null) {
                    setIndicatorVisible(false);
                    // The all category shows this operator's sheets queried with the state
                    // argument "3", without tabs.
                    data = dbHelper.getWorkSheelsByOperatorAndResult(SharedPreferencesTools.getOperatorNo(), "3");
                } else if (reviewFilter != null) {
                    data = AppUtils.loadReviewFirst(dbHelper);
                    List<WorkSheel> secondSheets = AppUtils.loadReviewSecond(dbHelper);
                    List<WorkSheel> thirdSheets = AppUtils.loadReviewThird(dbHelper);
                    List<WorkSheel> finalSheets = AppUtils.loadReviewFinal(dbHelper);
                    // With a review flow and a first reviewer, the second-stage list is dropped,
                    // so the middle stage and its count hold only the third-stage sheets.
                    if (AppUtils.hasReviewFlow() && flagFirstReview) {
                        secondSheets.clear();
                    }
                    secondSheets.addAll(thirdSheets);
                    inviewCount = data.size();
                    reviewCount = secondSheets.size();
                    completedCount = finalSheets.size();
                    setIndicatorVisible(true);
                    // The indicator is hidden again unless at least two tab titles exist.
                    if (tabTitles == null || tabTitles.length < 2) {
                        setIndicatorVisible(false);
                    }
                    if (tabIndex != 0) {
                        if (1 == tabIndex) {
                            data = secondSheets;
                        } else {
                            data = finalSheets;
                        }
                    }
                }
                // Every sheet is wrapped unchecked, so a reload always drops the current selection
                // marks.
                final List<WorkSheel2> rows = new ArrayList<>();
                for (WorkSheel sheet : data) {
                    WorkSheel2 item = new WorkSheel2();
                    item.setChecked(false);
                    item.setWorkSheel(sheet);
                    rows.add(item);
                }
                // sheets, the adapter and the empty view change only on the main thread, where the
                // list reads them, so they are posted there together with hiding the progress.
                AppUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sheets.clear();
                        sheets.addAll(rows);
                        adapter.setItems(sheets);
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                        hideProgress();
                    }
                });
            }
        });
    }

    private void refreshData() {
        // The local list is always reloaded first so something shows at once; the server path may
        // reload it again later.
        showUploadProgress(this);
        loadTasks();
        if (AppUtils.isNetworkAvailable()) {
            // When online with a usable session (isSessionInvalid false), data is fetched from the
            // server with a fixed filter string. When online and neither check applies, only the
            // local reload runs.
            if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(dbHelper)) {
                String pdfNo = "00000000111110000000";
                loadFiltered(pdfNo);
            } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(dbHelper)) {
                // When online and a user is logged in (isLoggedOut false), the login service is asked
                // by broadcast to log in again. After 1000 ms the session is checked again, giving
                // either the server fetch or the local reload.
                Intent intent3 = new Intent("www.quaroren.com.login_service");
                sendBroadcast(intent3);
                ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(dbHelper)) {
                            String pdfNo = "00000000111110000000";
                            loadFiltered(pdfNo);
                        } else {
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                                MessageUtils.showToastText(Toast.LENGTH_SHORT, getString(R.string.dataloadedcompleted));
                            }
                            loadTasks();
                            hideProgress();
                        }
                    }
                }, 1000);
            }
        } else {
            // Offline, the list comes only from the local database, and the swipe spinner is
            // stopped with a completion toast.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
                MessageUtils.showToastText(Toast.LENGTH_SHORT, getString(R.string.dataloadedcompleted));
            }
            loadTasks();
            hideProgress();
        }
    }

    private void openDetail(int position) {
        // Request code 555 is matched in onActivityResult, which reloads the list when the detail
        // screen returns. The stage and category are passed so the detail screen knows where the
        // sheet came from.
        Intent intent = new Intent(this, TaskDetailActivity.class);
        intent.putExtra("uid", sheets.get(position).getWorkSheel().getUid());
        intent.putExtra("type", taskType);
        intent.putExtra("selectedItem", tabIndex);
        startActivityForResult(intent, 555);
    }

    private void setupTabs() {
        indicator = (FrameLayout) findViewById(R.id.indicator);
        List<String> resultList = new ArrayList<String>();
        String inview_first_string = getString(R.string.review_first);
        String inview_string = getString(R.string.review_final);
        String repulse_string = getString(R.string.title_task_inview);
        String last_review_string = getString(R.string.title_task_review);
        String review_last_string = getString(R.string.review_last);
        int defaultTab;
        // For inreview and refused the titles are an optional first stage, a middle stage if
        // flagFinal or flagInviewSecond is set, and a last stage if flagLastReview is set. The
        // default tab is the last title added.
        if (!StringUtils2.isStringEqual(taskType, "inreview") && !StringUtils2.isStringEqual(taskType, "refused")) {
            defaultTab = 0;
        } else {
            if (flagInview) {
                resultList.add(inview_first_string);
            } else {
                // Without a first stage, the middle tab is labelled with title_task_inview instead
                // of review_final.
                inview_string = repulse_string;
            }
            if (flagFinal || flagInviewSecond) {
                resultList.add(inview_string);
                defaultTab = 1;
            } else {
                defaultTab = 0;
            }
            if (flagLastReview) {
                resultList.add(review_last_string);
                defaultTab = 2;
            }
        }

        // For review the middle-stage label is reassigned along the way, so that inview_string
        // ends as the label actually used for the middle stage and the notInList checks below test
        // the right string.
        if (StringUtils2.isStringEqual(taskType, "review")) {
            if (AppUtils.hasReviewFlow()) {
                if (flagFirstReview) {
                    resultList.add(inview_first_string);
                    if (flagFinalSelect) {
                        resultList.add(last_review_string);
                        defaultTab = 1;
                    } else {
                        defaultTab = 0;
                    }
                } else if (flagRefusedReview) {
                    resultList.add(inview_string);
                    last_review_string = inview_string;
                    defaultTab = 1;
                } else {
                    last_review_string = inview_string;
                }
                if (flagLastStep) {
                    resultList.add(review_last_string);
                    inview_string = last_review_string;
                    defaultTab = 2;
                } else {
                    inview_string = last_review_string;
                }
            } else {
                // Without a review flow, a first reviewer's middle stage uses the review_final
                // label, and the refused-review flag adds it as a separate tab.
                if (flagFirstReview) {
                    resultList.add(inview_first_string);
                    last_review_string = inview_string;
                    defaultTab = 0;
                }
                if (flagRefusedReview) {
                    resultList.add(last_review_string);
                    defaultTab = 1;
                }
                if (flagLastStep) {
                    resultList.add(review_last_string);
                    inview_string = last_review_string;
                    defaultTab = 2;
                } else {
                    inview_string = last_review_string;
                }
            }
        }

        // Only two or more titles produce tabs. The visible tab then starts at position 0, and
        // tabIndex is reset to match.
        if (resultList.size() > 1) {
            tabTitles = new String[resultList.size()];
            for (int i = 0; i < tabTitles.length; i++) {
                tabTitles[i] = resultList.get(i);
            }
            indicator.setVisibility(View.VISIBLE);
            tabIndex = 0;
            // With two tabs the missing stage decides the mode. For example, titles
            // [title_task_inview, review_last] for inreview without a first stage give TwoThree
            // and tabIndex 1. The checks run in order, so a later match overrides an earlier one.
            if (resultList.size() == 2) {
                if (notInList(inview_first_string, resultList)) {
                    tabMode = TabMode.TwoThree;
                    tabIndex = 1;
                }
                if (notInList(inview_string, resultList)) {
                    tabMode = TabMode.OneThree;
                }
                if (notInList(review_last_string, resultList)) {
                    tabMode = TabMode.OneTwo;
                }
            }

            // The first tab is selected at creation. Selection changes come through the listener
            // below, which restyles the title and reloads the list.
            tabGroup = MessageUtils.setupTabLayout(this, indicator, tabTitles, 0);
            tabLayout = tabGroup.getTabLayout();
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    if (tab.getCustomView() != null) {
                        ((AppCompatTextView) tabGroup.getItemTitles().get(tab.getPosition())).setTextColor(AppUtils.getColor(R.color.darkgrey));
                        ((AppCompatTextView) tabGroup.getItemTitles().get(tab.getPosition())).setTextSize(12);
                        ((AppCompatTextView) tabGroup.getItemTitles().get(tab.getPosition())).setText(tab.getText());
                    }
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab.getCustomView() != null) {
                        ((AppCompatTextView) tabGroup.getItemTitles().get(tab.getPosition())).setTextColor(AppUtils.getColor(R.color.dark_grey));
                        ((AppCompatTextView) tabGroup.getItemTitles().get(tab.getPosition())).setTextSize(16);
                        ((AppCompatTextView) tabGroup.getItemTitles().get(tab.getPosition())).setText(tab.getText());
                    }
                    // Maps the visible position to a logical stage: with three tabs they are
                    // equal; with OneThree, position 1 becomes stage 2; with TwoThree, positions 0
                    // and 1 become stages 1 and 2.
                    int index = tab.getPosition();
                    if (tabTitles.length == 3) {
                        tabIndex = tab.getPosition();
                    } else if (tabTitles.length == 2) {
                        if (tabMode == TabMode.OneTwo) {
                            tabIndex = index;
                        } else if (tabMode == TabMode.OneThree) {
                            tabIndex = index == 0 ? 0 : index + 1;
                        } else if (tabMode == TabMode.TwoThree) {
                            tabIndex = index + 1;
                        }
                    }
                    // Stage 2 of review is read-only, so any edit mode is dropped before the edit
                    // item is hidden.
                    if (2 == tabIndex && StringUtils2.isStringEqual(taskType, "review")) {
                        cancelSelection();
                    }
                    updateEditMenu();
                    loadTasks();
                }
            });
        } else {
            // With at most one title there is one stage. Completed and all always use stage 1,
            // which loadTasks requires for completed.
            tabIndex = defaultTab;
            setIndicatorVisible(false);
            if (StringUtils2.isStringEqual(taskType, "completed") || StringUtils2.isStringEqual(taskType, "all")) {
                tabIndex = 1;
            }
        }
    }

    private void initViews() {
        // The adapter is built on the same sheets list that loadTasks refills, so
        // notifyDataSetChanged is enough to show new rows.
        listView = (ListView) findViewById(R.id.listView);
        adapter = new DataListAdapter(sheets, listView, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((AdapterView.OnItemClickListener) this);
        listView.setOnItemLongClickListener(this);

        allLayout = (LinearLayout) findViewById(R.id.task_all_ll);
        inverseLayout = (LinearLayout) findViewById(R.id.task_inverse_ll);
        okLayout = (LinearLayout) findViewById(R.id.task_ok_ll);
        rejectionLayout = (LinearLayout) findViewById(R.id.task_rejection_ll);

        TextView allText = (TextView) findViewById(R.id.task_all_text);
        TextView inverseText = (TextView) findViewById(R.id.task_inverse_text);
        okText = (TextView) findViewById(R.id.task_ok_text);
        rejectionText = (TextView) findViewById(R.id.task_rejection_text);

        Button allBtn = (Button) findViewById(R.id.task_all);
        Button inverseBtn = (Button) findViewById(R.id.task_inverse);
        okButton = (Button) findViewById(R.id.task_ok);
        rejectButton = (Button) findViewById(R.id.task_rejection);

        String actbarTitle = "";

        bottomBar = (LinearLayout) findViewById(R.id.ll);
        emptyLayout = (LinearLayout) findViewById(R.id.ll1);
        emptyLayout.setVisibility(View.INVISIBLE);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        allLayout.setOnClickListener(this);
        inverseLayout.setOnClickListener(this);
        okLayout.setOnClickListener(this);
        rejectionLayout.setOnClickListener(this);

        // Bottom-bar labels depend on the category. Inreview's ok is labelled delete and reject is
        // hidden; refused hides ok and labels reject delete; completed uses ok for delay and
        // reject for download.
        if (inreviewFilter != null) {
            taskType = "inreview";
            okText.setText(R.string.delete1);
            okButton.setBackgroundResource(R.drawable.task_delete_btn);
            actbarTitle = getString(R.string.title_task_inview);
            rejectionLayout.setVisibility(View.GONE);
        } else if (refusedFilter != null) {
            taskType = "refused";
            actbarTitle = getString(R.string.title_task_refusesd);
            okLayout.setVisibility(View.GONE);
            okText.setText(R.string.readd_task);
            rejectionText.setText(R.string.delete1);
            rejectButton.setBackgroundResource(R.drawable.task_delete_btn);
        } else if (completedFilter != null) {
            taskType = "completed";
            actbarTitle = getString(R.string.title_task_ok);
            okText.setText(R.string.delay1);
            okButton.setBackgroundResource(R.drawable.task_delay_btn);
            rejectButton.setBackgroundResource(R.drawable.auth_download);
            rejectionText.setText(R.string.dialog_show_down_down);
            // For completed, configuration can hide the download action, and can hide delay when
            // first authorization is required or submission is locked.
            if (AppUtils.isRejectHidden(dbHelper)) {
                rejectionLayout.setVisibility(View.GONE);
            }
            if (AppUtils.isFirstAuthRequired(dbHelper) || AppUtils.isSubmitLocked(dbHelper)) {
                okLayout.setVisibility(View.GONE);
            }
        } else if (allFilter != null) {
            taskType = "all";
            actbarTitle = getString(R.string.task_finished);
            bottomBar.setVisibility(View.GONE);
        } else if (reviewFilter != null) {
            taskType = "review";
            actbarTitle = getString(R.string.title_task_review);
        }

        // The bottom bar always starts hidden, whatever the category; it only shows in edit mode.
        bottomBar.setVisibility(View.GONE);
        MessageUtils.setupToolbar(this, actbarTitle, -1, true);
    }

    private void updateEmptyView() {
        // The empty placeholder tracks sheets, so it must be refreshed after every reload or
        // removal.
        emptyLayout.setVisibility(sheets.size() == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void showPassDialog() {
        // A reason is required. It goes into rejectReason for every submitAuthRequest in this
        // batch; empty input only shows a toast and starts nothing.
        inputEdit = new AppCompatEditText(this);
        inputEdit.setGravity(Gravity.CENTER);
        inputEdit.setHint(R.string.pass_why);
        AlertDialog.Builder builder = new AlertDialog.Builder((Context) this, R.style.AlertDialogTheme);
        builder.setCancelable(false);
        builder.setTitle(R.string.pass_why);
        builder.setView(inputEdit);
        builder.setPositiveButton(R.string.ok_1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (inputEdit.getText().toString().trim().isEmpty()) {
                    MessageUtils.showToastText(Toast.LENGTH_SHORT, getString(R.string.pass_why));
                } else {
                    rejectReason = inputEdit.getText().toString().trim();
                    showCountedProgress(TaskActivity.this, selectedSheets);
                    authNext();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void reviewNext() {
        // Once currentIndex passes the end, progress shows 100%, a completion toast appears and
        // the list reloads. Otherwise the current sheet is sent with result "0" under code 3615,
        // and procMsg advances the chain.
        if (currentIndex >= selectedSheets.size()) {
            updateProgress(currentIndex);
            MessageUtils.showToastOnUiThread(Toast.LENGTH_SHORT, getString(R.string.em_upfinish));
            loadTasks();
            return;
        }
        if (currentIndex < selectedSheets.size()) {
            WorkSheel2 current = selectedSheets.get(currentIndex);
            updateProgress(currentIndex);
            submitReview("0", current.getWorkSheel().getUid());
        }
    }

    private void startDeviceSync() {
        // With Bluetooth off, only the enable request is launched and the sync stops, so the user
        // has to start it again. Otherwise any scan is stopped and a stale connection dropped
        // before connecting to the stored key address.
        if (!bleManager.isBluetoothEnabled()) {
            Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ZimaApplication.getGlobalContext().startActivity(enableIntent);
        } else {
            KeyService.deviceDisplayName = "";
            bleManager.stopScan();
            if (bleManager.connectedDevice == null || !bleManager.isConnectedTo(bleManager.connectedDevice)) {
                bleManager.disconnectGatt();
            }
            if (!SharedPreferencesTools.getKeyMac().isEmpty()) {
                showProgress(R.string.info_search_connecting);
                ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectDevice(false);
                    }
                }, 0L);
            } else {
                MessageUtils.showToastOnUiThread(Toast.LENGTH_SHORT, getString(R.string.findkey));
                startActivity(new Intent(activity, KeyActivity.class));
                hideProgress();
            }
        }
    }

    private void syncNextKey() {
        // A 100 ms pause separates consecutive device commands in the chain.
        StringUtils2.sleepQuietly(100L);
        // At the end every row is unchecked and redrawn; the list is not reloaded from the
        // database.
        if (currentIndex >= selectedSheets.size()) {
            updateProgress(currentIndex);
            MessageUtils.showToastOnUiThread(Toast.LENGTH_SHORT, getString(R.string.em_upfinish));
            for (WorkSheel2 sheet : sheets) {
                sheet.setChecked(false);
            }
            adapter.notifyDataSetChanged();
            return;
        }
        if (currentIndex < selectedSheets.size()) {
            WorkSheel2 current = selectedSheets.get(currentIndex);
            updateProgress(currentIndex);
            LoginUser user = dbHelper.getLoginUser();
            // With no logged-in user the operator id sent to the key is 0.
            int operatorId = user != null ? user.getOperatorId() : 0;
            WorkSheel sheet_sub = current.getWorkSheel();
            Timestamp mStartTime = null;
            Timestamp mEndTime = null;
            String NKey = "";
            String lockId = "";
            if (sheet_sub != null) {
                // Sheets that fail validation are skipped. The prefix increment advances both the
                // index and the shown progress before the recursive call moves on.
                if (!AppUtils.isSheetValid(sheet_sub, user)) {
                    MessageUtils.showToastOnUiThread(Toast.LENGTH_SHORT, getString(R.string.sheel_err_no_data));
                    updateProgress(++currentIndex);
                    syncNextKey();
                    return;
                }

                mStartTime = sheet_sub.getStarttime();
                mEndTime = sheet_sub.getEndtime();
                String deviceNo = sheet_sub.getDeviceNo();
                // The lock key is found by mapping the sheet's deviceNo to a device, then matching
                // its lockId against the stored lock keys; the first match is encrypted with
                // CipherTools.
                Device device = dbHelper.getDevice(deviceNo);
                if (device != null) {
                    lockId = device.getDeviceId();
                    List<LockNKey> keys = dbHelper.getAuthLockNKeys();
                    if (keys != null) {
                        for (LockNKey item : keys) {
                            if (StringUtils2.isStringEqual(item.getLockId(), lockId)) {
                                NKey = CipherTools.encrypt(item.getLockNKey());
                                break;
                            }
                        }
                    }
                }
            }

            // With a key, one addAuth interval is sent carrying the sheet's start and end times,
            // and the device's add-auth message advances the chain. Without a key the sheet is
            // skipped by recursion.
            if (NKey != null && !NKey.isEmpty()) {
                KeyAuthInterval interval = new KeyAuthInterval();
                interval.lockId = lockId;
                interval.NKey = NKey;
                interval.workerId = operatorId;
                interval.start = mStartTime;
                interval.end = mEndTime;
                deviceManager.syncKeyAuth(interval);
            } else {
                updateProgress(++currentIndex);
                syncNextKey();
            }
        }
    }

    private void confirmNext() {
        // Same chain pattern as reviewNext, but the end refreshes from the server through
        // refreshData rather than only reloading locally.
        if (currentIndex >= selectedSheets.size()) {
            updateProgress(currentIndex);
            MessageUtils.showToastOnUiThread(Toast.LENGTH_SHORT, getString(R.string.em_upfinish));
            refreshData();
            return;
        }
        if (currentIndex < selectedSheets.size()) {
            WorkSheel2 current = selectedSheets.get(currentIndex);
            updateProgress(currentIndex);
            sendConfirm(current.getWorkSheel().getUid());
        }
    }

    private void delayNext(String date, String notes) {
        // Sends the same date and notes for every selected sheet; procMsg code 30 advances with
        // the values kept in the fields.
        if (currentIndex >= selectedSheets.size()) {
            updateProgress(currentIndex);
            MessageUtils.showToastOnUiThread(Toast.LENGTH_SHORT, getString(R.string.em_upfinish));
            refreshData();
            return;
        }
        if (currentIndex < selectedSheets.size()) {
            WorkSheel2 current = selectedSheets.get(currentIndex);
            updateProgress(currentIndex);
            submitDelay(current.getWorkSheel().getUid(), date, notes);
        }
    }

    private void refuseNext(String reason) {
        // The reason is passed on each step, although the procMsg handlers re-read it from
        // inputEdit when they advance.
        if (currentIndex >= selectedSheets.size()) {
            updateProgress(currentIndex);
            MessageUtils.showToastOnUiThread(Toast.LENGTH_SHORT, getString(R.string.em_upfinish));
            loadTasks();
            return;
        }
        if (currentIndex < selectedSheets.size()) {
            WorkSheel2 active = selectedSheets.get(currentIndex);
            updateProgress(currentIndex);
            active.getWorkSheel().getUid();
            submitRefuse(active, reason);
        }
    }

    private void authNext() {
        // Ends with refreshData. Each step calls submitAuthRequest, whose request code depends on
        // the current stage.
        if (currentIndex >= selectedSheets.size()) {
            updateProgress(currentIndex);
            MessageUtils.showToastOnUiThread(Toast.LENGTH_SHORT, getString(R.string.em_upfinish));
            refreshData();
            return;
        }
        if (currentIndex < selectedSheets.size()) {
            WorkSheel2 active = selectedSheets.get(currentIndex);
            updateProgress(currentIndex);
            active.getWorkSheel().getUid();
            submitAuthRequest(active);
        }
    }

    private void reviewSelected() {
        // Runs the review chain over the checked sheets with result "0" for each.
        collectSelected();
        if (checkSelectionEmpty()) return;
        showCountedProgress(this, selectedSheets);
        reviewNext();
    }

    private void showRejectDialog() {
        // The reason is required; an empty reason only shows a toast. The batch then sends a
        // refusal per sheet with that reason.
        collectSelected();
        if (checkSelectionEmpty()) return;
        inputEdit = new AppCompatEditText(this);
        inputEdit.setGravity(Gravity.CENTER);
        inputEdit.setHint(R.string.reject_why);
        AlertDialog.Builder builder = new AlertDialog.Builder((Context) this, R.style.AlertDialogTheme);
        builder.setCancelable(false);
        builder.setTitle(R.string.reject_why);
        builder.setView(inputEdit);
        builder.setPositiveButton(R.string.ok_1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (inputEdit.getText().toString().trim().isEmpty()) {
                    MessageUtils.showToastText(Toast.LENGTH_SHORT, getString(R.string.task_refused_why));
                } else {
                    showCountedProgress(TaskActivity.this, selectedSheets);
                    refuseNext(inputEdit.getText().toString().trim());
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void submitAuthRequest(WorkSheel2 sheet) {
        JsonQueryInfo jsonQueryInfo = null;
        HashMap<String, String> params = new HashMap<>();
        WorkSheel updateSheel = new WorkSheel();
        // The request code depends on the stage. Stage 0 sends 15903 and saves the station number.
        // Stage 1 sends 20031 when the allocation state is 1, otherwise 31. Stage 2 sends 20032.
        // For example, a stage 1 sheet with allocation state 1 is sent as 20031 and becomes
        // allocation state 2 locally when the response arrives.
        if (tabIndex == 0) {
            String stationNo = sheet.getWorkSheel().getStationNo();
            AppUtils.saveStationNo(dbHelper, stationNo);
            jsonQueryInfo = NetworkUtil.buildQuery(15903, params, "");
            updateSheel.setFirstAuthState((short) 2);
        } else if (1 == tabIndex) {
            if (1 == sheet.getWorkSheel().getAllocatState()) {
                jsonQueryInfo = NetworkUtil.buildQuery(20031, params, "");
                updateSheel.setAllocatState((short) 2);
            } else {
                jsonQueryInfo = NetworkUtil.buildQuery(31, params, "");
                updateSheel.setAuthResult((short) 1);
            }
        } else {
            jsonQueryInfo = NetworkUtil.buildQuery(20032, params, "");
            updateSheel.setAllocatState((short) 3);
        }
        // The request object carries only the uid, the reason and the new state field. queryType 1
        // makes procJson send that object.
        updateSheel.setUid(sheet.getWorkSheel().getUid());
        updateSheel.setReason(rejectReason);
        jsonQueryInfo.queryType = 1;
        jsonQueryInfo.obj = updateSheel;
        procJson(jsonQueryInfo);
    }

    private void submitReview(String result, String uid) {
        // Review request for one sheet under code 3615; its procMsg branch resets the auth result
        // locally.
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("result", result);
        procJson(NetworkUtil.buildQuery(3615, params, ""));
    }

    private void submitRefuse(WorkSheel2 sheet, String reason) {
        JsonQueryInfo jsonQueryInfo;
        HashMap<String, String> params = new HashMap<>();
        WorkSheel updateSheel = new WorkSheel();
        Short allocatState = sheet.getWorkSheel().getAllocatState();
        // A stage 2 sheet with allocation state 2 is refused with 20015 (new state 5); stage 0
        // with 19999 (first auth state 3); everything else with 3871 (auth result 2). The null
        // check guards the unboxing of the Short state.
        if (allocatState != null && 2 == allocatState && 2 == tabIndex) {
            jsonQueryInfo = NetworkUtil.buildQuery(20015, params, "");
            updateSheel.setAllocatState((short) 5);
        } else if (tabIndex == 0) {
            jsonQueryInfo = NetworkUtil.buildQuery(19999, params, "");
            updateSheel.setFirstAuthState((short) 3);
        } else {
            jsonQueryInfo = NetworkUtil.buildQuery(3871, params, "");
            updateSheel.setAuthResult((short) 2);
        }
        updateSheel.setReason(reason);
        updateSheel.setUid(sheet.getWorkSheel().getUid());
        jsonQueryInfo.queryType = 1;
        jsonQueryInfo.obj = updateSheel;
        procJson(jsonQueryInfo);
    }

    private void updateProgress(int current) {
        // Percentage of uploadTotal done; for example, index 3 of 4 shows 75.
        double ratio = current * 100.0 / uploadTotal;
        MessageUtils.updateCircleProgress(this, progressDialog, (int) ratio);
    }

    private void authSelectedWithPass() {
        collectSelected();
        if (checkSelectionEmpty()) {
            return;
        }
        // Clears any reason left from an earlier batch, so it is only sent when the password
        // dialog supplies one.
        rejectReason = null;
        if (needPassword) {
            showPassDialog();
        } else {
            showCountedProgress(this, selectedSheets);
            authNext();
        }
    }

    private void selectAll() {
        // Every selection mode checks every row; the caller redraws the adapter.
        switch (selectionMode()) {
            case 0:
                for (WorkSheel2 item : sheets) {
                    item.setChecked(true);
                }
                break;
            case 1:
                for (WorkSheel2 item : sheets) {
                    item.setChecked(true);
                }
                break;
            case 2:
                for (WorkSheel2 item : sheets) {
                    item.setChecked(true);
                }
                break;
            case 3:
                for (WorkSheel2 item : sheets) {
                    item.setChecked(true);
                }
                break;
        }
    }

    public boolean notInList(String expected, List<String> items) {
        // A null list counts as not containing the value. Matching uses
        // StringUtils2.isStringEqual.
        if (items == null) {
            return true;
        }
        for (String item : items) {
            if (StringUtils2.isStringEqual(item, expected)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh runs the same refresh as startup and updates the task notification on a
        // background thread.
        refreshData();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TaskNotifier.updateTaskNotification(dbHelper);
            }
        });
    }

    public void hideProgress() {
        MessageUtils.dismissDialog(progressDialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only returns from the detail screen (code 555) reload the list and update the task
        // notification.
        if (requestCode == 555) {
            ZimaBaseActivity.zimaBaseShowPwd = false;
            loadTasks();
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    TaskNotifier.updateTaskNotification(dbHelper);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Bottom-bar clicks do nothing outside edit mode.
        if (editMode == false) {
            return;
        }
        switch (v.getId()) {
            case R.id.task_all_ll:
                selectAll();
                adapter.notifyDataSetChanged();
                adapter.setItems(sheets);
                break;
            case R.id.task_inverse_ll:
                invertSelection();
                adapter.notifyDataSetChanged();
                adapter.setItems(sheets);
                break;
            case R.id.task_ok_ll:
                // Uses the same token and login-service checks as refreshData. The ok action
                // depends on the category: review authorizes, inreview confirms, completed opens
                // the delay dialog, refused resends for review. The service path waits 1000 ms and
                // checks again before acting.
                if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(dbHelper)) {
                    if (reviewFilter != null) {
                        authSelectedWithPass();
                    } else if (inreviewFilter != null) {
                        confirmSelected();
                    } else if (completedFilter != null) {
                        showDelayDialog();
                    } else if (refusedFilter != null) {
                        reviewSelected();
                    }
                } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(dbHelper)) {
                    sendBroadcast(new Intent("www.quaroren.com.login_service"));
                    showUploadProgress(this);
                    ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(dbHelper)) {
                                hideProgress();
                                if (reviewFilter != null) {
                                    authSelectedWithPass();
                                } else if (inreviewFilter != null) {
                                    confirmSelected();
                                } else if (completedFilter != null) {
                                    showDelayDialog();
                                } else if (refusedFilter != null) {
                                    reviewSelected();
                                }
                            } else {
                                hideProgress();
                                MessageUtils.showToastResource(Toast.LENGTH_SHORT, R.string.check_network);
                            }
                        }
                    }, 1000);
                } else {
                    hideProgress();
                    MessageUtils.showToastResource(Toast.LENGTH_SHORT, R.string.check_network);
                }
                break;
            case R.id.task_rejection_ll:
                // For completed, the reject button downloads authorizations to the key. It stops
                // with a warning when the clock is wrong (isTimeValid), or when nothing is checked.
                // It then falls through into the network check below, where neither the review nor
                // the refused action applies.
                if (completedFilter != null) {
                    collectSelected();
                    if (!AppUtils.isTimeValid(dbHelper)) {
                        String tip = getString(R.string.time_error_down_cancel);
                        MessageUtils.showToastText(Toast.LENGTH_SHORT, tip);
                        MessageUtils.showInfoDialog(2, tip, this);
                        hideDlg();
                        hideProgress();
                        return;
                    }
                    if (checkSelectionEmpty()) {
                        return;
                    }
                    syncDevice();
                }
                // Review opens the reject dialog and refused runs the confirm chain, under the
                // same token and login-service checks as the ok action.
                if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(dbHelper)) {
                    if (reviewFilter != null) {
                        showRejectDialog();
                    } else if (refusedFilter != null) {
                        confirmSelected();
                    }
                } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(dbHelper)) {
                    sendBroadcast(new Intent("www.quaroren.com.login_service"));
                    showUploadProgress(this);
                    ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(dbHelper)) {
                                hideProgress();
                                if (reviewFilter != null) {
                                    showRejectDialog();
                                } else if (refusedFilter != null) {
                                    confirmSelected();
                                }
                            } else {
                                hideProgress();
                                MessageUtils.showToastResource(Toast.LENGTH_SHORT, R.string.check_network);
                            }
                        }
                    }, 1000);
                } else {
                    hideProgress();
                    MessageUtils.showToastResource(Toast.LENGTH_SHORT, R.string.check_network);
                }
                break;
            default:
                return;
        }
        // Redraws the empty placeholder after the selection actions.
        updateEmptyView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        bleManager = BleManager.getInstance();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        activity = this;
        sheets = new ArrayList<>();
        // Only the extra that was passed is non-null. A missing bundle throws inside the try and
        // leaves all filters null.
        try {
            inreviewFilter = (String) bundle.get("inreview");
            refusedFilter = (String) bundle.get("refused");
            completedFilter = (String) bundle.get("completed");
            allFilter = (String) bundle.get("all");
            reviewFilter = (String) bundle.get("review");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ZL.error("TaskActivity", inreviewFilter + "=====" + refusedFilter + "===" + completedFilter + "====" + allFilter + "====" + reviewFilter);
        dbHelper = LocalDatabase.getInstance(this);

        // initViews needs the filters to pick taskType and labels, so it runs after they are read.
        initViews();

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                flagFirstReview = AppUtils.isFirstReviewer(dbHelper);
                flagInview = AppUtils.isInviewEnabled(dbHelper);
                flagRefusedReview = AppUtils.isRefusedReviewer(dbHelper);
                flagFinalSelect = AppUtils.isFinalSelect(dbHelper);
                flagLastStep = AppUtils.isLastStep(dbHelper);
                flagLastReview = AppUtils.hasLastReview(dbHelper);
                flagFinal = AppUtils.isFinalReview(dbHelper);
                flagInviewSecond = AppUtils.hasLastReview(dbHelper);
                // Having final select also counts as a refused reviewer for building the review
                // tabs.
                flagRefusedReview = (flagRefusedReview || flagFinalSelect) ? true : false;
                needPassword = AppUtils.isFirstAuthRequired(dbHelper);

                // Tabs depend on the flags just read, so they are built on the UI thread only
                // after the flags are set; the first refresh follows.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupTabs();
                        indicator.setVisibility(View.VISIBLE);
                        refreshData();
                        KeyService.syncMode = true;
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        dbHelper = LocalDatabase.getInstance(this);
        String pdfNo = AppUtils.getConfigValue("202", dbHelper);
        // The PDF property is forced to "0" when the app_type string resource equals a fixed
        // value, which hides the download item.
        String prop = getString(R.string.app_type).equals("动车段") ? "0" : pdfNo;
        getMenuInflater().inflate(R.menu.task, menu);
        // The first menu item is the edit toggle and the second is the PDF download. editMenuItem
        // must be set before updateEditMenu runs.
        editMenuItem = menu.getItem(0);
        MenuItem downMenuItem = menu.getItem(1);
        if (taskType.equals("completed") && !prop.equals("0") && !AppUtils.hasPdfAccess(dbHelper)) {
            downMenuItem.setTitle(R.string.task_down_pdf);
            downMenuItem.setVisible(true);
            downMenuItem.setCheckable(true);
            downMenuItem.setEnabled(true);
        } else {
            downMenuItem.setTitle("");
            downMenuItem.setVisible(false);
            downMenuItem.setCheckable(false);
            downMenuItem.setEnabled(false);
        }
        updateEditMenu();
        return true;
    }

    @Override
    public void onDestroy() {
        // Sends a fixed broadcast and clears KeyService.syncMode before the base teardown.
        sendBroadcast(new Intent("www.quaroren.com.download_shell_auth_broadcast"));
        KeyService.syncMode = false;
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // In edit mode a tap toggles the row; otherwise it opens the detail screen.
        if (editMode) {
            toggleItemChecked(position);
        } else {
            openDetail(position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Long press is ignored for the read-only views, matching updateEditMenu. Otherwise it
        // enters edit mode and toggles the pressed row without clearing other checks.
        if (taskType.equals("all")) {
            return true;
        }
        if (taskType.equals("review") && tabIndex == 2) {
            return true;
        }
        editMode = true;
        toggleItemChecked(position);
        bottomBar.setVisibility(View.VISIBLE);
        editMenuItem.setEnabled(true);
        editMenuItem.setTitle(R.string.cancel);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cancel:
                // The item's title decides the direction: a cancel title leaves edit mode and an
                // edit title enters it, which also unchecks every row.
                if (item.getTitle().equals(getString(R.string.cancel))) {
                    item.setTitle(getString(R.string.edit));
                    cancelSelection();
                } else {
                    item.setTitle(getString(R.string.cancel));
                    enterEditMode();
                }
                break;
            case R.id.down:
                // Downloads PDFs for every shown sheet, not only the checked ones, one at a time
                // through downloadNext.
                downloadIndex = 0;
                if (sheets.size() == 0) {
                    MessageUtils.showToastOnUiThread(Toast.LENGTH_SHORT, getString(R.string.no_data));
                } else {
                    showCountedProgress(activity, sheets);
                    downloadNext();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        // A leftover selection is dropped when the screen comes back, so an old batch cannot be
        // continued.
        if (selectedSheets != null) {
            selectedSheets.clear();
        }
        super.onRestart();
    }

    @Override
    public void onResume() {
        // KeyService.syncMode is turned back on whenever the screen is visible; onDestroy clears
        // it.
        KeyService.syncMode = true;
        super.onResume();
    }

    @Override
    public void onStop() {
        // Any progress dialog is closed when the screen stops being visible.
        hideProgress();
        super.onStop();
    }

    @Override
    public boolean procMsg(Message msg) {
        // Each request code has its own branch. A null result returns false and leaves the chain
        // stopped at the current sheet. Otherwise the processed sheet is removed from the list by
        // object, its new state is stored, the index advances and the chain continues.
        RetInfo result;
        if (msg.what == 35) {
            result = (RetInfo) msg.obj;
            if (result == null) {
                return false;
            }
            sheets.remove(selectedSheets.get(currentIndex));
            WorkSheel2 current = selectedSheets.get(currentIndex);
            // Confirmed sheets are deleted from the DAO rather than given a new state.
            dbHelper.deleteWorkSheel(current);
            currentIndex++;
            confirmNext();
            ZL.error("TaskActivity", result.toString());
        }
        if (msg.what == 30) {
            result = (RetInfo) msg.obj;
            if (result == null) {
                return false;
            }
            try {
                // Only the removal is guarded. The delay resets the auth result to 0 and stores
                // the new end time from the field set by the dialog.
                sheets.remove(selectedSheets.get(currentIndex));
            } catch (Exception e) {
                e.printStackTrace();
            }
            WorkSheel2 current = selectedSheets.get(currentIndex);
            current.getWorkSheel().setAuthResult((short) 0);
            current.getWorkSheel().setEndtime(AppUtils.toTimestamp(delayEndTime));
            dbHelper.updateWorkSheelAuth(current);
            currentIndex++;
            delayNext(delayEndTime, pendingNotes);
            ZL.error("TaskActivity", result.toString());
        }
        if (msg.what == 15903) {
            result = (RetInfo) msg.obj;
            if (result == null) {
                return false;
            }
            sheets.remove(selectedSheets.get(currentIndex));
            WorkSheel2 current = selectedSheets.get(currentIndex);
            current.getWorkSheel().setFirstAuthState((short) 2);
            dbHelper.updateWorkSheelAuth(current);
            currentIndex++;
            authNext();
            ZL.error("TaskActivity", result.toString());
        }
        if (msg.what == 20031) {
            result = (RetInfo) msg.obj;
            if (result == null) {
                return false;
            }
            sheets.remove(selectedSheets.get(currentIndex));
            WorkSheel2 current = selectedSheets.get(currentIndex);
            current.getWorkSheel().setAllocatState((short) 2);
            dbHelper.updateWorkSheelAuth(current);
            currentIndex++;
            authNext();
            ZL.error("TaskActivity", result.toString());
        }
        if (msg.what == 20032) {
            result = (RetInfo) msg.obj;
            if (result == null) {
                return false;
            }
            sheets.remove(selectedSheets.get(currentIndex));
            WorkSheel2 current = selectedSheets.get(currentIndex);
            current.getWorkSheel().setAllocatState((short) 3);
            dbHelper.updateWorkSheelAuth(current);
            currentIndex++;
            authNext();
            ZL.error("TaskActivity", result.toString());
        }
        if (msg.what == 31) {
            result = (RetInfo) msg.obj;
            if (result == null) {
                return false;
            }
            sheets.remove(selectedSheets.get(currentIndex));
            WorkSheel2 current = selectedSheets.get(currentIndex);
            current.getWorkSheel().setAuthResult((short) 1);
            dbHelper.updateWorkSheelAuth(current);
            currentIndex++;
            authNext();
            ZL.error("TaskActivity", result.toString());
        }
        if (msg.what == 3871) {
            result = (RetInfo) msg.obj;
            if (result == null) {
                return false;
            }
            sheets.remove(selectedSheets.get(currentIndex));
            WorkSheel2 current = selectedSheets.get(currentIndex);
            current.getWorkSheel().setAuthResult((short) 2);
            dbHelper.updateWorkSheelAuth(current);
            currentIndex++;
            // Refuse branches read the reason again from inputEdit, which still holds the reject
            // dialog's text.
            refuseNext(inputEdit.getText().toString().trim());
            ZL.error("TaskActivity", result.toString());
        }
        if (msg.what == 19999) {
            result = (RetInfo) msg.obj;
            if (result == null) {
                return false;
            }
            sheets.remove(selectedSheets.get(currentIndex));
            WorkSheel2 current = selectedSheets.get(currentIndex);
            current.getWorkSheel().setFirstAuthState((short) 3);
            dbHelper.updateWorkSheelAuth(current);
            currentIndex++;
            refuseNext(inputEdit.getText().toString().trim());
            ZL.error("TaskActivity", result.toString());
        }
        if (msg.what == 20015) {
            result = (RetInfo) msg.obj;
            if (result == null) {
                return false;
            }
            sheets.remove(selectedSheets.get(currentIndex));
            WorkSheel2 current = selectedSheets.get(currentIndex);
            current.getWorkSheel().setAllocatState((short) 5);
            dbHelper.updateWorkSheelAuth(current);
            currentIndex++;
            refuseNext(inputEdit.getText().toString().trim());
            ZL.error("TaskActivity", result.toString());
        }
        if (msg.what == 3615) {
            result = (RetInfo) msg.obj;
            if (result == null) {
                return false;
            }
            sheets.remove(selectedSheets.get(currentIndex));
            WorkSheel2 current = selectedSheets.get(currentIndex);
            current.getWorkSheel().setAuthResult((short) 0);
            dbHelper.updateWorkSheelAuth(current);
            currentIndex++;
            // Review continues the chain and also reloads the list after every response.
            reviewNext();
            loadTasks();
            ZL.error("TaskActivity", result.toString());
        }
        if (msg.what == 17190) {
            result = (RetInfo) msg.obj;
            if (result == null) {
                hideProgress();
                return false;
            } else {
                final RetData sheet = (RetData) result.object;
                // Server data is merged into the local database first; the reload, spinner stop
                // and progress hiding wait for the sync callback.
                AppUtils.saveRetData(sheet, dbHelper, new AppUtils.OnFinishCallback() {
                    @Override
                    public void onFinish() {
                        loadTasks();
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                            MessageUtils.showToastText(Toast.LENGTH_SHORT, getString(R.string.dataloadedcompleted));
                        }
                        hideProgress();
                    }
                });
                return super.procMsg(msg);
            }
        }
        // Codes not handled above, and the handled ones after their work, still go to the base
        // class.
        return super.procMsg(msg);
    }
}
