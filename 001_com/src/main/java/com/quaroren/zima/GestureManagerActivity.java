/*
 * Offers two actions on the saved gesture: changing it or clearing the account. Changing starts
 * GestureVerifyActivity with a modify_gesture extra, which makes that screen open
 * GestureEditActivity after a correct gesture. Forgetting shows a confirmation dialog whose
 * positive button wipes the local database, the stored login and gesture data and the operator
 * phone. It then opens UserLoginActivity and finishes every activity in ActivityStack.
 */
package com.quaroren.zima;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quaroren.zima.ble.AppSettings;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.ActivityStack;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

public class GestureManagerActivity extends AppCompatActivity implements View.OnClickListener {
  private LocalDatabase gestureManager;
  private LinearLayout modifyLayout;
  private LinearLayout forgetLayout;
  private TextView cancelText;

  private void initManager() {

    // Registers this screen in ActivityStack so that finishAll also closes it; onDestroy removes
    // it again.
    gestureManager = LocalDatabase.getInstance(this);

    ActivityStack.addActivity(this);
  }

  private void bindClicks() {
    modifyLayout.setOnClickListener(this);
    forgetLayout.setOnClickListener(this);
    cancelText.setOnClickListener(this);
  }

  ///////////////////////initViews/////////////////////////
  private void initViews() {
    modifyLayout = (LinearLayout) findViewById(R.id.modify_gesture);
    forgetLayout = (LinearLayout) findViewById(R.id.forget_gesture);
    cancelText = (TextView) findViewById(R.id.text_cancel);
  }

  /////////////////////////////onClick///////////////////////////
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      // There is no break here, so after starting verification the code falls into the cancel case
      // and this screen finishes as well.
      case R.id.modify_gesture:
        Intent intent = new Intent(this, GestureVerifyActivity.class);
        intent.putExtra("modify_gesture", "modify_gesture");
        startActivity(intent);

      case R.id.text_cancel:
        finish();
        break;

      case R.id.forget_gesture:
        // The AppSettings instance is kept so that the dialog callback can clear its operatorPhone
        // along with the stored copy.
        final AppSettings zzSettings = AppSettings.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setCancelable(true);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.forget_pwd);
        builder.setPositiveButton(R.string.ok2, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            gestureManager.clearAll();
            KeyService.loginPassword = "";
            SharedPreferencesTools.setKeyLogTime(0L);
            SharedPreferencesTools.setUserName("");
            SharedPreferencesTools.setFirstLogin(true);
            SharedPreferencesTools.setGestureKey("");
            SharedPreferencesTools.setOperatorPhone("");
            zzSettings.operatorPhone = "";
            Intent intent = new Intent(GestureManagerActivity.this, UserLoginActivity.class);
            startActivity(intent);
            ActivityStack.finishAll();
          }
        });
        // The negative button has no listener, so cancelling only closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();

        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gesture_manager);

    initManager();

    initViews();

    bindClicks();
  }

  @Override
  protected void onDestroy() {

    ActivityStack.removeActivity(this);
    AppUtils.dismissLoading();

    super.onDestroy();
  }

}
