package com.quaroren.zima;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.zima.device.command.LockableDevice;
import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zimaupdate.R;

public class ConnectLockActivity extends ZimaBaseActivity2 {

	LinearLayout layoutStep1;
	LinearLayout layoutStep2;
	LinearLayout lockNameLayout;
	Button refreshButton;
	ImageView stateImage;
	ImageView linkOkImage;
	ImageView renameOkImage;
	EditText lockNameEdit;
	TextView lockNameView;
	ImageButton detailButton;

	Button nextButton;
	boolean linked = false;
	boolean hasName = false;
	boolean canNext = false;
	boolean autoLinkTried = false;

	View.OnClickListener detailListener = new LockDetailClickListener(this);
	View.OnClickListener nextListener = new LockConnectClickListener(this);
	View.OnClickListener refreshListener = new LockActionClickListener(this);
	TextWatcher nameWatcher = new LockNameWatcher(this);

	private void initViews() {
		layoutStep1 = (LinearLayout) findViewById(R.id.layoutStep1);
		layoutStep2 = (LinearLayout) findViewById(R.id.layoutStep2);
		lockNameLayout = (LinearLayout) findViewById(R.id.layoutLockName);
		refreshButton = (Button) findViewById(R.id.buttonRefreshLock);
		stateImage = (ImageView) findViewById(R.id.imageViewState);
		linkOkImage = (ImageView) findViewById(R.id.imageViewLinkLockOK);
		renameOkImage = (ImageView) findViewById(R.id.imageViewRenameLockOK);
		lockNameEdit = (EditText) findViewById(R.id.editTextRenameLock);
		lockNameEdit.addTextChangedListener(nameWatcher);

		nextButton = (Button) findViewById(R.id.buttonNextStep);
		nextButton.setOnClickListener(nextListener);

		refreshButton.setOnClickListener(refreshListener);

		lockNameView = (TextView) findViewById(R.id.textViewLockName);
		detailButton = (ImageButton) findViewById(R.id.imageButtonLockDetail);
		detailButton.setOnClickListener(detailListener);

		lockNameLayout.setOnClickListener(detailListener);

		layoutStep2.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect_lock);

		initViews();
		bindLock();

