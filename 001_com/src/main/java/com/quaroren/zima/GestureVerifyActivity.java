/*
 * Checks the user's gesture against the key saved in SharedPreferencesTools before letting them
 * continue. GestureLockView is built in verify mode with that key and reports a match or a
 * mismatch. A match resets the error count to 5 and finishes this screen, and it opens
 * GestureEditActivity when the modify_gesture extra is present. Each mismatch uses up one stored
 * attempt; when none remain, the account data is wiped and UserLoginActivity opens. The forget and
 * other-account links lead to GestureManagerActivity or to a sign-out dialog, and both are hidden
 * in modify mode.
 */
package com.quaroren.zima;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quaroren.zima.ble.AppSettings;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.ActivityStack;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.widget.GestureEvents;
import com.quaroren.zima.widget.GestureLockView;
import com.quaroren.zimaemnew.R;

public class GestureVerifyActivity extends AppCompatActivity implements View.OnClickListener {
    private GestureLockView gestureView;

    private FrameLayout gestureContainer;
    private TextView tipText;
    private TextView forgetText;

    private TextView cancelText;
    private TextView otherAccountText;
    private TextView phoneText;

    private String phoneNumber;
    /**
     * Non-null only when the activity was started with the modify_gesture extra; it decides both
     * whether the links are hidden and whether a match leads to GestureEditActivity.
     */
    private String modifyFlag;

    LocalDatabase gestureManager;
    AppSettings session = AppSettings.getInstance();

    private void readIntent() {
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("PARAM_PHONE_NUMBER");
        intent.getIntExtra("PARAM_INTENT_CODE", 0);
    }

