/*
 * Obtains a new key for a lock from a connected key device and stores it locally as a pending
 * NewNKey. Tapping "get" creates a fresh 16-character salt and asks the bound KeyService to
 * connect when Bluetooth is on and a key id is stored. The permission_bind broadcast then fills in
 * the device name and the salt. The user enters a 32-character hex value into pwdInput, which OK
 * or the keyboard action submits. It is AES-decrypted with an MD5 digest of the salt plus a fixed
 * suffix, then formatted and saved under the current device name with the current adjusted time.
 * Sixteen single-character hex boxes share one text watcher and a focus scheme based on
 * focusIndex. Other broadcasts show or hide a progress dialog and offer a connection retry.
 */
package com.quaroren.zima;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.quaroren.zima.ble.BleManager;
import com.quaroren.zima.data.entity.NewNKey;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.device.DeviceProtocol;
import com.quaroren.zima.service.KeyBinder;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.tools.CipherTools;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class GetNewNKeyActivity extends ZimaBaseActivity implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * This stays null until KeyServiceConnection.onServiceConnected receives the binder.
     */
    private KeyBinder keyService;
    private KeyServiceConnection keyConnection;
    private ActionReceiver actionReceiver;
    private LocalDatabase db;

    /**
     * Created lazily on the first showProgress call and reused after that.
     */
    private Dialog progressDialog;
    /** 密码输入框 */
    AppCompatEditText
            digit0, digit1, digit2, digit3, digit4, digit5, digit6, digit7,
            digit8, digit9, digit10, digit11, digit12, digit13, digit14, digit15, pwdInput;
    /** 密码显示框 */
    TextView pwdText;
    /**
     * Shows the salt once the device binds, and submitNewKey requires it to be non-empty before it
     * will decrypt anything.
     */
    TextView randomText;

    Button okButton;
    Button getButton;

    private BleManager bluetoothManager;

    /**
     * Regenerated in onCreate and on each tap of "get", so submitNewKey derives its key from the
     * most recent value.
     */
    String salt;

    /**
     * Holds the boxes in ed0..ed15 order, so a list index equals focusIndex and the matching
     * digitValues slot.
     */
    private List<AppCompatEditText> digitBoxes;
    /**
     * Index of the first empty box, capped at 15 when all sixteen are filled.
     */
    public int focusIndex = 0;
    /**
     * One slot per digit box, written by onTextChanged at the current focusIndex.
     */
    private String[] digitValues = new String[16];

    /**
     * The checks run in order: the device name and salt must both be shown, or an "obtain OTP"
     * toast appears; then the input must be exactly 32 characters, or an "input all" toast
     * appears. Those 32 hex characters become 16 bytes, which are decrypted with the 16-byte MD5
     * digest of salt plus suffix. Deleting by the device name before saving leaves at most one
     * pending key per lock. The saved time starts the 30-minute window that
     * GetNKeyActivity.loadPendingAuths enforces.
     */
    private void submitNewKey() {
        StringBuilder buffer = new StringBuilder();
        for (String value : digitValues) {
            buffer.append(value);
        }
        String lockNo = pwdText.getText().toString().trim();
        String random = randomText.getText().toString().trim();//随机码
        if (!lockNo.isEmpty() && !random.isEmpty()) {
            String newKey = pwdInput.getText().toString().trim();//新键值输入
            //新键值不为空, 并且为32位
            if (!newKey.isEmpty() && newKey.length() == 32) {
                //新键值解密
                newKey = StringUtils2.toHexString(StringUtils2.aesDecrypt(StringUtils2.hexToBytes(newKey), StringUtils2.md5Bytes(salt + "KEY_SALT_PLACEHOLDER")));
                String key = AppUtils.formatKey(newKey);
                db.deleteNewNKey(deviceManager.bleDevice.deviceName);
                NewNKey newNKey = new NewNKey();
                newNKey.setLockId(deviceManager.bleDevice.deviceName);
                newNKey.setTime(new Timestamp(StringUtils2.getAdjustedTimeMillis()));
                newNKey.setNewNKey(CipherTools.decrypt(key));
                db.saveNewNKey(newNKey);
                MessageUtils.showToastText(
                        0, getString(R.string.get_new_neky_ok));
                finish();
            } else {
                MessageUtils.showToastText(
                        0, getString(R.string.get_new_key_inputall));
            }
        } else {
            MessageUtils.showToastText(
                    0, getString(R.string.get_new_nkey_get_otp));
        }
    }

    private void applyHexFilterSingle(AppCompatEditText editText) {
        editText.setFilters(
                new InputFilter[]{
                        new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                if (source.length() < 1)
                                    return null;
                                char[] letters = source.toString().toCharArray();
                                char[] destBuf = new char[letters.length];
                                int index = 0;
                                for (int i = 0; i < letters.length; i++) {
                                    if (String.valueOf(letters[i]).matches("^[a-fA-F0-9]+$")) {
                                        destBuf[index] = letters[i];
                                        index++;
                                    } else {
                                        MessageUtils.showToastText(
                                                0,
                                                getString(R.string.get_new_new_hex_no) + String.valueOf(letters[i]));
                                    }
                                }
                                return new String(destBuf).trim();
                            }
                        }, new InputFilter.LengthFilter(1), new InputFilter.AllCaps()});
    }

    /**
     * Same hex filter as the single boxes, but capped at 32 characters, the exact length
     * submitNewKey requires.
     */
    private void applyHexFilterPassword(AppCompatEditText editText) {
        editText.setFilters(
                new InputFilter[]{
                        new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                if (source.length() < 1)
                                    return null;
                                char[] letters = source.toString().toCharArray();
                                char[] destBuf = new char[letters.length];
                                int index = 0;
                                for (int i = 0; i < letters.length; i++) {
                                    if (String.valueOf(letters[i]).matches("^[a-fA-F0-9]+$")) {
                                        destBuf[index] = letters[i];
                                        index++;
                                    } else {
                                        MessageUtils.showToastText(
                                                0,
                                                getString(R.string.get_new_new_hex_no) + String.valueOf(letters[i]));
                                    }
                                }
                                return new String(destBuf).trim();
                            }
                        }, new InputFilter.LengthFilter(32), new InputFilter.AllCaps()});
    }

    /**
     * bindDigitBoxes must run before attachKeyListeners and moveFocusToNext, because both iterate
     * digitBoxes.
     */
    private void initViewsAndListeners() {
        MessageUtils.setupToolbar(this, getString(R.string.openAuth), -1, true);
        bindDigitBoxes();
        bindButtons();
        attachKeyListeners();
        moveFocusToNext();
        db = LocalDatabase.getInstance(this);
    }

    private void bindButtons() {
        okButton = (Button) findViewById(R.id.btn_ok);
        getButton = (Button) findViewById(R.id.btn_get);
        getButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        pwdText = (TextView) findViewById(R.id.tv_pwd);
        randomText = (TextView) findViewById(R.id.tv_random);
    }

    private void bindDigitBoxes() {
        // pwdInput is the field that submitNewKey actually decrypts, and pressing its editor
        // action submits as well.
        pwdInput = (AppCompatEditText) findViewById(R.id.pwds);
        pwdInput.setOnEditorActionListener(this);
        applyHexFilterPassword(pwdInput);
        digit0 = (AppCompatEditText) findViewById(R.id.ed0);
        digit1 = (AppCompatEditText) findViewById(R.id.ed1);
        digit2 = (AppCompatEditText) findViewById(R.id.ed2);
        digit3 = (AppCompatEditText) findViewById(R.id.ed3);
        digit4 = (AppCompatEditText) findViewById(R.id.ed4);
        digit5 = (AppCompatEditText) findViewById(R.id.ed5);
        digit6 = (AppCompatEditText) findViewById(R.id.ed6);
        digit7 = (AppCompatEditText) findViewById(R.id.ed7);
        digit8 = (AppCompatEditText) findViewById(R.id.ed8);
        digit9 = (AppCompatEditText) findViewById(R.id.ed9);
        digit10 = (AppCompatEditText) findViewById(R.id.ed10);
        digit11 = (AppCompatEditText) findViewById(R.id.ed11);
        digit12 = (AppCompatEditText) findViewById(R.id.ed12);
        digit13 = (AppCompatEditText) findViewById(R.id.ed13);
        digit14 = (AppCompatEditText) findViewById(R.id.ed14);
        digit15 = (AppCompatEditText) findViewById(R.id.ed15);
        applyHexFilterSingle(digit0);
        applyHexFilterSingle(digit1);
        applyHexFilterSingle(digit2);
        applyHexFilterSingle(digit3);
        applyHexFilterSingle(digit4);
        applyHexFilterSingle(digit5);
        applyHexFilterSingle(digit6);
        applyHexFilterSingle(digit7);
        applyHexFilterSingle(digit8);
        applyHexFilterSingle(digit9);
        applyHexFilterSingle(digit10);
        applyHexFilterSingle(digit11);
        applyHexFilterSingle(digit12);
        applyHexFilterSingle(digit13);
        applyHexFilterSingle(digit14);
        applyHexFilterSingle(digit15);
        digitBoxes = new ArrayList<>();
        digitBoxes.add(digit0);
        digitBoxes.add(digit1);
        digitBoxes.add(digit2);
        digitBoxes.add(digit3);
        digitBoxes.add(digit4);
        digitBoxes.add(digit5);
        digitBoxes.add(digit6);
        digitBoxes.add(digit7);
        digitBoxes.add(digit8);
        digitBoxes.add(digit9);
        digitBoxes.add(digit10);
        digitBoxes.add(digit11);
        digitBoxes.add(digit12);
        digitBoxes.add(digit13);
        digitBoxes.add(digit14);
        digitBoxes.add(digit15);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    /**
     * The dialog keeps the context it was built with on the first call, and later calls only
     * update the message.
     */
    private void showProgress(Context context, String msg) {
        if (progressDialog == null) {
            progressDialog = new Dialog(context, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }
        MessageUtils.showLoadingDialog(context, progressDialog, msg);
    }

    public void hideProgress() {
        MessageUtils.dismissDialog(progressDialog);
    }

    /**
     * Turns off touch focus on every box except the one at focusIndex, so a tap cannot land on an
     * arbitrary box. moveFocusToNext turns it back on for all boxes before recounting.
     */
    public void updateFocusability() {
        int i = 0;
        for (AppCompatEditText digitBox : digitBoxes) {
            if (i != focusIndex) {
                digitBox.setFocusableInTouchMode(false);
            }
            i++;
        }
    }

    /**
     * On delete key down, focus is recomputed; if the focused box is not the first and is empty,
     * the box before it is cleared. For example, with boxes 0 to 2 filled, focusIndex becomes 3,
     * that box is empty, so box 2 is cleared. Returning false lets the edit text still handle the
     * key itself. A tap on any box also moves focus to the first empty box.
     */
    public void attachKeyListeners() {
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    moveFocusToNext();
                    Log.d("pwd", "删除密码" + Integer.toString(focusIndex));
                    if (focusIndex != 16 && focusIndex != 0 && TextUtils.isEmpty(digitBoxes.get(focusIndex).getText().toString())) {
                        digitBoxes.get(focusIndex - 1).setText("");

                    }
                }
                return false;
            }
        };
        View.OnClickListener touchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveFocusToNext();
            }
        };
        for (AppCompatEditText digitBox : digitBoxes) {
            digitBox.addTextChangedListener(this);
            digitBox.setOnKeyListener(keyListener);
            digitBox.setOnClickListener(touchListener);
        }

    }

    /**
     * Counts leading filled boxes to pick the focus target. Five filled boxes give index 5, and
     * all sixteen give 16, which is capped to 15. The cursor goes to the end of that box's text.
     * When the input method is active, the soft keyboard is toggled with HIDE_IMPLICIT_ONLY, and
     * the other boxes are then locked by updateFocusability.
     */
    public void moveFocusToNext() {
        focusIndex = 0;
        for (AppCompatEditText digitBox : digitBoxes) {
            digitBox.setFocusableInTouchMode(true);
        }
        for (AppCompatEditText digitBox : digitBoxes) {
            if (TextUtils.isEmpty(digitBox.getText().toString())) {
                break;
            } else {
                focusIndex++;
            }
        }
        if (focusIndex == 16) {
            focusIndex = 15;
        }
        AppCompatEditText currentBox = digitBoxes.get(focusIndex);
        currentBox.requestFocus();
        currentBox.setSelection(currentBox.getText().toString().length());
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        updateFocusability();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get:
                // A new salt is made on every tap, even when the rest of the branch only asks for
                // Bluetooth to be enabled.
                salt = AppUtils.newRandom16();
                if (!bluetoothManager.isBluetoothEnabled()) {// 检查蓝牙是否打开
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(intent);
                } else {
                    // Without a stored key id, the user is sent to KeyActivity with request code
                    // 1231 instead of connecting.
                    if (!SharedPreferencesTools.getKeyId().isEmpty()) {
                        keyService.connectKey();
                    } else {
                        MessageUtils.showToastText(
                                0,
                                getString(R.string.findkey));
                        startActivityForResult(
                                new Intent(this, KeyActivity.class),
                                1231);
                        hideProgress();
                    }
                }
                break;
            case R.id.btn_ok:
                submitNewKey();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_new_nkey);

        initViewsAndListeners();
        // The service is both started and bound; BIND_AUTO_CREATE creates it if it is not yet
        // running.
        Intent intent = new Intent(this, KeyService.class);
        startService(intent);
        keyConnection = new KeyServiceConnection();
        bindService(intent, keyConnection, Context.BIND_AUTO_CREATE);
        actionReceiver = new ActionReceiver();
        IntentFilter ai = new IntentFilter();
        ai.addAction("www.quaroren.com.permission_bind");
        ai.addAction("www.quaroren.com.mainactivity_show_dialog");
        ai.addAction("www.quaroren.com.mainactivity_hide_dialog");
        ai.addAction("www.quaroren.com.unlock_retry");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        registerReceiver(actionReceiver, ai, Context.RECEIVER_NOT_EXPORTED);
        // This gives randomText a value to show if the device binds before "get" is ever tapped.
        salt = AppUtils.newRandom16();
        bluetoothManager = BleManager.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(keyConnection);
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false lets the editor's default action handling continue after the submit.
        submitNewKey();
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // One watcher serves all sixteen boxes, so it acts on the box at focusIndex and not
        // necessarily on the box whose text changed.
        AppCompatEditText digitBox = digitBoxes.get(focusIndex);
        // Pasted text longer than one character is cut to its first character.
        if (s.length() > 1) {
            //截取粘贴文字
            CharSequence editTableAfter = s.toString().subSequence(0, 1);
            digitBox.setText(editTableAfter);
            digitBox.setSelection(editTableAfter.length());
        }
        // The net effect is that any text other than "*", including an empty string, is stored in
        // the current slot.
        if (!TextUtils.isEmpty(digitBox.getText().toString()) && !digitBox.getText().toString().equals("*")) {
            digitValues[focusIndex] = digitBox.getText().toString();
        } else if (!digitBox.getText().toString().equals("*")) {
            digitValues[focusIndex] = digitBox.getText().toString();
        }
        moveFocusToNext();
    }

    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            int action_res;
            // Each action string is mapped to a code: 0 for bind, 1 for show dialog, 2 for hide
            // dialog, 3 for retry, and -1 for anything else, which does nothing.
            switch (intent.getAction()) {
                case "www.quaroren.com.mainactivity_show_dialog":
                    action_res = 1;
                    break;
                case "www.quaroren.com.permission_bind":
                    action_res = 0;
                    break;
                case "www.quaroren.com.mainactivity_hide_dialog":
                    action_res = 2;
                    break;
                case "www.quaroren.com.unlock_retry":
                    action_res = 3;
                    break;
                default:
                    action_res = -1;
                    break;
            }
            switch (action_res) {
                case 0:
                    // The device name and salt are filled in only when a key id is stored and
                    // KeyService has a current device.
                    if (!SharedPreferencesTools.getKeyId().isEmpty()) {
                        DeviceProtocol deviceProtocol = KeyService.currentDevice;
                        if (deviceProtocol != null) {
                            pwdText.setText(deviceProtocol.deviceName);
                            randomText.setText(salt);
                        }
                    }
                    break;
                case 1:
                    // The progress text comes from the "msg" extra of the broadcast.
                    String msg = intent.getExtras().getString("msg");
                    try {
                        showProgress(GetNewNKeyActivity.this, msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    hideProgress();
                    break;
                case 3:
                    AlertDialog.Builder builder = new AlertDialog.Builder(GetNewNKeyActivity.this, R.style.AlertDialogTheme);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(getString(R.string.retry1));
                    builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                showProgress(context, getString(R.string.instruc_title_linking));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Retry shows the linking progress and asks the inherited
                            // deviceManager for its BLE state again.
                            deviceManager.getBleState();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideProgress();
                            // Cancelling resets the shared retry counter, so the next failure
                            // starts counting from zero.
                            KeyService.retryCount = 0;
                        }
                    });
                    // For example, retryCount values of 0 through 3 offer the dialog, while 4 or
                    // more closes the progress, shows a toast and resets the counter.
                    if (KeyService.retryCount <= 3) {
                        builder.show();
                    } else {
                        hideProgress();
                        MessageUtils.showToastText(
                                3,
                                getString(R.string.retry1));
                        KeyService.retryCount = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private class KeyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to KeyBinder, which is how the get button reaches connectKey.
            keyService = (KeyBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    }
}
