/*
 * Lets the user set a new gesture pattern by drawing it twice. The GestureLockView callback keeps
 * the first valid drawing in firstPattern and shows it on lockIndicator, then compares the second
 * drawing with it. A match stores the encoded pattern, sets the error count to 5, starts
 * MainActivity and finishes the activities in ActivityStack. Reset and retry send the flow back to
 * its first step, while cancel and the back key finish all registered activities.
 */
package com.quaroren.zima;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.ActivityStack;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.VersionCodeThread;
import com.quaroren.zima.widget.GestureEvents;
import com.quaroren.zima.widget.GestureLockView;
import com.quaroren.zima.widget.LockIndicator;
import com.quaroren.zimaemnew.R;

public class GestureEditActivity extends AppCompatActivity implements View.OnClickListener {

  /**
   * Stays true while the next valid drawing is the first of the pair; any valid drawing clears it,
   * and only reset or retry sets it again.
   */
  private boolean firstInput = true;
  private String firstPattern = null;

  private GestureLockView gestureView;

  private FrameLayout gestureContainer;
  private TextView tipText;
  private LockIndicator lockIndicator;
  private TextView retryText;
  private TextView resetText;
  private TextView cancelText;



  ///////////////////判断是否合法的手势密码///////////////////
  private boolean isValidPattern(String pattern) {

    // Rejects null, empty or patterns shorter than four characters, so "123" fails while "1234"
    // passes.
    if (TextUtils.isEmpty(pattern) || pattern.length() < 4) {
      return false;
    }

    return true;
  }

  private void bindClicks() {

    cancelText.setOnClickListener(this);

    resetText.setOnClickListener(this);
    retryText.setOnClickListener(this);
  }

  private void initViews() {

    retryText = (TextView) findViewById(R.id.retry);


    cancelText = (TextView) findViewById(R.id.text_cancel);
    resetText = (TextView) findViewById(R.id.text_reset);
    // Reset stays inactive until a first pattern has been recorded.
    resetText.setClickable(false);

    lockIndicator = (LockIndicator) findViewById(R.id.lock_indicator);
    tipText = (TextView) findViewById(R.id.text_tip);
    gestureContainer = (FrameLayout) findViewById(R.id.gesture_container);

    gestureView = new GestureLockView(this, false, "", new GestureEvents.GestureListener() {
      @Override
      public void onPatternEntered(String pattern) {
        // An invalid drawing returns before firstInput changes, so it never counts as either of
        // the two entries.
        if (!isValidPattern(pattern)) {
          tipText.setText(Html.fromHtml(getString(R.string.four_point)));
          gestureView.setClearDelay(0);
          return;
        }

        if (firstInput) {
          firstPattern = pattern;
          setIndicatorPath(pattern);
          gestureView.setClearDelay(0);

          resetText.setClickable(true);
          resetText.setText(getString(R.string.reset_gesture_code));
          tipText.setText(Html.fromHtml(getString(R.string.draw_ag)));
        } else if(pattern.equals(firstPattern)) {

          // Only the encoded form is stored, and the error count restarts at 5 for
          // GestureVerifyActivity.
          SharedPreferencesTools.setGestureKey(VersionCodeThread.encode(pattern));
          SharedPreferencesTools.setErrorTime(5);
          Toast.makeText(GestureEditActivity.this, R.string.setting_ok, Toast.LENGTH_SHORT).show();
          gestureView.setClearDelay(0);

          SharedPreferencesTools.setHasPwd(false);
          Intent intent = new Intent(GestureEditActivity.this, MainActivity.class);
          startActivity(intent);
          ActivityStack.finishAll();
          MainActivity.needsVerify = true;
          ZimaBaseActivity.zimaBaseShowPwd = false;
        } else {
          // A second drawing that differs keeps firstPattern, so the user can retry the
          // confirmation; the 1300 clear delay leaves the wrong drawing on screen while the tip
          // shakes.
          tipText.setText(Html.fromHtml(getString(R.string.diff_try)));
          Animation shake = AnimationUtils.loadAnimation(GestureEditActivity.this, R.anim.shake);
          tipText.startAnimation(shake);
          gestureView.setClearDelay(1300);
        }

        firstInput = false;
      }

      @Override
      public void onPasswordMatch() {

      }

      @Override
      public void onPasswordMismatch() {

      }
    });


    gestureView.setParentView(gestureContainer);

    setIndicatorPath("");
  }

  private void setIndicatorPath(String path) {
    lockIndicator.setPath(path);

  }

  @Override
  public void onClick(View v) {

    // Reset and retry share one branch that clears only the indicator and the flag; the next valid
    // drawing then replaces firstPattern.
    switch (v.getId()) {

      case R.id.text_reset:
      case R.id.retry:
        firstInput = true;
        setIndicatorPath("");
        tipText.setText(getString(R.string.set_gesture_pattern));
        break;


      case R.id.text_cancel:
        ActivityStack.finishAll();
        break;
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gesture_edit);

    initViews();
    bindClicks();

    ActivityStack.addActivity(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    ActivityStack.removeActivity(this);
    AppUtils.dismissLoading();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Back closes every registered activity instead of returning to the previous screen.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      ActivityStack.finishAll();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }
}