    /**
     * With four or fewer characters the first one is replaced by a star, so "1234" becomes "*234".
     * Longer values keep the first three characters, add four stars and append from index 7 on, so
     * "13812345678" gives "138****5678", and "123456" gives "123****" because Math.min caps the
     * start at the length.
     */
    private String maskPhone(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            int len = phone.length();
            if (len <= 4) {
                return phone.subSequence(0, 0) + "*" + phone.subSequence(1, len);
            } else {
                return phone.subSequence(0, 3) + "****" + phone.subSequence(Math.min(7, len), len);
            }
        } else {
            return "";
        }
    }

    private void bindClicks() {
        cancelText.setOnClickListener(this);
        forgetText.setOnClickListener(this);
        otherAccountText.setOnClickListener(this);
    }

    ////////////////////初始化界面元素//////////////////////
    private void initViews() {
        RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.top_layout);
        cancelText = (TextView) findViewById(R.id.text_cancel);

        ImageView userLogo = (ImageView) findViewById(R.id.user_logo);

        phoneText = (TextView) findViewById(R.id.text_phone_number);
        tipText = (TextView) findViewById(R.id.text_tip);

        gestureContainer = (FrameLayout) findViewById(R.id.gesture_container);

        forgetText = (TextView) findViewById(R.id.text_forget_gesture);
        otherAccountText = (TextView) findViewById(R.id.text_other_account);

        // The masked text comes from the stored user name.
        phoneText.setText(maskPhone(SharedPreferencesTools.getUserName()));

        String key = SharedPreferencesTools.getGestureKey();

        // Passing true selects verify mode, so the view matches drawings against key and only the
        // match and mismatch callbacks do work here.
        gestureView = new GestureLockView(this, true, key, new GestureEvents.GestureListener() {
            @Override
            public void onPatternEntered(String pattern) {

            }

            @Override
            public void onPasswordMatch() {
                gestureView.setClearDelay(0);
                Toast.makeText(GestureVerifyActivity.this, R.string.pwd_ok, Toast.LENGTH_LONG).show();
                // The statements after finish still run in this callback, so the flags and the
                // error count are set and the edit screen is started.
                finish();
                MainActivity.needsVerify = true;
                ZimaBaseActivity.zimaBaseShowPwd = false;
                SharedPreferencesTools.setErrorTime(5);
                if (modifyFlag != null) {
                    Intent intent = new Intent(GestureVerifyActivity.this, GestureEditActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onPasswordMismatch() {
                // The remaining attempts are kept in preferences, so they carry over when the
                // screen is reopened. Starting from 5, the first miss stores 4 and shows 4 in the
                // tip, and the fifth miss reaches 0 and triggers the wipe.
                int errorTimes = SharedPreferencesTools.getErrorTime();
                errorTimes--;
                SharedPreferencesTools.setErrorTime(errorTimes);
                if (errorTimes <= 0) {
                    // Lockout clears the local database and its timers, the stored identity and
                    // gesture, the session phone, the in-memory login password and the key log
                    // time.
                    gestureManager.clearAllAndCancelTimers();
                    SharedPreferencesTools.setUserName("");
                    SharedPreferencesTools.setFirstLogin(true);
                    SharedPreferencesTools.setGestureKey("");
                    SharedPreferencesTools.setOperatorPhone("");
                    session.operatorPhone = "";

                    KeyService.loginPassword = "";
                    SharedPreferencesTools.setKeyLogTime(0L);

                    Intent intent = new Intent(GestureVerifyActivity.this, UserLoginActivity.class);
                    startActivity(intent);
                    ActivityStack.finishAll();
                    // The count goes back to 5 after the wipe, so the next sign-in starts with
                    // full attempts.
                    SharedPreferencesTools.setErrorTime(5);
                } else {
                    // The 1300 clear delay keeps the wrong drawing visible while the tip shows the
                    // remaining count and shakes.
                    gestureView.setClearDelay(1300);
                    tipText.setVisibility(View.VISIBLE);
                    tipText.setText(Html.fromHtml(getString(R.string.error_one) + errorTimes + GestureVerifyActivity.this.getString(R.string.ci_jihui)));

                    Animation shake = AnimationUtils.loadAnimation(GestureVerifyActivity.this, R.anim.shake);
                    tipText.startAnimation(shake);
                }
            }

        });


        gestureView.setParentView(gestureContainer);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.text_cancel:
                ActivityStack.finishAll();
                break;

            case R.id.text_forget_gesture:
                Intent it = new Intent(GestureVerifyActivity.this, GestureManagerActivity.class);
                startActivity(it);

                break;

            case R.id.text_other_account:
                AlertDialog.Builder builder2 = new
                        AlertDialog.Builder(this, R.style.AlertDialogTheme);

                builder2.setCancelable(true);
                builder2.setTitle(R.string.warning);
                builder2.setMessage(R.string.warning_message);
                builder2.setPositiveButton(R.string.ok2, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Signing out to another account clears the database, user name, gesture
                        // key and both operator phone copies, then opens the login screen without
                        // calling finishAll or changing the error count.
                        gestureManager.clearAll();

                        SharedPreferencesTools.setUserName("");
                        SharedPreferencesTools.setFirstLogin(true);
                        SharedPreferencesTools.setGestureKey("");
                        SharedPreferencesTools.setOperatorPhone("");
                        session.operatorPhone = "";

                        Intent intent = new Intent(GestureVerifyActivity.this, UserLoginActivity.class);
                        startActivity(intent);
                    }
                });
                builder2.setNegativeButton(R.string.cancel, null);
                builder2.show();

                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gesture_verify);

        readIntent();

        initViews();

        bindClicks();

        ActivityStack.addActivity(this);

        // Assigned after initViews; the callbacks that use it run only once the user draws, by
        // which point it is set.
        gestureManager = LocalDatabase.getInstance(this);

        try {
            modifyFlag = getIntent().getStringExtra("modify_gesture");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In modify mode the other-account and forget links are hidden and made unclickable, so
        // only cancel or back can leave without a correct gesture.
        if (modifyFlag != null) {
            otherAccountText.setVisibility(View.INVISIBLE);
            otherAccountText.setClickable(false);
            forgetText.setVisibility(View.INVISIBLE);
            forgetText.setClickable(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivityStack.removeActivity(this);
        AppUtils.dismissLoading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes every registered activity, just as the cancel link does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityStack.finishAll();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
