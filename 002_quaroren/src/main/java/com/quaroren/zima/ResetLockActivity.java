/*
 * Screen for resetting a lock and switching its reset mode. refreshUi reads modeState and
 * deviceState.serviceSync.resetFlag to choose the status text, the lock-mode button label and
 * whether the next button is enabled. It reruns on each what 8 broadcast. Both the mode switch and
 * the reset go through deviceState behind a progress indicator. Their results come back as what
 * 134217728 and what 67108864 broadcasts.
 */
package com.quaroren.zima;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaroren.zima.ctrl.TopStepView;
import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zimaupdate.R;

public class ResetLockActivity extends ZimaBaseActivity2 {

	/**
	 * Set only by refreshUi, when resetFlag is 85 and the lock is synced; it decides the next
	 * button's look.
	 */
	boolean warningShown = false;
	TopStepView stepView;
	Button nextButton, lockModeButton;
	TextView readyText, info1Text, info2Text;
	ImageView resetNoImage;
	View.OnClickListener lockModeClickListener = new ResetLockClickListener2(this);
	View.OnClickListener nextClickListener = new ResetConfirmClickListener(this);

	/**
	 * resetFlag -86 becomes 85, and 85 or any other value becomes -86. The typed password is sent
	 * along with the new mode.
	 */
	final void switchLockMode(String pwd) {
		showProgress();
		notifyProgress(R.string.info_comm_waiting);
		byte mode = (byte) (deviceState.serviceSync.resetFlag == -86 ? 85 : -86);
		deviceState.resetService(pwd, mode);
	}

	private void updateNextButton() {
		if (warningShown) {
			nextButton.setBackgroundResource(R.drawable.button_proc);
		} else {
			nextButton.setBackgroundResource(R.drawable.button_proc_gray);
		}
	}
	
	/**
	 * The dialog is shown before its window content is set. The yes listener gets the password
	 * field and the dialog; the no listener gets only the dialog.
	 */
	final void showPasswordDialog() {
		Dialog dialog = new Dialog(this, R.style.TransparentDialogStyle);
		
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.input_lock_mkey);

		DialogUtils.setDialogWidth(window, dataHolder.popupWidth);
		
		final Button yesButton = (Button) window.findViewById(R.id.button_yes);
		final Button noButton = (Button) window.findViewById(R.id.button_no);
		final EditText editText = (EditText) window.findViewById(R.id.editTextDevicePwd);
		yesButton.setOnClickListener(new ResetPwdOkListener(this, editText, dialog));
		noButton.setOnClickListener(new ResetCancelListener(this, dialog));
	}
	
	/**
	 * Binds the views and attaches both click listeners. onCreate calls it before refreshUi, which
	 * reads these fields.
	 */
	public void buildDeviceFilter() {
		stepView = (TopStepView) findViewById(R.id.stepView);

		nextButton = (Button) findViewById(R.id.buttonNextStep);

		info2Text = (TextView) findViewById(R.id.textViewInfo2);
		info1Text = (TextView) findViewById(R.id.textViewInfo1);
		readyText = (TextView) findViewById(R.id.textViewInstrucReadyOK);

		lockModeButton = (Button) findViewById(R.id.buttonLockMode);

		resetNoImage = (ImageView) findViewById(R.id.imageViewResetNo);

		nextButton.setOnClickListener(nextClickListener);
		lockModeButton.setOnClickListener(lockModeClickListener);
	}

	@Override
	public void onDeviceBroadcast(Context context, Intent intent) {
		int what = intent.getIntExtra("what", -1);
		int arg1 = intent.getIntExtra("arg1", -1);
		intent.getIntExtra("arg2", -1);
		intent.getStringExtra("str1");
		intent.getStringExtra("str2");
		switch (what) {
		case 8:
			hideProgress();
			refreshUi();
			break;
		case 134217728: {
			// On success the progress indicator is not hidden here; the what 8 case is the one
			// that hides it.
			if (arg1 == 0) {
				DialogUtils.showToast(0, getString(R.string.hint_set_lockmode));
				deviceState.open();
			} else {
				hideProgress();
				// Error 801 shows the password-error toast only while serviceSync reports locked;
				// other failures show the communication error.
				if (arg1 == 801 && deviceState.serviceSync.locked) {
					DialogUtils.showToast(3, getString(R.string.ui_info_pwd_err));
				} else {
					DialogUtils.showToast(3, getString(R.string.info_error_comm));
				}
			}
			break;
		}
		case 67108864: {
			hideProgress();
			if (arg1 == 0) {
				DialogUtils.showToast(0, getString(R.string.hint_reset_finish));
				deviceState.open();
				goToFinish();
			} else {
				DialogUtils.showToast(3,
						getString(R.string.hint_reset_lock_error));
				refreshUi();
			}
			break;
		}
		}
	}

	/**
	 * Starts from the disabled state each time, then fills in by resetFlag. A value other than 85
	 * or -86 shows the unknown-mode text and returns with no button. -86 shows the reset-no text
	 * and the lock-mode button, and next stays gray. 85 shows the lock-mode button and enables
	 * next only when deviceState.isSynced() is true. Without a ready status only the info text
	 * changes.
	 */
	public void refreshUi() {
		warningShown = false;
		updateNextButton();
		lockModeButton.setVisibility(View.INVISIBLE);
		info1Text.setVisibility(View.GONE);
		info2Text.setVisibility(View.GONE);
		resetNoImage.setVisibility(View.VISIBLE);

		boolean ready = modeState.isStatusReady();
		if (ready) {
			if (deviceState.serviceSync.resetFlag != 85
					&& deviceState.serviceSync.resetFlag != -86) {
				readyText.setText(R.string.ui_lock_mode_unknow);
				return;
			}
			if (deviceState.serviceSync.resetFlag == -86) {
				readyText.setText(R.string.hint_reset_no);
				lockModeButton.setText(R.string.button_reset_yes);
				lockModeButton.setVisibility(View.VISIBLE);
				return;
			}
			if (deviceState.serviceSync.resetFlag == 85) {
				lockModeButton.setText(R.string.button_reset_no);
				lockModeButton.setVisibility(View.VISIBLE);
			}
			if (deviceState.isSynced()) {
				warningShown = true;
				readyText.setText(R.string.hint_reset_warning);
				info1Text.setVisibility(View.VISIBLE);
				info2Text.setVisibility(View.VISIBLE);
				
				resetNoImage.setVisibility(View.GONE);
			}
			else {
				readyText.setText(R.string.hint_reset_nomap);
			}
		}
		else {
			readyText.setText(R.string.hint_reset_info3_2);
		}

		updateNextButton();
	}

	public void startReset() {
		showProgress();
		notifyProgress(R.string.hint_resetting);
		deviceState.read();
	}

	public void goToFinish() {
		Intent i = new Intent(this, FinishActivity.class);
		i.putExtra("info1", getString(R.string.hint_reset_finish));
		i.putExtra("info2", "");
		startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_lock);

		buildDeviceFilter();

		refreshUi();

	}
}
