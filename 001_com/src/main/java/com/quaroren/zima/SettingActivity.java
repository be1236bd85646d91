/*
 * Presents the settings screen: toggles bound to stored preferences, choice dialogs for auth-note
 * hours and times, server address, language and device power mode, plus an app update check and a
 * logout-then-choose-address flow. Row clicks go through onClick (or itemClickListener for the
 * update row), open dialogs, and write the result to SharedPreferencesTools while updating the
 * matching label. Network replies come back through procMsg and device replies through
 * procDeviceMsg. One progress dialog, progressDialog2, is shared between the loading spinner and
 * the download progress display, and dismissProgress closes it in either mode. The broadcast
 * receiver is registered in onCreate and must be unregistered in onDestroy.
 */
package com.quaroren.zima;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quaroren.zima.data.entity.DownloadManagerData;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.data.entity.Token;
import com.quaroren.zima.data.entity.UrlAddress;
import com.quaroren.zima.data.entity.VerInfo;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置
 */
public class SettingActivity extends ZimaBaseActivity
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Registered in onCreate for two actions and unregistered in onDestroy; it either closes the
     * progress dialog or finishes the activity.
     */
    SettingReceiver receiver;
    /**
     * Assigned only by showPowerModalDialog and showLanguageDialog, so that their item and button
     * handlers can close the dialog through SettingActivity.this.dialog; the other dialogs are
     * shown from local builders and never stored here.
     */
    private AlertDialog dialog;
    /**
     * Selected row in the address list; the last row is the typed-address placeholder and opens an
     * input dialog instead of storing an address.
     */
    private int urlIndex;
    /**
     * Selected row in the auth-note hours dialog, seeded from the current label by getTimesIndex.
     */
    private int authIndex;
    /**
     * Selected row in the auth-note times dialog, seeded from the current label by getTimesIndex.
     */
    private int timesIndex;
    /**
     * Created anew each time the placeholder row is picked; the input dialog's OK button reads its
     * text.
     */
    private EditText inputEdit;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Created empty in onCreate; showUrlDialog appends the placeholder entry at most once, because
     * urlExist matches it by name, so the placeholder stays the last element.
     */
    private List<UrlAddress> urlAddresses;
    LinearLayout get_key;
    LinearLayout config_ble;
    LinearLayout configLang;
    View view1;
    View view2;
    View view3;
    TextView the_urls;
    TextView auth_time_h;
    TextView auth_time_t;
    LinearLayout getPushMsgLL;
    LinearLayout gesturell;
    SwitchCompat gesturesw;
    TextView textViewAppVersion;
    TextView textLang;
    private LinearLayout set_url;
    LinearLayout auth_note_tv_ll;
    LinearLayout auth_note_tv_ll_time;
    LinearLayout newAppVersionNextLL;
    LinearLayout settingAutoOpenll;
    LinearLayout settingAutoDetectll;
    LinearLayout settingSlicell;
    SwitchCompat settingAutoOpensw;
    SwitchCompat settingAutoDetectsw;
    SwitchCompat settingSlicesw;
    /**
     * Created lazily on first use and then reused for both the loading spinner and the download
     * progress circle.
     */
    private Dialog progressDialog2;
    /**
     * Total download size set by showDownloadDialog; updateProgress divides by it to get a
     * percentage.
     */
    int progressTotal;
    /**
     * Unit suffix loaded in onCreate before initView, which appends it to the stored hour count;
     * removeHourSuffix strips it again before storing.
     */
    String hour_time;
    /**
     * Unit suffix for the times setting, appended and stripped the same way as hour_time.
     */
    String times_time;
    String urlAddressLabel;
    private LocalDatabase dataManager;
    /**
     * Links the storage permission request in itemClickListener to the branch in
     * onRequestPermissionsResult that resumes the update check.
     */
    private static final int CAPTURE_PERMISSIONS_REQUEST_CODE = 890;
    /**
     * Set when the update row is tapped during a running download, so the next updateProgressEvent
     * opens the progress dialog sized to the total once and then clears it.
     */
    boolean toDownload = false;
    /**
     * Single polling step for the download progress, so at most one is pending on the handler.
     */
    private final Runnable progressPoll = new Runnable() {
        public void run() {
            updateProgressEvent();
        }
    };
    /**
     * Stored language position, refreshed by refreshLangLabel.
     */
    int langIndex = 0;
    /**
     * Loaded once by refreshLangLabel during initView; showLanguageDialog relies on that having
     * happened before it uses the array.
     */
    String[] langNames = null;
    /**
     * Handles the update row with three outcomes: updates not allowed gives a toast, a running
     * download shows its progress, otherwise the storage permission is checked and a version
     * request is sent.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int toastId = 0;
            if (!settingManager.checkUpdate) {
                toastId = R.string.ui_hint_check_update_err;
                MessageUtils.showContextToastResource(SettingActivity.this, toastId);
            } else {
                // A download is already running, so its progress is shown instead of sending
                // another version request.
                if (AppUtils.isDownloading(SettingActivity.this)) {
                    toDownload = true;
                    updateProgressEvent();
                    toastId = R.string.down_this_time;
                    MessageUtils.showContextToastResource(SettingActivity.this, toastId);
                } else {
                    // From API 23 storage access is a runtime permission; when it is missing the
                    // request is made and this click ends, and onRequestPermissionsResult repeats
                    // the spinner and request once it is granted.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ContextCompat.checkSelfPermission(SettingActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            MessageUtils.showContextToastResource(SettingActivity.this, R.string.setting_no_write_auth);
                            ActivityCompat.requestPermissions(SettingActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    CAPTURE_PERMISSIONS_REQUEST_CODE);
                            return;
                        }
                    }

                    // The spinner stays up until procMsg handles the 26518 reply and calls
                    // dismissProgress.
                    showProgress(SettingActivity.this,
                            getString(R.string.setting_check_new));
                    reqNewVersion();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The unit suffixes are read before initView because initView builds the auth-note labels
        // from them.
        setContentView(R.layout.activity_setting);
        MessageUtils.setupToolbar(this, getString(R.string.title_setting), -1, true);

        get_key = findViewById(R.id.get_key);
        get_key.setOnClickListener(this);
        config_ble = findViewById(R.id.config_ble);
        config_ble.setOnClickListener(this);
        configLang = findViewById(R.id.config_lang);
        configLang.setOnClickListener(this);
        hour_time = getString(R.string.setting_hour);
        times_time = getString(R.string.setting_times);
        urlAddressLabel = getResources().getString(R.string.url_address);
        dataManager = LocalDatabase.getInstance(this);
        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        initView();
        // The list must exist before any click can reach showUrlDialog.
        urlAddresses = new ArrayList<UrlAddress>();
        // Starts with no progress dialog, no base dialog and no refresh spinner showing.
        resetState();
        receiver = new SettingReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("www.quaroren.com.settingactivity_hide_dialog");
        intentFilter.addAction(
                "www.quaroren.com.settingactivity_finish_this");
        registerReceiver(receiver, intentFilter);
        // Decides the final visibility of both auth-note rows, overriding whatever initView chose
        // for limited users.
        if (AppUtils.isNotificationEnabled()) {
            auth_note_tv_ll_time.setVisibility(View.VISIBLE);
            auth_note_tv_ll.setVisibility(View.VISIBLE);
        } else {
            auth_note_tv_ll_time.setVisibility(View.GONE);
            auth_note_tv_ll.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(receiver);
        ZimaApplication.getMainHandler().removeCallbacks(progressPoll);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAPTURE_PERMISSIONS_REQUEST_CODE) {
            // An empty grantResults, as when the request is interrupted, is treated as a denial
            // and only shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showProgress(SettingActivity.this,
                        getString(R.string.setting_check_new));
                reqNewVersion();
            } else {
                MessageUtils.showContextToastResource(this, R.string.setting_no_write_auth);
            }
        }
    }

    /**
     * Sends type "1" with the local version code under query id 26518; the reply arrives in
     * procMsg, which matches the same id.
     */
    private void reqNewVersion() {
        Map<String, String> paramMap = new HashMap();

        paramMap.put("type", "1");
        paramMap.put("ver", String.valueOf(AppUtils.getVersionCode()));
        procJson(NetworkUtil.buildQuery(26518, paramMap, ""));
    }

    /**
     * Searches by address, not by name, because the caller passes the address shown in the_urls;
     * an unmatched address returns the last index, the placeholder, so a custom address preselects
     * the input row, e.g. entries [A, B, placeholder] with text "C" give 2, and an empty list
     * gives -1.
     */
    private int getUrlIndex(List<UrlAddress> urlAddresses, String url) {
        int count = urlAddresses.size();
        for (int i = 0; i < count; i++) {
            if (urlAddresses.get(i).getUrlAddress().equals(url)) {
                return i;
            }
        }

        return urlAddresses.size() - 1;
    }

    /**
     * Exact string comparison against the dialog items, so the label must carry the same unit
     * suffix; if nothing matches, the first item (index 0) is preselected, e.g. an hours label of
     * "24" plus suffix gives 2.
     */
    private int getTimesIndex(String array[], String times) {
        int count = array.length;
        for (int i = 0; i < count; i++) {
            if (times.equals(array[i])) {
                return i;
            }
        }

        return 0;
    }

    private void initView() {
        gesturell = findViewById(R.id.setting_gesture_ll);
        gesturesw = findViewById(R.id.setting_gesture_sw);
        gesturell.setOnClickListener(this);
        // Making the switch non-clickable sends every tap to the row listener, which flips the
        // switch and the stored preference together in onClick.
        gesturesw.setClickable(false);
        gesturesw.setChecked(SharedPreferencesTools.isShowGesture());

        settingAutoOpenll = findViewById(R.id.settingAutoOpenll);
        settingAutoOpensw = findViewById(R.id.settingAutoOpensw);
        settingAutoOpenll.setOnClickListener(this);
        settingAutoOpensw.setClickable(false);
        settingAutoOpensw.setChecked(SharedPreferencesTools.isAutoOpenLock());

        settingAutoDetectll = findViewById(R.id.settingAutoDetectll);
        settingAutoDetectsw = findViewById(R.id.settingAutoDetectsw);
        settingAutoDetectll.setOnClickListener(this);
        settingAutoDetectsw.setClickable(false);
        settingAutoDetectsw.setChecked(SharedPreferencesTools.isAutoDetectLock());

        settingSlicell = findViewById(R.id.settingSlicell);
        settingSlicesw =findViewById(R.id.settingSlideOpenBle);
        settingSlicell.setOnClickListener(this);
        settingSlicesw.setClickable(false);
        settingSlicesw.setChecked(SharedPreferencesTools.isSlideOpenLock());

        auth_note_tv_ll_time = findViewById(R.id.auth_note_ll_time);
        auth_time_t = findViewById(R.id.auth_note_tv_time);
        auth_note_tv_ll_time.setOnClickListener(this);

        getPushMsgLL = findViewById(R.id.getPushMsgLL);
        getPushMsgLL.setOnClickListener(this);

        auth_note_tv_ll = findViewById(R.id.auth_note_ll);
        auth_time_h = findViewById(R.id.auth_note_tv);
        auth_note_tv_ll.setOnClickListener(this);

        textViewAppVersion = findViewById(R.id.textViewAppVersion);
        String versionName = AppUtils.getVersionName(activity);
        textViewAppVersion.setText(versionName);

        textLang = findViewById(R.id.textViewConfigLang);
        refreshLangLabel();

        // Labels are number plus suffix, the same form as the dialog items, so getTimesIndex can
        // find the current row.
        auth_time_h.setText(SharedPreferencesTools.getSettingAuth() + hour_time);
        auth_time_t.setText(SharedPreferencesTools.getSettingAuthTime() + times_time);

        newAppVersionNextLL = findViewById(R.id.newAppVersionNextLL);
        newAppVersionNextLL.setOnClickListener(itemClickListener);

        the_urls = findViewById(R.id.the_urls);
        set_url = findViewById(R.id.set_url);
        set_url.setOnClickListener(this);
        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        view3 = findViewById(R.id.view3);

        // A null or empty stored address falls back to the default address string resource.
        String URL = SharedPreferencesTools.getUrls();
        if (URL == null || URL.equals("")) {
            URL = getString(R.string.urls);
        }
        the_urls.setText(URL);
        // Limited users lose the auth-note rows, the key row, the dividers and the BLE power-mode
        // row.
        if (AppUtils.isLimitedUser(dataManager)) {
            auth_note_tv_ll_time.setVisibility(View.GONE);
            auth_note_tv_ll.setVisibility(View.GONE);
            get_key.setVisibility(View.GONE);
            view1.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
            view3.setVisibility(View.GONE);
            config_ble.setVisibility(View.GONE);

        } else {
            auth_note_tv_ll_time.setVisibility(View.VISIBLE);
            auth_note_tv_ll.setVisibility(View.VISIBLE);
            get_key.setVisibility(View.VISIBLE);
            view1.setVisibility(View.VISIBLE);
            view2.setVisibility(View.VISIBLE);
            view3.setVisibility(View.VISIBLE);
            config_ble.setVisibility(View.VISIBLE);
        }

        AppUtils.dismissLoading();
        // Set after the branch, so the key row and first divider end up visible for every user.
        get_key.setVisibility(View.VISIBLE);
        view1.setVisibility(View.VISIBLE);

        // the push message entry is shown only after a background check
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                boolean show = AppUtils.isPushEnabled(dataManager);

                // The check runs on a pool thread, and the visibility change is posted back
                // because views may only be changed on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        getPushMsgLL.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Compares names only, which is how the placeholder entry, whose name is the input prompt
     * text, is recognised and kept from being added twice.
     */
    private boolean urlExist(List<UrlAddress> urlAddresses, UrlAddress urlAddress) {
        for (UrlAddress url : urlAddresses) {
            if (url.getUrlName().equals(urlAddress.getUrlName())) {
                return true;
            }
        }

        return false;
    }

    private void showLogoutFirst() {
        // Used when the address row is tapped while a user is logged in; the address chooser is
        // not opened then.
        MessageUtils.showInfoDialog(0, getString(R.string.logut_first), this);
    }

    /**
     * Translates a list position into the device code: positions 0 to 5 use the fixed table, and
     * later positions are 0xb0 OR (which − 6), e.g. which 8 gives 0xb2 = 178. procDeviceMsg maps
     * these codes back to list entries. A wait dialog is shown before the command is sent.
     */
    private void setPowerModal(int which) {
        int powerModal = 0;

        switch (which) {
            case 0:
                powerModal = 0;
                break;
            case 1:
                powerModal = 170;
                break;
            case 2:
                powerModal = 171;
                break;
            case 3:
                powerModal = 161;
                break;
            case 4:
                powerModal = 192;
                break;
            case 5:
                powerModal = 193;
                break;
        }

        // entries after the sixth select a sequence mode
        if (which > 5) {
            powerModal = 0xb0 | (which - 6);
        }

        AppUtils.showLoading(this, R.string.loading);
        deviceManager.queryItem(powerModal);
    }

    private void sendBroadcast(int which) {
        // Sends the chosen language position as arg1 with an empty "what" string under the
        // language action, for whatever receivers listen for it.
        Intent intent = new Intent("com.quaroren.zimaemnew.broadcast.language");
        intent.putExtra("what", "");
        intent.putExtra("arg1", which);
        sendBroadcast(intent);
    }

    private void showPowerModalDialog() {
        String[] modals = getResources().getStringArray(R.array.list_powermodal);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.setting_config_ble));
        // Choosing an item applies it immediately and closes the dialog through the stored field.
        builder.setSingleChoiceItems(modals, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setPowerModal(which);
                SettingActivity.this.dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.ok_1), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The button id arrives as "which" and is negative, so it is clamped to 0 and the
                // first entry is applied.
                which = which < 0 ? 0 : which;
                setPowerModal(which);
                SettingActivity.this.dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SettingActivity.this.dialog.dismiss();
            }
        });

        // Stored in the field before showing so the handlers above can dismiss it.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the address chooser from the entry names and preselects the one whose address matches
     * the_urls; picking a normal entry stores its address and closes, picking the last entry opens
     * a text input, and Cancel restores the first entry's address only when the label is empty.
     */
    private void showUrlDialog() {
        urlIndex = 0;

        // Placeholder entry: its name is the input prompt and its address is empty.
        final UrlAddress newUrlAddress = new UrlAddress(
                getString(R.string.setting_input_url), "", 0);

        if (!urlExist(urlAddresses, newUrlAddress)) {
            urlAddresses.add(newUrlAddress);
        }
        if (urlAddresses != null && urlAddresses.size() != 0) {
            String[] urlName = new String[0];
            List<String> urlNameCache = new ArrayList<String>();

            for (UrlAddress url : urlAddresses) {
                urlNameCache.add(url.getUrlName());
            }
            if (urlNameCache.size() > 0) {
                urlName = urlNameCache.toArray(new String[0]);
            }
            if (urlName.length == 0) {
                return;
            }
            // Holds an address, which getUrlIndex compares against entry addresses.
            String TheUrlName = the_urls.getText().toString().trim();

            if (!urlExist(urlAddresses, newUrlAddress)) {
                urlAddresses.add(newUrlAddress);
            }
            urlIndex = getUrlIndex(urlAddresses, TheUrlName);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

            // Not cancelable, so only a choice or the Cancel button closes the list.
            builder.setCancelable(false);
            builder.setSingleChoiceItems(urlName, urlIndex, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    urlIndex = which;
                    // The upper bound excludes the last index, the placeholder, whose empty
                    // address must not be stored.
                    if (urlIndex > -1 && urlIndex < urlAddresses.size() - 1) {
                        try {
                            the_urls.setText(urlAddresses.get(urlIndex).getUrlAddress());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            SharedPreferencesTools.setUrls(urlAddresses.get(urlIndex).getUrlAddress());
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (!urlExist(urlAddresses, newUrlAddress)) {
                        urlAddresses.add(newUrlAddress);
                    }

                    // the last entry lets the user type an address
                    if (urlIndex == urlAddresses.size() - 1) {
                        // The input starts with the current address and the cursor before its last
                        // character.
                        inputEdit = new AppCompatEditText(builder.getContext());
                        inputEdit.setGravity(android.view.Gravity.CENTER);
                        inputEdit.setInputType(
                                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        inputEdit.setText(the_urls.getText().toString().trim());
                        if (inputEdit.getText().length() > 0) {
                            inputEdit.setSelection(inputEdit.getText().length() - 1);
                        }
                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                SettingActivity.this, R.style.AlertDialogTheme);

                        builder.setCancelable(false);
                        builder.setTitle(R.string.input);
                        builder.setView(inputEdit);
                        builder.setPositiveButton(R.string.ok_1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface inputDialog, int which) {
                                // Trimmed text becomes both the label and the stored server
                                // address; the enclosing list dialog is then closed.
                                the_urls.setText(inputEdit.getText().toString().trim());
                                SharedPreferencesTools.setUrls(inputEdit.getText().toString().trim());
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface inputDialog, int which) {
                                // If the label is empty, the first entry's address is restored in
                                // both label and preferences.
                                if (the_urls.getText().toString().isEmpty()) {
                                    the_urls.setText(urlAddresses.get(0).getUrlAddress());
                                    SharedPreferencesTools.setUrls(urlAddresses.get(0).getUrlAddress());
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Same fallback as the input dialog's Cancel: the first entry's
                            // address is restored only when the label is empty.
                            if (the_urls.getText().toString().isEmpty()) {
                                the_urls.setText(urlAddresses.get(0).getUrlAddress());
                                SharedPreferencesTools.setUrls(urlAddresses.get(0).getUrlAddress());
                            }
                        }
                    });
            builder.show();
        }
    }

    private void showDownloadDialog(Context context, int total) {
        // Kept for updateProgress, which divides by it on every poll.
        progressTotal = total;
        if (progressDialog2 == null) {
            progressDialog2 = new Dialog(context, R.style.progress_dialog);
            progressDialog2.setContentView(R.layout.dialog);
        }

        // Switches the shared dialog into circle-progress mode with the total as its maximum.
        MessageUtils.showCircleLoading(context, progressDialog2,
                getString(R.string.em_downloading), progressTotal);
    }

    private void showProgress(Context context, String msg) {
        if (progressDialog2 == null) {
            progressDialog2 = new Dialog(context, R.style.progress_dialog);
            progressDialog2.setContentView(R.layout.dialog);
        }

        // Puts the shared dialog into spinner mode with the given message.
        MessageUtils.showLoadingDialog(context, progressDialog2, msg);
    }

    private void updateProgressEvent() {
        List<DownloadManagerData> lists = AppUtils.getDownloadList(this);

        if(lists != null && lists.size() > 0) {
            DownloadManagerData data = lists.get(0);
            if (toDownload) {
                // Sizes arrive as strings and are parsed with Integer.parseInt, which throws
                // NumberFormatException on non-numeric text.
                showDownloadDialog(SettingActivity.this,
                        Integer.parseInt(data.getSizeTotal()));
                toDownload = false;
            }

            updateProgress(Integer.parseInt(data.getSize()));
            // poll the download state until it is no longer listed
            ZimaApplication.getMainHandler().removeCallbacks(progressPoll);
            ZimaApplication.getMainHandler().postDelayed(progressPoll, 100);
        }
    }

    private void refreshLangLabel() {
        // An unset or out-of-range stored index, e.g. −1, gives an empty label instead of an array
        // access outside the array.
        langIndex = SharedPreferencesTools.getAppLangIndex();

        if (langNames == null) {
            langNames = getResources().getStringArray(R.array.list_app_lang);
        }
        if (langIndex < 0 || langIndex >= langNames.length) {
            textLang.setText("");
        } else {
            String lang = langNames[langIndex];
            textLang.setText(lang);
        }
    }

    private void updateProgress(int received) {
        // Done in double so 100 × received cannot overflow an int, e.g. 2,500,000 of 10,000,000
        // bytes gives 25.
        int progress = (int) (100.0d * received / progressTotal);
        MessageUtils.updateCircleProgress(this, progressDialog2, progress);
    }

    @Override
    public void preProcMsg(Message message) {
        // After the base handling, any message with non-zero arg1 closes the progress dialog.
        super.preProcMsg(message);
        if (message.arg1 != 0) {
            dismissProgress();
        }
    }

    @Override
    public void procDeviceMsg(Context context, Intent intent) {
        // Only one message code is handled; for it arg1 0 means success and the other extras are
        // not used.
        int what = intent.getIntExtra("what", -1);
        int arg1 = intent.getIntExtra("arg1", -1);
        intent.getIntExtra("arg2", -1);
        intent.getStringExtra("str1");
        intent.getStringExtra("str2");
        AppUtils.isDeviceConnected();

        if (what == -1879048160) {
            String s = "";

            if (arg1 == 0) {
                String[] modals =
                        getResources().getStringArray(R.array.list_powermodal);
                String slotModal = getString(R.string.title_error_unknown);
                String stateModal = getString(R.string.title_error_unknown);
                String seqModal = getString(R.string.title_error_unknown);
                // Power-mode codes map back to list entries 1 to 3 and state codes to entries 4
                // and 5; any other value keeps the unknown-value label.
                int modalValue = deviceManager.wiredDevice.typeCode;

                switch (modalValue) {
                    case 170: {
                        slotModal = modals[1];
                        break;
                    }
                    case 171: {
                        slotModal = modals[2];
                        break;
                    }
                    case 161: {
                        slotModal = modals[3];
                        break;
                    }
                }
                modalValue = deviceManager.wiredDevice.subTypeCode;
                switch (modalValue) {
                    case 192: {
                        stateModal = modals[4];
                        break;
                    }
                    case 193: {
                        stateModal = modals[5];
                        break;
                    }
                }

                if (deviceManager.wiredDevice.sequence == 1) {
                    // Inverse of setPowerModal's which − 6: retries 2 selects entry 8, the same
                    // entry that sent 0xb2.
                    seqModal = modals[deviceManager.wiredDevice.retries + 6];
                } else {
                    seqModal = "";
                }

                String powerModal = getString(R.string.text_set_power_modal_ok);
                // Status text is the success title followed by the three mode labels, one per
                // CRLF-separated line.
                s = powerModal + "\r\n" + slotModal +
                        "\r\n" + stateModal + "\r\n" + seqModal;
            } else {
                s = getString(R.string.text_set_power_modal_err);
            }

            MessageUtils.showInfoDialog(0, s, this);
        }
    }

    @Override
    public boolean procMsg(Message msg) {
        // A null reply returns false at once without reaching the base procMsg; otherwise the
        // stored token is marked not uploaded before local data is wiped.
        if (msg.what == 26514) {
            RetInfo retInfo = (RetInfo) msg.obj;

            if (retInfo == null) {
                return false;
            }
            Token token = dataManager.getToken();
            if (token != null) {
                token.setIsUpload(0);
                dataManager.updateToken(token);
            }
            clearInfoAndExit();
        }

        if (msg.what == 26518) {
            // Dismissed before the null check, so the spinner from the update request closes even
            // when the reply carries nothing.
            dismissProgress();
            RetInfo retInfo = (RetInfo) msg.obj;
            if (retInfo == null) {
                return false;
            } else {
                if (retInfo.object != null) {
                    VerInfo verInfo = (VerInfo) retInfo.getObject();

                    dataManager.saveVerInfo(verInfo);
                    int localVer = AppUtils.getVersionCode();

                    // Server version equal to or below the local code means up to date, e.g. local
                    // 40 and server 41 opens the update dialog, while 40 and 40 only shows the
                    // toast.
                    if (verInfo.getNowVer() <= localVer) {
                        MessageUtils.showContextToastResource(this, R.string.ui_hint_check_update_new);
                    } else {
                        AppUtils.showUpdateDialog(this, verInfo);
                    }
                }
            }
        }
        // Every message, including the two handled above when non-null, still goes through the
        // base processing.
        return super.procMsg(msg);
    }

    /**
     * Wipes stored data, user id, access token, user name and the tsn value and marks the next
     * start as a first login, then opens the address chooser, which the address row allows only
     * when no user is logged in.
     */
    private void clearInfoAndExit() {
        dataManager.clearAllAndCancelTimers();
        SharedPreferencesTools.setUserId("");
        SharedPreferencesTools.setFirstLogin(true);
        SharedPreferencesTools.setAccessToken("");
        SharedPreferencesTools.setUserName("");
        settingManager.tsn = "";

        showUrlDialog();
    }

    /**
     * Ends both the progress dialog and the pull-to-refresh spinner.
     */
    public void stopRefreshing() {
        dismissProgress();
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Called from onCreate and on pull-to-refresh; it closes every dialog and spinner this screen
     * may be showing.
     */
    public void resetState() {
        AppUtils.dismissLoading();
        dismissProgress();
        hideDlg();
        stopRefreshing();
    }

    public void dismissProgress() {
        MessageUtils.dismissDialog(progressDialog2);
    }

    @Override
    public void onRefresh() {
        // Pulling to refresh reloads nothing; it only resets the dialogs and ends the spinner.
        resetState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 47710:
            // 47711 is the code get_key uses to start the OTP screen; both codes clear the base
            // flag zimaBaseShowPwd.
            case 47711: {
                zimaBaseShowPwd = false;
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.setting_gesture_ll: {
                // Turning the gesture lock off needs confirmation, and the switch and preference
                // change only on the positive button.
                if (gesturesw.isChecked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(getString(R.string.setting_gesture_closed));
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.ok2, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            gesturesw.setChecked(false);
                            SharedPreferencesTools.setShowGesture(false);
                        }
                    });
                    builder.show();
                } else if (!gesturesw.isChecked()) {
                    // Turning it on is immediate; with no gesture stored the editor opens,
                    // otherwise the verifier opens if verification is required, and if not it is
                    // marked required for next time.
                    gesturesw.setChecked(true);
                    SharedPreferencesTools.setShowGesture(true);

                    if (!SharedPreferencesTools.isFirstLogin() && SharedPreferencesTools.isShowGesture()) {
                        String gesture = SharedPreferencesTools.getGestureKey();

                        if (gesture == null || gesture.equals("")) {
                            intent = new Intent(this, GestureEditActivity.class);
                            startActivity(intent);
                            return;
                        }

                        if (SharedPreferencesTools.hasPwd()) {
                            intent = new Intent(this, GestureVerifyActivity.class);
                            startActivity(intent);
                        } else {
                            SharedPreferencesTools.setHasPwd(true);
                        }
                    }
                }
                break;
            }
            case R.id.settingAutoOpenll: {
                // Inverts the switch and stores the new value; auto-open additionally calls
                // AppUtils.updateAutoOpen.
                boolean on = !settingAutoOpensw.isChecked();
                settingAutoOpensw.setChecked(on);
                SharedPreferencesTools.setAutoOpenLock(on);
                AppUtils.updateAutoOpen();
                break;
            }
            case R.id.settingAutoDetectll: {
                boolean on = !settingAutoDetectsw.isChecked();
                settingAutoDetectsw.setChecked(on);
                SharedPreferencesTools.setAutoDetectLock(on);
                break;
            }
            case R.id.settingSlicell: {
                boolean on = !settingSlicesw.isChecked();
                settingSlicesw.setChecked(on);
                SharedPreferencesTools.setSlideOpenLock(on);
                break;
            }
            case R.id.auth_note_ll_time: {
                // Items use the same number-plus-suffix form as the label, so the current row can
                // be found and preselected.
                String[] items = {
                        "5" + times_time,
                        "10" + times_time,
                        "20" + times_time,
                        "30" + times_time,
                        "50" + times_time
                };

                timesIndex = 0;
                timesIndex = getTimesIndex(items, auth_time_t.getText().toString().trim());
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setCancelable(false);
                builder.setTitle(this.getString(R.string.settting_times));
                builder.setSingleChoiceItems(items, timesIndex, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        timesIndex = which;
                        if (timesIndex != -1 && timesIndex != items.length) {
                            auth_time_t.setText(items[timesIndex]);
                            // Stores only the number, e.g. "20" plus suffix is saved as "20".
                            SharedPreferencesTools.setSettingAuthTime(removeTimesSuffix(items[timesIndex]));
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        timesIndex = 0;
                        // Cancel writes the first item, "5", only when the label is empty.
                        if (auth_time_t.getText().toString().isEmpty()) {
                            auth_time_t.setText(items[0]);
                            SharedPreferencesTools.setSettingAuthTime(removeTimesSuffix(items[timesIndex]));
                        }
                    }
                });
                builder.show();
                break;
            }
            case R.id.auth_note_ll: {
                // Same pattern as the times dialog, with hour counts from 5 to 100.
                String[] items = {
                        "5" + hour_time,
                        "10" + hour_time,
                        "24" + hour_time,
                        "36" + hour_time,
                        "48" + hour_time,
                        "72" + hour_time,
                        "100" + hour_time
                };
                authIndex = 0;
                authIndex = getTimesIndex(items, auth_time_h.getText().toString().trim());
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

                builder.setCancelable(false);
                builder.setTitle(this.getString(R.string.setting_auth_note_tip));
                builder.setSingleChoiceItems(items, authIndex, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        authIndex = which;
                        if (authIndex != -1 && authIndex != items.length) {
                            auth_time_h.setText(items[authIndex]);
                            // Stores only the number, e.g. "48" plus suffix is saved as "48".
                            SharedPreferencesTools.setSettingAuth(removeHourSuffix(items[authIndex]));
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        authIndex = 0;
                        // Cancel writes the first item only when the label is empty.
                        if (auth_time_h.getText().toString().isEmpty()) {
                            auth_time_h.setText(items[0]);
                            SharedPreferencesTools.setSettingAuth(removeHourSuffix(items[authIndex]));
                        }
                    }
                });
                builder.show();
                break;
            }
            case R.id.set_url: {
                // The server address cannot be changed while a user is logged in.
                if (dataManager.getLoginUser() != null) {
                    showLogoutFirst();
                    return;
                }

                showUrlDialog();
                break;
            }
            case R.id.getPushMsgLL:
                intent = new Intent(this, PushActivity.class);
                startActivity(intent);
                break;
            case R.id.config_ble: {
                configBle();
                break;
            }
            case R.id.config_lang: {
                showLanguageDialog();
                break;
            }
            case R.id.get_key: {
                Intent intentOtp = new Intent(this, GetOTPActivity.class);
                // Started with 47711 so onActivityResult can clear the password flag when the OTP
                // screen returns.
                startActivityForResult(intentOtp, 47711);
                break;
            }
        }
    }

    /**
     * Checks in order: authority 550 must equal 1, a device must be connected, and it must support
     * power modes; only when all pass is the dialog opened, and each failure shows its own tip.
     */
    private void configBle() {
        int toastId = 0;

        if (dataManager.getFuncLevel(550) != 1) {
            MessageUtils.showToastText(0, getString(R.string.error_no_auth));
            return;
        }

        if (!AppUtils.isDeviceConnected()) {
            toastId = R.string.ui_link_device_first;
        } else if (!deviceManager.wiredDevice.hasExtra) {
            toastId = R.string.text_set_power_modal_no;
        } else {
            showPowerModalDialog();
        }

        if (toastId != 0) {
            MessageUtils.showToastText(0, getString(toastId));
        }
    }

    /**
     * Preselects the stored language, with negatives clamped to 0; a choice stores the position,
     * refreshes the label, closes the dialog and broadcasts the position.
     */
    private void showLanguageDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.title_config_lang));
        int which = SharedPreferencesTools.getAppLangIndex();
        if (which < 0) {
            which = 0;
        }
        builder.setSingleChoiceItems(langNames, which, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which < 0) {
                    which = 0;
                }
                SharedPreferencesTools.setAppLangIndex(which);
                refreshLangLabel();
                SettingActivity.this.dialog.dismiss();
                sendBroadcast(which);
            }
        });
        builder.setPositiveButton(getString(R.string.ok_1), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The positive button's id arrives as "which", so the checked row is read from
                // the list instead, clamped to 0 when nothing is checked.
                which = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                if (which < 0) {
                    which = 0;
                }
                SharedPreferencesTools.setAppLangIndex(which);
                refreshLangLabel();
                SettingActivity.this.dialog.dismiss();
                sendBroadcast(which);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SettingActivity.this.dialog.dismiss();
            }
        });

        // Stored in the field before showing so the handlers can dismiss it.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * replaceAll treats the suffix as a regular expression, so characters special in regex would
     * not be matched literally; a plain suffix turns "10" plus suffix into "10".
     */
    private String removeTimesSuffix(String time) {
        return time.replaceAll(times_time, "");
    }

    /**
     * Same regex-based stripping as removeTimesSuffix, for the hour suffix.
     */
    private String removeHourSuffix(String time) {
        return time.replaceAll(hour_time, "");
    }

    /**
     * Lets other components close this screen's progress dialog or finish the activity through the
     * two actions registered in onCreate.
     */
    private class SettingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A switch on a String needs a non-null action; actions other than the two registered
            // ones are ignored.
            switch (action) {
                case "www.quaroren.com.settingactivity_hide_dialog": {
                    dismissProgress();
                    break;
                }
                case "www.quaroren.com.settingactivity_finish_this": {
                    finish();
                    break;
                }
            }
        }
    }
}
