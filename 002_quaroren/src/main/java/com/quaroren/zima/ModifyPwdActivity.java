/*
 * Screen where the user changes a password by typing the old one, a new one and a confirmation.
 * buildDeviceFilter checks the three fields and reports each problem as a toast. submitPwd turns
 * the old and new passwords into tokens with CryptoUtil.makeToken and passes them to
 * deviceState.lookupService behind a progress indicator. The result comes back as a device
 * broadcast with what 256: arg1 0 opens FinishActivity, and any other value shows an error toast.
 * At modeState.level 1 the step bar is hidden, and FinishActivity is told to skip its steps too.
 */
package com.quaroren.zima;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.zima.ctrl.TopStepView;
import com.quaroren.zima.util.CryptoUtil;
import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zimaupdate.R;

public class ModifyPwdActivity extends ZimaBaseActivity2 {

	boolean initPwdMode = false;

	TopStepView stepView;
	TextView pwdEdit, pwdNewEdit, pwdConfirmEdit;
	Button nextButton;
	LinearLayout step1Layout;

	View.OnClickListener nextClickListener = new ModifyPwdClickListener(this);

	private void bindViews() {
		stepView = (TopStepView) findViewById(R.id.stepView);
		step1Layout = (LinearLayout) findViewById(R.id.layoutStep1);
		pwdEdit = (EditText) findViewById(R.id.editTextPwd);
		pwdNewEdit = (EditText) findViewById(R.id.editTextPwdNew);
		pwdConfirmEdit = (EditText) findViewById(R.id.editTextPwdConfirm);

		nextButton = (Button) findViewById(R.id.buttonNextStep);
		nextButton.setOnClickListener(nextClickListener);
	}

	/**
	 * A password passes only when it is non-empty and at least 8 characters long, so "abc1234" (7)
	 * fails and "abc12345" (8) passes.
	 */
	private boolean isValidPwd(String pwd) {
		if (StringUtils.isEmpty(pwd)) {
			return false;
		}
		if (pwd.length() < 8) {
			return false;
		}
		return true;
	}

	/**
	 * The confirmation field is not sent here; buildDeviceFilter is where it is compared with the
	 * new password.
	 */
	final void submitPwd() {
		showProgress();
		String oldPwd, newPwd;
		oldPwd = pwdEdit.getText().toString();
		newPwd = pwdNewEdit.getText().toString();
		oldPwd = CryptoUtil.makeToken(oldPwd);
		newPwd = CryptoUtil.makeToken(newPwd);
		notifyProgress(R.string.proc_pwd);
		deviceState.lookupService(oldPwd, newPwd);
	}

	private void initStepView() {
		updateStepView();
	}

	/**
	 * Level 1 hides the step bar entirely; at any other level the bar gets its step count from
	 * getMenuMode and marks step 3 as current.
	 */
	private void updateStepView() {
		if (modeState.level == 1) {
			stepView.setVisibility(View.GONE);
		} else {
			stepView.setStepNum(getMenuMode());
			stepView.setStep(3);
		}

	}

	private void goToFinish() {
		Intent i;
		i = new Intent(this, FinishActivity.class);
		i.putExtra("info1", getString(R.string.finish_pwd));
		i.putExtra("info2", "");
		if (modeState.level == 1) {
			i.putExtra("nostep", true);
		}
		startActivity(i);
	}

	@Override
	public void onDeviceBroadcast(Context context, Intent intent) {
		int what = intent.getIntExtra("what", -1);
		int arg1 = intent.getIntExtra("arg1", -1);

		intent.getIntExtra("arg2", -1);
		intent.getStringExtra("str1");
		intent.getStringExtra("str2");
		switch (what) {
		case 256: {
			hideProgress();
			if (arg1 == 0) {
				goToFinish();
			} else if (arg1 == 801 && deviceState.serviceSync.locked) {
				DialogUtils.showToast(3, getString(R.string.ui_info_pwd_err));
			} else {
				DialogUtils.showToast(3,
						getString(R.string.ui_info_change_pwd_err));
			}
			break;
		}

		}
	}

	/**
	 * Returns true only if all three fields pass isValidPwd, the new and confirm fields match, and
	 * the new password is alphanumeric. Each failure shows its own toast and returns false, and
	 * the length check is tested first.
	 */
	boolean buildDeviceFilter() {
		boolean ok = false;
		String oldPwd = pwdEdit.getText().toString();
		String newPwd = pwdNewEdit.getText().toString();
		String confirmPwd = pwdConfirmEdit.getText().toString();
		if (isValidPwd(oldPwd) && isValidPwd(newPwd)
				&& isValidPwd(confirmPwd)) {

			if (StringUtils.equalsNullSafe(newPwd, confirmPwd)) {
				if (!CryptoUtil.isAlphanumeric(newPwd)) {
					DialogUtils.showToast(2,
							getString(R.string.ui_info_pwd_text));
				} else {
					ok = true;
				}
			} else {
				DialogUtils.showToast(3,
						getString(R.string.ui_info_pwd_no_map));
			}
		} else {
			DialogUtils.showToast(3,
					getString(R.string.ui_info_input_mkey_len));
		}
		return ok;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_modify_pwd);

		actionBar.setTitle(R.string.instruc_title_pwd);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			initPwdMode = extras.getBoolean("modifyInitPwd");
		}

		bindViews();

		initStepView();
	}
}
