/*
 * Lets the user pick a station and then one of its locks, asks for a one-time code by SMS, and
 * turns the 32-character hex code that comes back into a new key stored in the local database for
 * that lock. Stations and devices are read from LocalDatabase first; when none are stored, one
 * network request per company number is sent, and procMsg merges the replies back into the lists
 * and the database. Choosing a device fills the lock id, generates a fresh app code and opens the
 * send dialog, whose phone number and message body go through shared fields to sendOtpSms and
 * sendSmsMessage. An incoming SMS from a known number that carries the expected header fills the
 * code field and, with autoSubmit on, runs verifyAndSubmit.
 */
package com.quaroren.zima;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.quaroren.zima.adapter.StationAdapter;
import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.Config;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.Device2;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.NewNKey;
import com.quaroren.zima.data.entity.PhoneData;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.Station2;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.maps.googlemaps.permission.PermissionHelper;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.service.SmsReceiver;
import com.quaroren.zima.util.ActionCallback;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.ZL;
import com.quaroren.zima.tools.CipherTools;
import com.quaroren.zima.widget.SecureKeyboard;
import com.quaroren.zimaemnew.R;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetOTPActivity extends ZimaBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    AppCompatEditText passwordInput;
    Activity activity;
    boolean allCompanies = false;
    /**
     * When true, a matching incoming SMS submits the code at once instead of waiting for the OK
     * button.
     */
    boolean autoSubmit = true;
    /**
     * smsSent and smsDelivered are reset for each send and let the result receivers react only to
     * the first broadcast, since every part of a multipart message reports through the same
     * PendingIntent.
     */
    boolean smsSent = false;
    boolean smsDelivered = false;
    /**
     * Number the OTP request goes to; set from the dialog's phone field and reset to empty each
     * time a new device is chosen.
     */
    private String phoneNumber = "";
    private String smsBody = "";
    private SmsReceiver smsReceiver;
    private BroadcastReceiver sentReceiver;
    private BroadcastReceiver deliveredReceiver;
    /**
     * False until the first station reply after a request round; that reply empties the station
     * table before saving, and later replies in the same round add to it.
     */
    private boolean stationsCleared = false;
    private Button okButton;
    private ListView stationListView;
    private StationAdapter stationAdapter;
    private AlertDialog alertDialog;
    private TextView phoneText;
    private PopupWindow popupWindow;
    private RecyclerView deviceRecycler;
    private DeviceAdapter deviceAdapter;
    private SecureKeyboard keyboard;
    private Context context;
    private Activity hostActivity;
    private List<String> companyNos;
    private TextView emptyLockText;
    private TextView appCodeText;
    private TextView lockText;
    private String lockId;
    /**
     * App code generated when a device is selected; the decryption key is derived from this value,
     * not from the text in appCodeText.
     */
    private String appCode;
    private Device selectedDevice;
    private Station2 selectedStation;
    /**
     * Current search text; the empty default matches every station because any string contains "".
     */
    private CharSequence searchQuery = "";
    private LocalDatabase database;
    private Dialog progressDialog;
    /**
     * Rows the station list shows; it is rebuilt and narrowed to the filtered result in place,
     * since the adapter was given this same list.
     */
    private List<Station2> stations = new ArrayList<>();
    private List<Station2> filteredStations = new ArrayList<>();
    private List<Device> devices = new ArrayList<>();
    private List<Device2> deviceItems = new ArrayList<>();
    /**
     * Filled by loadPhoneList: the configured SMS number first when one exists, then always one
     * entry with an empty phone that stands for typing a number by hand.
     */
    private List<PhoneData> phoneList;

    private void submit() {
        verifyAndSubmit();
    }

    /**
     * Runs the SMS permission check with a callback that does nothing more once access is granted.
     */
    private void checkAuthorization() {
        AppUtils.checkSmsPermission(activity, new ActionCallback() {
            @Override
            public void onAction() {
            }
        });
    }

    private void clearInputs() {
        lockText.setText("");
        appCodeText.setText("");
        passwordInput.setText("");
    }

    /**
     * Rebuilds phoneList from scratch, so calling it again never duplicates entries; only a
     * non-empty configured value adds the first entry.
     */
    private void loadPhoneList() {
        phoneList.clear();
        Config phoneConfig = database.getConfig("112");
        if (phoneConfig != null) {
            String cfgPhone = phoneConfig.getValue();
            if (cfgPhone != null && !cfgPhone.isEmpty()) {
                PhoneData phone = new PhoneData(getString(R.string.sms_mode_name), cfgPhone);
                phoneList.add(phone);
            }
        }
        PhoneData customInputPhone = new PhoneData(getString(R.string.setting_input_url), "");
        phoneList.add(customInputPhone);
    }

    /**
     * Both the lock id and the displayed app code must be present before the code itself is
     * checked; the code must be exactly 32 characters, which the hex filter and its 32-character
     * length limit also enforce while typing.
     */
    private void verifyAndSubmit() {
        String lock = lockText.getText().toString().trim();
        String appCode = appCodeText.getText().toString().trim();
        if (lock.isEmpty() || appCode.isEmpty()) {
            MessageUtils.showToastText(0, getString(R.string.get_new_nkey_get_otp));
            return;
        }
        String otpCode = passwordInput.getText().toString().trim();
        if (otpCode.isEmpty() || otpCode.length() != 32) {
            MessageUtils.showToastText(0, getString(R.string.get_new_key_inputall));
            return;
        }
        // The key is derived from the generated app code, not from the text shown
        String hexKey = this.appCode + "Sjki#4";
        // The hex MD5 of the app code plus the fixed suffix is the AES key, and the 32-character
        // input is the ciphertext; the decrypted bytes go back to hex before they are checked.
        String keyHex = StringUtils2.md5Hex(hexKey);
        String sKey = StringUtils2.toHexString(StringUtils2.aesDecrypt(StringUtils2.hexToBytes(otpCode), StringUtils2.hexToBytes(keyHex)));
        // Only a result that passes isValidKey is stored; anything else, such as a code typed for
        // another app code, opens the error dialog and leaves the database as it was.
        if (AppUtils.isValidKey(sKey)) {
            sKey = AppUtils.formatKey(sKey);
            // Any key already stored for this lock is deleted first, so after saving the lock
            // holds only the new record, stamped with the adjusted current time.
            database.deleteNewNKey(lock);
            NewNKey nKey = new NewNKey();
            nKey.setLockId(lock);
            nKey.setTime(new Timestamp(StringUtils2.getAdjustedTimeMillis()));
            sKey = CipherTools.decrypt(sKey);
            nKey.setNewNKey(sKey);
            database.saveNewNKey(nKey);
            MessageUtils.showToastText(0, getString(R.string.get_new_neky_ok));
            dismissProgress();
            // Sends the broadcast action before this screen closes itself.
            Intent intent = new Intent("www.quaroren.com.settingactivity_finish_this");
            sendBroadcast(intent);
            finish();
        } else {
            MessageUtils.showInfoDialog(0, getString(R.string.otp_coed_error), this);
        }
    }

    /**
     * Filter order matters: the hex filter drops invalid characters first, the length filter then
     * caps the text at 32, and AllCaps upper-cases what is left.
     */
    private void setHexInputFilter(AppCompatEditText inputElem) {
        InputFilter hex = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.length() < 1) {
                    return null;
                }
                // Valid characters are packed to the front of v and the unused tail stays as NUL
                // characters, which trim() removes; for the typed text "3G" v becomes {'3', '\0'}
                // and the field receives "3", with a toast naming 'G'.
                char[] vChar = source.toString().toCharArray();
                char[] v = new char[vChar.length];
                int l = 0;
                for (int j = 0; j < vChar.length; j++) {
                    if (String.valueOf(vChar[j]).matches("^[a-fA-F0-9]+$")) {
                        v[l] = vChar[j];
                        l++;
                    } else {
                        MessageUtils.showToastText(0, getString(R.string.get_new_new_hex_no) + String.valueOf(vChar[j]));
                    }
                }
                return String.valueOf(v).trim();
            }
        };
        InputFilter.AllCaps caps = new InputFilter.AllCaps();
        inputElem.setFilters(new InputFilter[]{hex, new InputFilter.LengthFilter(32), caps});
    }

    private void hideKeyboard() {
        SecureKeyboard keyboard = this.keyboard;
        if (keyboard != null) {
            keyboard.hide();
        }
    }

    /**
     * Shows the first phoneList entry; when no number is configured that entry is the empty
     * manual-input one, so phoneNumber becomes empty and sendOtpSms will refuse to send.
     */
    private void fillPhoneFromList() {
        if (phoneList == null || phoneList.size() < 1) {
            return;
        }
        phoneText.setText(phoneList.get(0).getPhone());
        phoneNumber = phoneText.getText().toString().trim();
    }

    /**
     * The station adapter wraps the same stations list that the filter methods change in place, so
     * notifyDataSetChanged is enough to redraw it.
     */
    private void initViews() {
        this.stationListView = findViewById(R.id.lv);
        this.stationAdapter = new StationAdapter(this, this.database, this.stations);
        this.stationListView.setAdapter(this.stationAdapter);
        this.stationListView.setOnItemClickListener(new StationClickListener());
        this.deviceRecycler = findViewById(R.id.recycle_view);
        this.deviceRecycler.setHasFixedSize(true);
        // One row scrolling horizontally, so the devices of a station appear side by side.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        this.deviceRecycler.setLayoutManager(layoutManager);
        this.deviceAdapter = new DeviceAdapter();
        this.deviceRecycler.setAdapter(this.deviceAdapter);
        this.appCodeText = findViewById(R.id.app_code);
        this.lockText = findViewById(R.id.lock);
        this.emptyLockText = findViewById(R.id.lock_empty);
        this.passwordInput = findViewById(R.id.pwds);
        this.passwordInput.setOnEditorActionListener(this);
        setHexInputFilter(this.passwordInput);
        // The touch is consumed and the secure on-screen keyboard is used instead of the system
        // one.
        this.passwordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int inType = GetOTPActivity.this.passwordInput.getInputType();
                // The input type is set to TYPE_NULL only while focus is requested, so focusing
                // does not bring up the system keyboard, and then restored so the field keeps its
                // type.
                GetOTPActivity.this.passwordInput.setInputType(InputType.TYPE_NULL);
                GetOTPActivity.this.passwordInput.requestFocus();
                // A new SecureKeyboard is made on every touch, and the keyboard field always
                // points to the latest one so hideKeyboard and onKeyDown act on it.
                keyboard = new SecureKeyboard(hostActivity, context, passwordInput);
                keyboard.show();
                GetOTPActivity.this.passwordInput.setInputType(inType);
                return true;
            }
        });
        this.okButton = findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
    }

    /**
     * Reached from a station click, so selectedStation is set when this runs; the lock, app code
     * and OTP fields are cleared because any device chosen before belonged to the old station.
     */
    private void loadDevicesForStation() {
        clearInputs();
        devices.clear();
        deviceItems.clear();
        Station station = selectedStation.getStation();
        if (station != null) {
            // The devices list is replaced with the database result; each entry is wrapped
            // unchecked for the grid.
            devices = this.database.getDevicesByStation(station.getStationNo());
            for (Device d : devices) {
                Device2 dve2 = new Device2(d, false);
                deviceItems.add(dve2);
            }
            if (deviceItems.size() > 0) {
                deviceAdapter.notifyDataSetChanged();
                emptyLockText.setVisibility(View.INVISIBLE);
                // Clearing selectedStation here means later device replies in procMsg are not
                // added to the grid; it stays set only when no devices were stored locally and a
                // request goes out for each company.
                selectedStation = null;
            } else {
                deviceAdapter.notifyDataSetChanged();
                emptyLockText.setVisibility(View.VISIBLE);
                if (companyNos == null || companyNos.size() == 0) {
                    return;
                }
                for (String s : companyNos) {
                    requestDevices(s);
                }
            }
        }
    }

    /**
     * Rebuilds the station list from the database on every search change, then keeps a station
     * when its name, number or abbreviation contains the query, ignoring case; for the query "ab"
     * a station named "Lab One" stays.
     */
    private void filterStations() {
        this.stations.clear();
        this.filteredStations.clear();
        if (companyNos == null || companyNos.size() == 0) {
            return;
        }
        // With allCompanies set every stored station is used; otherwise only stations of the
        // type-0 company numbers collected in onCreate.
        if (allCompanies) {
            List<Station> stationListAll = this.database.getStations();
            for (Station dve : stationListAll) {
                Station2 dve2 = new Station2(dve);
                this.stations.add(dve2);
            }
        } else {
            for (String s : companyNos) {
                List<Station> stationList = this.database.getStationsByCompany(s);
                for (Station dve : stationList) {
                    Station2 dve2 = new Station2(dve);
                    this.stations.add(dve2);
                }
            }
        }
        if (stations.size() > 0) {
            this.filteredStations.clear();
            for (Station2 dve : this.stations) {
                Station station = dve.getStation();
                if (station == null) {
                    continue;
                }
                if (station.getStationName().toUpperCase().contains(this.searchQuery.toString().toUpperCase())
                        || (station.getSno() != null && station.getSno().toUpperCase().contains(this.searchQuery.toString().toUpperCase()))
                        || (station.getStationAb() != null && station.getStationAb().toUpperCase().contains(this.searchQuery.toString().toUpperCase()))) {
                    this.filteredStations.add(dve);
                }
            }
            this.stations.clear();
            this.stations.addAll(this.filteredStations);
            this.stationAdapter.notifyDataSetChanged();

        } else {
            // No matching stations stored locally: a request is sent per company, and resetting
            // stationsCleared makes the first reply replace the stored stations.
            if (companyNos == null || companyNos.size() == 0) {
                return;
            }
            stationsCleared = false;
            for (String s : companyNos) {
                requestStations(s);
            }
        }
    }

    /**
     * Same loading path as filterStations but with no search filter; it adds to the stations list
     * without clearing it first.
     */
    private void showAllStations() {
        if (companyNos == null || companyNos.size() == 0) {
            return;
        }
        if (allCompanies) {
            List<Station> stationListAll = this.database.getStations();
            for (Station dve : stationListAll) {
                Station2 dve2 = new Station2(dve);
                this.stations.add(dve2);
            }
        } else {
            for (String s : companyNos) {
                List<Station> stationList = this.database.getStationsByCompany(s);
                for (Station dve : stationList) {
                    Station2 dve2 = new Station2(dve);
                    this.stations.add(dve2);
                }
            }
        }
        if (stations.size() > 0) {
            this.filteredStations.clear();
            for (Station2 dve : this.stations) {
                this.filteredStations.add(dve);
            }
            this.stations.clear();
            this.stations.addAll(this.filteredStations);
            this.stationAdapter.notifyDataSetChanged();

        } else {
            if (companyNos == null || companyNos.size() == 0) {
                return;
            }
            stationsCleared = false;
            for (String s : companyNos) {
                requestStations(s);
            }
        }
    }

    /**
     * Registers at the highest priority for incoming SMS; the listener then decides whether the
     * message carries an OTP for this screen.
     */
    private void registerSmsReceiver() {
        smsReceiver = new SmsReceiver();
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(smsReceiver, filter);

        smsReceiver.setListener(new SmsReceiver.SmsListener() {
            @Override
            public void onSmsReceived(String sender, String message) {
                if (message == null) {
                    return;
                }
                boolean isSenderOk = false;
                // A sender counts when it matches any stored number or the number chosen in the
                // dialog, and the message must contain the OTP header; the last matching check
                // decides.
                for (PhoneData phone : phoneList) {
                    if (matchesSender(phone.getPhone(), sender)) {
                        isSenderOk = message.contains(getString(R.string.optSMSHead));
                    }
                }

                if (matchesSender(phoneNumber, sender)) {
                    isSenderOk = message.contains(getString(R.string.optSMSHead));
                }
                if (isSenderOk) {
                    // Only the header is removed, and what is left goes into the code field, where
                    // the hex, length and caps filters shape it before verifyAndSubmit reads it.
                    message = message.replace(getString(R.string.optSMSHead), "");
                    passwordInput.setText(message);
                    if (autoSubmit) {
                        verifyAndSubmit();
                    }
                }
            }
        });

    }

    /**
     * Matches when the stored number contains the sender, or, for senders longer than five
     * characters, when it contains the sender without its first four and last character; for
     * "+1234567890" the core checked is "456789".
     */
    private boolean matchesSender(String phone, String sender) {
        if (phone == null || phone.isEmpty() || sender == null || sender.isEmpty()) {
            return false;
        }
        if (phone.contains(sender)) {
            return true;
        }
        if (sender.length() > 5) {
            String core = sender.substring(4, sender.length() - 1);
            return !core.isEmpty() && phone.contains(core);
        }
        return false;
    }

    /**
     * Builds the request body from the header, lock id, app code and, when a user is logged in,
     * the operator id; lock "L1", app code "A2" and operator "7" give the header followed by
     * "L1,A2,7".
     */
    private void sendOtpSms() {
        if (phoneNumber.isEmpty()) {
            MessageUtils.showToastText(0, getString(R.string.otp_phone_empty));
            dismissProgress();
            return;
        }
        String lock = lockText.getText().toString().trim();
        String appCode = appCodeText.getText().toString().trim();
        if (lock.isEmpty() || appCode.isEmpty()) {
            MessageUtils.showToastText(0, getString(R.string.get_new_nkey_get_otp));
            return;
        }
        LoginUser loginUser = this.database.getLoginUser();
        String msg;
        if (loginUser != null) {
            msg = lock + "," + appCode + "," + loginUser.getOperatorId();
        } else {
            msg = lock + "," + appCode;
        }
        smsBody = getString(R.string.optSMSHead) + msg;
        showProgress(activity, getString(R.string.sms_sending));
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            sendSmsMessage(phoneNumber, smsBody);
        }
    }

    /**
     * divideMessage splits a long body into parts that are sent one by one, each with the same
     * sent and delivered PendingIntents.
     */
    private void sendSmsMessage(String phoneNumber, String message) {
        smsSent = false;
        smsDelivered = false;
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(message);
        String SENT_SMS_ACTION = "SENT_SMS_ACTION";
        Intent intentSent = new Intent(SENT_SMS_ACTION);
        PendingIntent sentPI = PendingIntent.getBroadcast(hostActivity, 0, intentSent, 0);

        //创建广播接收器接收发送结果
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Only the first sent-result is acted on; on any result other than RESULT_OK the
                // device's SMS app is opened with the body filled in so the user can send it by
                // hand.
                if (smsSent) return;
                int number = getResultCode();
                if (number != Activity.RESULT_OK) {
                    smsSent = true;
                    openSmsApp();
                    MessageUtils.showToastText(0, getString(R.string.sms_send_fail));
                } else {
                    smsSent = true;
                    MessageUtils.showToastText(0, getString(R.string.sms_send_ok));
                }
                checkAuthorization();
                dismissProgress();
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        };
        //注册 当短信发送成功后的广播监听者Receiver
        unregisterSmsResultReceivers();
        sentReceiver = broadcastReceiver;
        hostActivity.registerReceiver(broadcastReceiver, new IntentFilter(SENT_SMS_ACTION));

        final String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
        Intent intentDelivery = new Intent(DELIVERED_SMS_ACTION);
        PendingIntent deliveryPI = PendingIntent.getBroadcast(hostActivity, 0, intentDelivery, 0);
        //当接收方接收信息后的广播监听者Receiver
        hostActivity.registerReceiver(deliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Shows the delivery toast once per send, even when several parts report delivery.
                if (smsDelivered) return;
                MessageUtils.showToastResource(0, R.string.sms_send_ok_ok);
                smsDelivered = true;
            }
        }, new IntentFilter(DELIVERED_SMS_ACTION));

        for (String part : parts) {

            //sentPI表示该短信成功发送后请求的执行操作
            //deliveryPI表示短信传送后接受方向发送方发回的执行操作
            smsManager.sendTextMessage(phoneNumber, null, part, sentPI, deliveryPI);
        }

    }

    /**
     * Opens a compose screen for the chosen number with the body already filled in; if no app can
     * take the intent, showSmsFallback copies the body to the clipboard instead.
     */
    private void openSmsApp() {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        smsIntent.putExtra("sms_body", smsBody);
        // 设置数据类型 关键代码 手机自动读取信息
        smsIntent.setDataAndType(Uri.parse("smsto:" + phoneNumber), "vnd.android-dir/mms-sms");
        try {
            startActivityForResult(smsIntent, 11011);
        } catch (Exception e) {
            e.printStackTrace();
            showSmsFallback();
        }
    }

    /**
     * The progress dialog is created once and reused for every later message.
     */
    private void showProgress(Context con, String message) {
        if (progressDialog == null) {
            progressDialog = new Dialog(con, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }
        MessageUtils.showLoadingDialog(con, progressDialog, message);
    }

    /**
     * phoneText is reassigned to this dialog's field each time it opens, so fillPhoneFromList and
     * the phone picker write into the dialog on screen.
     */
    private void showSendSmsDialog(Device2 selectDevice, String lockIdStr, String appCodeStr) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_send_sms, null);
        TextView lockTe = (TextView) dialogView.findViewById(R.id.lock_id);
        TextView appCodeTe = (TextView) dialogView.findViewById(R.id.app_code);
        lockTe.setText(lockIdStr);
        appCodeTe.setText(appCodeStr);
        phoneText = (TextView) dialogView.findViewById(R.id.send_sms_phone);
        ImageButton sendSms = (ImageButton) dialogView.findViewById(R.id.send_sms_icon);
        fillPhoneFromList();
        Button okB = dialogView.findViewById(R.id.ok);
        Button cancelB = dialogView.findViewById(R.id.cancel);
        Button btnCall = dialogView.findViewById(R.id.call);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        // "发送OTP验证码"
        builder.setTitle(R.string.otp_phone_send_sms).setCancelable(false).setView(dialogView);
        alertDialog = builder.show();
        sendSms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ListView lv = new ListView(getApplicationContext());
                lv.setAdapter(new PhoneAdapter());
                lv.setCacheColorHint(0);
                lv.setVerticalScrollBarEnabled(false);
                // The drop-down list is 20 dp wider than the phone field and lists every phoneList
                // entry through PhoneAdapter.
                popupWindow = new PopupWindow(lv, phoneText.getWidth() + MessageUtils.dpToPx(activity, 20), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setBackgroundDrawable(AppUtils.getDrawable(GetOTPActivity.this, R.drawable.list_item_bg_pressed));
                popupWindow.showAsDropDown(phoneText, -MessageUtils.dpToPx(activity, 0), 0);
                Window alertD = alertDialog.getWindow();
                WindowManager.LayoutParams lp = alertD.getAttributes();
                // The dialog behind the open drop-down is dimmed to 70% opacity, and the dismiss
                // listener restores full opacity.
                lp.alpha = 0.7f;
                alertD.setAttributes(lp);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
                        lp.alpha = 1f;
                        alertDialog.getWindow().setAttributes(lp);
                    }
                });
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        phoneText.setText(phoneList.get(position).getPhone());
                        phoneNumber = phoneText.getText().toString().trim();
                        popupWindow.dismiss();
                        // Only the manual-input entry has an empty phone, so choosing it asks for
                        // a number; an empty answer or Cancel falls back to the first list entry.
                        if (phoneNumber.isEmpty() && phoneList.get(position).getPhone().isEmpty()) {
                            final AppCompatEditText inputProto = new AppCompatEditText(activity);
                            inputProto.setGravity(Gravity.CENTER);
                            inputProto.setInputType(InputType.TYPE_CLASS_PHONE);
                            AlertDialog.Builder builderProto = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                            builderProto.setCancelable(false);
                            builderProto.setTitle(R.string.input);
                            builderProto.setView(inputProto);
                            builderProto.setPositiveButton(R.string.ok2, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String input = inputProto.getText().toString().trim();
                                    if (!input.isEmpty()) {
                                        phoneText.setText(input);
                                        phoneNumber = phoneText.getText().toString().trim();
                                        AppUtils.hideSoftKeyboard(activity, inputProto);
                                    } else {
                                        fillPhoneFromList();
                                        AppUtils.hideSoftKeyboard(activity, inputProto);
                                        MessageUtils.showToastText(0, getString(R.string.otp_phone_empty));
                                    }
                                }
                            });
                            builderProto.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.hideSoftKeyboard(activity, inputProto);
                                    fillPhoneFromList();
                                }
                            });
                            builderProto.show();
                        }
                    }
                });
            }
        });
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a toast and closes the dialog; no call is placed here.
                MessageUtils.showToastText(0, getString(R.string.otp_call_get__neky));
                alertDialog.dismiss();
            }
        });
        okB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send runs only after the SMS permission check passes; a permission granted
                // later reaches sendOtpSms through onRequestPermissionsResult.
                AppUtils.checkSmsPermission(activity, new ActionCallback() {
                    @Override
                    public void onAction() {
                        sendOtpSms();
                    }
                });
            }
        });
        cancelB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel drops the selection and clears the lock and code fields, so the grid and
                // the inputs agree again.
                selectDevice.setChecked(false);
                clearInputs();
                deviceAdapter.notifyItemRangeChanged(0, deviceItems.size());
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Puts the message body on the clipboard and shows it, so it can be pasted into any messaging
     * app; the OK button opens a compose screen for the number without a body.
     */
    private void showSmsFallback() {
        ClipboardManager myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData myClip = ClipData.newPlainText("text", smsBody);
        myClipboard.setPrimaryClip(myClip);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GetOTPActivity.this, R.style.AlertDialogTheme);
        alertDialogBuilder.setCancelable(false).setTitle(R.string.get_otp_cannot_sendsms).setMessage(smsBody).setPositiveButton(R.string.ok2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                smsIntent.setData(Uri.parse("smsto:" + phoneNumber));
                try {
                    startActivityForResult(smsIntent, 11011);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void unregisterSmsReceiver() {
        unregisterReceiver(smsReceiver);
    }

    /**
     * Each receiver is unregistered at most once because its field is set to null right after.
     */
    private void unregisterSmsResultReceivers() {
        if (sentReceiver != null) {
            hostActivity.unregisterReceiver(sentReceiver);
            sentReceiver = null;
        }
        if (deliveredReceiver != null) {
            hostActivity.unregisterReceiver(deliveredReceiver);
            deliveredReceiver = null;
        }
    }

    public void dismissProgress() {
        MessageUtils.dismissDialog(this.progressDialog);
    }

    /**
     * Any non-zero arg1 is handled as a network failure: the progress dialog is closed before the
     * error handler runs.
     */
    @Override
    public void preProcMsg(Message msg) {
        super.preProcMsg(msg);

        if (msg.arg1 != 0) {
            dismissProgress();
            AppUtils.handleNetError();
        }
    }

    @Override
    public boolean procMsg(Message msg) {
        // Results of code 25 are only logged.
        if (msg.what == 25) {
            RetInfo ret = (RetInfo) msg.obj;
            if (ret == null) return false;
            ZL.logMessage(GetOTPActivity.class.getSimpleName(), "" + ret.toString());
        }
        // Code 26 matches the query code used by requestStations; the reply's stations are saved,
        // added to the list, and the whole list is then filtered again by the current search text.
        if (msg.what == 26) {
            RetInfo ret = (RetInfo) msg.obj;
            if (ret == null) return false;
            if (!stationsCleared) {
                this.database.clearStation();
                stationsCleared = true;
            }
            List<Station> stationList = (List<Station>) ret.getObject();
            for (Station dve : stationList) {
                this.database.saveStation(dve);
                Station2 dve2 = new Station2(dve);
                this.stations.add(dve2);
            }
            this.filteredStations.clear();
            for (Station2 dve : this.stations) {
                Station station = dve.getStation();
                if (station == null) {
                    continue;
                }
                if (station.getStationName().toUpperCase().contains(this.searchQuery.toString().toUpperCase())
                        || (station.getSno() != null && station.getSno().toUpperCase().contains(this.searchQuery.toString().toUpperCase()))
                        || (station.getStationAb() != null && station.getStationAb().toUpperCase().contains(this.searchQuery.toString().toUpperCase()))) {
                    this.filteredStations.add(dve);
                }
            }
            this.stations.clear();
            this.stations.addAll(this.filteredStations);
            this.stationAdapter.notifyDataSetChanged();
            ZL.logMessage(GetOTPActivity.class.getSimpleName(), "" + ret.toString());
        }
        // Code 27 matches requestDevices; every device in the reply is saved, but only those of
        // the selected station are added to the grid.
        if (msg.what == 27) {
            RetInfo ret = (RetInfo) msg.obj;
            if (ret == null) {
                this.deviceAdapter.notifyDataSetChanged();
                return false;
            }

            List<Device> deviceList = (List<Device>) ret.getObject();
            for (Device d : deviceList) {
                if (d == null) continue;
                database.saveDevice(d);
                if (selectedStation != null) {
                    Station station = selectedStation.getStation();
                    if (station != null && d.getStationNo().equals(station.getStationNo())) {
                        devices.add(d);
                        Device2 dve2 = new Device2(d, false);
                        deviceItems.add(dve2);
                    }
                }
            }
            this.deviceAdapter.notifyDataSetChanged();
        }
        return super.procMsg(msg);
    }

    /**
     * Any editor action on the code field submits it; returning false leaves the event to the
     * default handling as well.
     */
    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        submit();
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_ok) {
            hideKeyboard();
            submit();
        }
    }

    /**
     * Order matters: the database and phoneList must exist before initViews and loadPhoneList, and
     * the company numbers must be collected before showAllStations uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_otp);
        this.activity = this;
        this.context = this;
        this.hostActivity = this;
        this.database = LocalDatabase.getInstance(this);
        this.phoneList = new ArrayList<>();
        List<Company> companyList = this.database.getCompanies();
        companyNos = new ArrayList<>();
        if (companyList != null && companyList.size() > 0) {
            for (Company company : companyList) {
                // Only companies of type 0 supply the numbers used for station and device lookups
                // and requests.
                if (company.getType() == 0) {
                    String companyNo = company.getCompanyno();
                    companyNos.add(companyNo);
                }
            }
        }
        initViews();
        loadPhoneList();
        MessageUtils.setupToolbar(this, getString(R.string.openAuth), -1, true);
        try {
            // Stations are shown at once when the session is valid online, when offline, or when
            // logged out; otherwise a login broadcast is sent and loading is tried again after
            // 1000 ms if the network is up and the session is valid.
            if ((AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(this.database)) || (!AppUtils.isNetworkAvailable()) || AppUtils.isLoggedOut(this.database)) {
                showAllStations();
            } else {
                sendBroadcast(new Intent("www.quaroren.com.login_service"));
                ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!AppUtils.isNetworkAvailable() || AppUtils.isSessionInvalid(GetOTPActivity.this.database)) {
                        } else {
                            showAllStations();
                        }
                    }
                }, 1000);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // With no company numbers nothing can load: a login broadcast goes out when online and
        // logged in, and a logged-out user is sent to the login screen while this one closes.
        if (companyNos == null || companyNos.size() == 0) {
            if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(this.database)) {
                sendBroadcast(new Intent("www.quaroren.com.login_service"));
            }
            if (AppUtils.isLoggedOut(this.database)) {
                startActivity(new Intent(this, UserLoginActivity.class));
                MessageUtils.showToastText(0, getString(R.string.caption_no_login));
                finish();
            }
        }
        registerSmsReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search2, menu);
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.bin_devices_search));
        // Both a submitted query and every text change store the text and filter the stations
        // again from the database.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                ZL.logMessage("GetOTPActivity", "onQueryTextSubmit" + query);
                hideKeyboard();
                GetOTPActivity.this.searchQuery = query;
                filterStations();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ZL.logMessage("GetOTPActivity", "onQueryTextChange" + newText);
                hideKeyboard();
                GetOTPActivity.this.searchQuery = newText;
                filterStations();
                return false;
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterSmsReceiver();
        unregisterSmsResultReceivers();
    }

    /**
     * Code 415 carries the SEND_SMS result and resends the request once it is granted; the
     * RECEIVE_SMS result under 416 is checked with no follow-up action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 416: {
                PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.RECEIVE_SMS);
                break;
            }
            case 415: {
                boolean ok = PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.SEND_SMS);
                if (ok) {
                    sendOtpSms();
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from a compose screen (11011) or from request code 1231 clears the shared
        // zimaBaseShowPwd flag.
        if (requestCode == 1231 || requestCode == 11011) {
            ZimaBaseActivity.zimaBaseShowPwd = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.passwordInput.clearFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        hideKeyboard();
        if (id == R.id.send_sms) {
            // 发送OTP
            AppUtils.checkSmsPermission(activity, new ActionCallback() {
                @Override
                public void onAction() {
                    sendOtpSms();
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back always resets KeyService.retryCount; while the secure keyboard is visible it is hidden
     * and the key skips the superclass handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            KeyService.retryCount = 0;

            if (null != this.keyboard && this.keyboard.isVisible()) {
                hideKeyboard();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends a device query for one company; the reply is handled in procMsg under code 27.
     */
    public void requestDevices(String companyNo) {

        Map<String, String> para = new HashMap<String, String>();
        para.put("companyNo", companyNo);
        procJson(NetworkUtil.buildQuery(27, para, ""));
    }

    /**
     * Sends a station query for one company; the reply is handled in procMsg under code 26.
     */
    public void requestStations(String companyNo) {

        Map<String, String> para = new HashMap<String, String>();
        para.put("companyNo", companyNo);
        procJson(NetworkUtil.buildQuery(26, para, ""));
    }

    /**
     * Backs the phone picker drop-down straight from phoneList, so it reflects the last
     * loadPhoneList call.
     */
    private class PhoneAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return phoneList.size();
        }

        @Override
        public Object getItem(int position) {
            return phoneList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhoneViewHolder phoneViewHolder;
            if (convertView == null) {
                phoneViewHolder = new PhoneViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_phone, null);
                phoneViewHolder.nameText = convertView.findViewById(R.id.name);
                phoneViewHolder.phoneTextView = convertView.findViewById(R.id.phone);
                convertView.setTag(phoneViewHolder);
            } else {
                phoneViewHolder = (PhoneViewHolder) convertView.getTag();
            }
            phoneViewHolder.nameText.setText(phoneList.get(position).getName());
            String phone = phoneList.get(position).getPhone();
            // The manual-input entry has no phone, so only its name is shown.
            if (phone == null || phone.isEmpty()) {
                phoneViewHolder.phoneTextView.setVisibility(View.GONE);
            } else {
                phoneViewHolder.phoneTextView.setText(phone);
                phoneViewHolder.phoneTextView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private class PhoneViewHolder {
            TextView nameText;
            TextView phoneTextView;
        }
    }

    /**
     * Keeps a single station checked, remembers it as selectedStation and reloads the devices for
     * it.
     */
    private class StationClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            hideKeyboard();
            selectedStation = stations.get(position);
            for (Station2 item : stations) {
                item.setChecked(false);
            }
            stations.get(position).setChecked(true);
            stationAdapter.notifyDataSetChanged();
            loadDevicesForStation();
        }
    }

    /**
     * Shows deviceItems as selectable buttons; one device at most is checked, and checking one
     * fills the lock id and a new app code.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
        private String deviceName;

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(GetOTPActivity.this);
            View rootView = inflater.inflate(R.layout.list_item_device,
                    parent, false);
            DeviceViewHolder holder = new DeviceViewHolder(rootView);
            return holder;
        }

        @Override
        public int getItemCount() {
            return deviceItems != null ? deviceItems.size() : 0;
        }

        @Override
        public void onBindViewHolder(final DeviceViewHolder holder, final int position) {
            // Rows whose wrapper has no Device are left as they were when bound.
            if (deviceItems == null || deviceItems.get(position).getDevice() == null)
                return;

            // deviceName must be set before bindDeviceState, which reads this field rather than
            // the item passed to it.
            deviceName = deviceItems.get(position).getDevice().getDevicename();
            bindDeviceState(holder, deviceItems.get(position));
            Device2 device = deviceItems.get(position);
            if (device != null) {
                String deviceId = device.getDevice().getDeviceId();
                // A device with no device id is marked as not bound, and choosing it leaves the
                // lock and code fields empty.
                if (deviceId == null || deviceId.isEmpty()) {
                    holder.statusView.setText(R.string.device_not_bind);
                    holder.statusView.setVisibility(View.VISIBLE);
                } else {
                    holder.statusView.setVisibility(View.GONE);
                }
            }
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedDevice = null;
                    hideKeyboard();
                    Device2 dev = deviceItems.get(position);
                    // Clicking the checked device unchecks all of them; clicking another checks
                    // only it and reloads its record from the database by device number.
                    if (dev.isChecked()) {
                        for (Device2 item : deviceItems) {
                            item.setChecked(false);
                            clearInputs();
                        }
                    } else {
                        for (Device2 item : deviceItems) {
                            item.setChecked(false);
                        }
                        dev.setChecked(true);
                        clearInputs();
                        selectedDevice = dev.getDevice();
                        String sno = selectedDevice.getDeviceNo();
                        Device device = database.getDevice(sno);
                        if (device != null) {
                            lockId = device.getDeviceId();
                            if (lockId == null || lockId.isEmpty()) {
                                clearInputs();
                            } else {
                                lockText.setText(lockId);
                                // A new app code is generated on every selection, so an OTP
                                // received for an earlier selection no longer decrypts.
                                appCode = AppUtils.generateAppCode();
                                appCodeText.setText(appCode);
                                // The phone number and body are reset so a send from the new
                                // dialog cannot reuse the previous device's values.
                                phoneNumber = "";
                                smsBody = "";
                                if (!AppUtils.skipSendSmsDialog(database)) {
                                    showSendSmsDialog(deviceItems.get(position), lockId, appCode);
                                }
                            }
                        }
                    }
                    // Redraws every row so the previously checked button loses its highlight.
                    DeviceAdapter.this.notifyItemRangeChanged(0, deviceItems.size());
                }
            });
        }

        /**
         * Checked and unchecked buttons differ only in background and text color.
         */
        private void bindDeviceState(DeviceViewHolder holder, Device2 item) {
            if (item.isChecked()) {
                holder.nameView.setText(deviceName);
                holder.nameView.setBackgroundResource(R.drawable.btn_seleted_focus);
                holder.nameView.setTextColor(AppUtils.getColor(GetOTPActivity.this, R.color.colorAccent));
            } else {
                holder.nameView.setText(deviceName);
                holder.nameView.setBackgroundResource(R.drawable.btn_seleted_nomal);
                holder.nameView.setTextColor(AppUtils.getColor(GetOTPActivity.this, R.color.dark_grey));
            }
        }

        class DeviceViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView statusView;

            DeviceViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.device_Name);
                statusView = itemView.findViewById(R.id.flag);
            }
        }
    }
}