		refreshState();
	}

	@Override
	public void onStart() {
		super.onStart();

		checkAutoLink();
	}

	public void buildDeviceFilter() {
		showProgress();
		deviceState.open();
		notifyProgress(R.string.instruc_title_linking);
	}

	@Override
	public void onDeviceBroadcast(Context context, Intent intent) {
		int flag = intent.getIntExtra("what", -1);
		int arg1 = intent.getIntExtra("arg1", -1);
		@SuppressWarnings("unused")
		int arg2 = intent.getIntExtra("arg2", -1);
		@SuppressWarnings("unused")
		String str1 = intent.getStringExtra("str1");
		@SuppressWarnings("unused")
		String str2 = intent.getStringExtra("str2");

		switch (flag) {
		case 8:
			hideProgress();
			refreshState();

			if (arg1 != 0) {
				DialogUtils.showToast(3,
						getString(R.string.instruc_title_nofound));
			} else {
				bindLock();
			}

			break;
		}
	}

	final void openNext() {
		Intent intent = null;
		if (modeState.level == 1) {
			if (deviceState.isSynced()) {
				DialogUtils.showToast(2,
						getString(R.string.hint_device_map));
				return;
			}

			if (deviceState.deviceSync.mode != 1) {
				DialogUtils.showToast(2,
						getString(R.string.hint_device_map_mode_err));
				return;
			}

			if (deviceState.serviceSync.mapDeviceCount >= deviceState.serviceSync.maxDeviceCount) {
				bleBinder.showHintDialog(this, R.string.info_link_cap_max_lock,
						R.string.button_i_known, null);
				return;
			}
		}

		if (modeState.level == 1
				|| modeState.level == 6
				|| modeState.level == 3) {

			if (modeState.level == 3) {
				if (deviceState.serviceSync.mapDeviceCount < 1) {
					DialogUtils.showToast(2,
							getString(R.string.title_del_key_zero));
					return;
				}
			}

			intent = new Intent(ConnectLockActivity.this,
					InputLockPwdActivity.class);
		}

		if (modeState.level == 2) {
			intent = new Intent(ConnectLockActivity.this,
					ModifyPwdActivity.class);
		}

		/* 复位 */
		if (modeState.level == 7) {
			intent = new Intent(ConnectLockActivity.this,
					ResetLockActivity.class);
		}

		if (hasName) {
			intent.putExtra("lockname", lockNameEdit.getText().toString());
		}

		startActivity(intent);
	}

	private void startLinkIfNeeded() {
		if (!modeState.isStatusReady()) {
			showProgress();

			new LockCountdownThread(this).start();
		}
	}

	private void updateNextButton() {
		if (canNext) {
			nextButton.setBackgroundResource(R.drawable.button_proc);
		} else {
			nextButton.setBackgroundResource(R.drawable.button_proc_gray);
		}
	}

	final void checkNameLength() {
		int slen = StringUtils.getByteLength(lockNameEdit.getText().toString(),
				"GBK");

		if (slen > 8) {
			DialogUtils.showToast(3,
					getString(R.string.ui_info_input_length_err));
		}

		if (slen > 0 && slen <= 8) {
			renameOkImage.setVisibility(View.VISIBLE);
			canNext = true;
		} else {
			renameOkImage.setVisibility(View.INVISIBLE);
			canNext = false;
		}

		updateNextButton();
	}

	public void bindLock() {
		if (modeState.isStatusReady() && !StringUtils.isEmpty(deviceState.serviceSync.deviceName)
				&& !StringUtils.equalsNullSafe(deviceState.serviceSync.deviceName, "zimalock")) {

			bleService.saveCurrentService(deviceState.serviceSync.deviceName);
		}
	}

	public void refreshState() {
		if (modeState.isStatusReady()) {
			lockNameView.setText(deviceState.serviceSync.deviceName);
			detailButton.setImageResource(R.drawable.info);

			if (modeState.mode == 2) {
				stateImage.setImageResource(R.drawable.img_blueteeth_03);
			} else {
				stateImage.setImageResource(R.drawable.img_otg_03);
			}

			linkOkImage.setVisibility(View.VISIBLE);
			LockableDevice state = deviceState.serviceSync;

			if (((StringUtils.equalsNullSafe(state.deviceName, "zimalock")
					|| StringUtils.isEmpty(state.deviceName)) && modeState.level == 1)
					|| modeState.level == 6) {
				// 重命名门锁。
				layoutStep1.setVisibility(View.GONE);
				layoutStep2.setVisibility(View.VISIBLE);
				hasName = true;
				linked = false;
				canNext = false;
				renameOkImage.setVisibility(View.INVISIBLE);
				if (modeState.level == 6) {
					lockNameEdit.setText(deviceState.serviceSync.deviceName);
					lockNameEdit.setSelection(lockNameEdit.getText().length(),
							lockNameEdit.getText().length());
				}
			} else {
				// 链接状态。
				hasName = false;
				linked = true;
				canNext = true;
			}

		} else {
			// 断开链接。
			if (modeState.mode == 2) {
				stateImage.setImageResource(R.drawable.img_blueteeth_02);
			} else {
				stateImage.setImageResource(R.drawable.img_otg_02);
			}

			linkOkImage.setVisibility(View.INVISIBLE);
			detailButton.setImageResource(R.drawable.info_disabled);
			lockNameView.setText(R.string.instruc_title_unlink);
			canNext = false;
		}

		updateNextButton();
	}

	private void checkAutoLink() {
		if (dataHolder.showLinkLock) {
			if (!modeState.isStatusReady() && modeState.ready) {
				bleBinder.showLinkLockDialog(this, false, new LockRetryClickListener(this));
			}
		} else {
			if (!autoLinkTried) {
				startLinkIfNeeded();

				autoLinkTried = true;
			}
		}
	}

	@Override
	public void onDeviceReset() {
		refreshState();

		super.onDeviceReset();
	}
}
