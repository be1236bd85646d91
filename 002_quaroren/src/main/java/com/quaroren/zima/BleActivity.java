package com.quaroren.zima;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaroren.zima.app.LogHolder;
import com.quaroren.zima.ctrl.BleRelativeLayout;
import com.quaroren.zima.ctrl.CheckImageButton;
import com.quaroren.zima.ctrl.KeyButtonWithText;
import com.quaroren.zima.ctrl.TopStepView;
import com.quaroren.zima.device.info.BleScanResult;
import com.quaroren.zima.util.CommUtils;
import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zimaupdate.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class BleActivity extends ZimaBaseActivity2 {

	LinearLayout layoutMain;
	TopStepView stepView;
	Button nextStepButton;
	BleRelativeLayout bleLayout;
	CheckImageButton freshButton;
	KeyButtonWithText key1Button;
	KeyButtonWithText key2Button;
	KeyButtonWithText key3Button;
	KeyButtonWithText key4Button;
	KeyButtonWithText key5Button;
	KeyButtonWithText key6Button;
	KeyButtonWithText key7Button;
	KeyButtonWithText key8Button;
	TextView infoView;
	Button linkPhoneErrorButton;

	LogHolder bleManager;
	ArrayList<KeyButtonWithText> keyButtons = new ArrayList<KeyButtonWithText>();

	boolean keyFound = false;
	boolean searching = false;
	boolean scanPending = false;
	boolean linkPending = false;
	byte soundMode = 1;
	int retryCount = 0;

	// Listeners
	View.OnClickListener linkPhoneErrorListener = new BleClickListener(this);
	View.OnClickListener nextStepListener = new BleFragment(this);
	View.OnClickListener keyClickListener = new BleKeyClickListener(this);
	View.OnClickListener freshListener = new BaseFragment(this);

	// Handlers
	Handler handler = new BleHandler(this);

	boolean waitingInit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble);

		bleManager = LogHolder.getInstance();

		/* Build views */
		buildDeviceFilter();
		refreshView();
		restoreKeys();

		this.timeoutEnabled = true;
	}

	@Override
	public void onStart() {
		super.onStart();

		bleLayout.searching = false;
		bleLayout.startAnimation();

		layoutKeys();
	}

	@Override
	public void onStop() {
		bleLayout.searching = true;

		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		layoutKeys();
	}

	public void buildDeviceFilter() {
		layoutMain = (LinearLayout) findViewById(R.id.layoutBleMain);
		stepView = (TopStepView) findViewById(R.id.stepView);
		nextStepButton = (Button) findViewById(R.id.buttonNextStep);
		bleLayout = (BleRelativeLayout) findViewById(R.id.bleRelativeLayout);
		freshButton = (CheckImageButton) findViewById(R.id.imageButtonFresh);
		
		infoView = (TextView) findViewById(R.id.textViewInfo);
		key1Button = (KeyButtonWithText) findViewById(R.id.buttonKey1);
		key2Button = (KeyButtonWithText) findViewById(R.id.buttonKey2);
		key3Button = (KeyButtonWithText) findViewById(R.id.buttonKey3);
		key4Button = (KeyButtonWithText) findViewById(R.id.buttonKey4);
		key5Button = (KeyButtonWithText) findViewById(R.id.buttonKey5);
		key6Button = (KeyButtonWithText) findViewById(R.id.buttonKey6);
		key7Button = (KeyButtonWithText) findViewById(R.id.buttonKey7);
		key8Button = (KeyButtonWithText) findViewById(R.id.buttonKey8);

		key1Button.setOnClickListener(keyClickListener);
		key2Button.setOnClickListener(keyClickListener);
		key3Button.setOnClickListener(keyClickListener);
		key4Button.setOnClickListener(keyClickListener);
		key5Button.setOnClickListener(keyClickListener);
		key6Button.setOnClickListener(keyClickListener);
		key7Button.setOnClickListener(keyClickListener);
		key8Button.setOnClickListener(keyClickListener);

		keyButtons.add(key1Button);
		keyButtons.add(key2Button);
		keyButtons.add(key3Button);
		keyButtons.add(key4Button);
		keyButtons.add(key5Button);
		keyButtons.add(key6Button);
		keyButtons.add(key7Button);
		keyButtons.add(key8Button);

		for (KeyButtonWithText button : keyButtons) {
			button.setVisibility(View.INVISIBLE);
		}

		bleLayout.freshButton = freshButton;

		freshButton.setOnClickListener(freshListener);
		nextStepButton.setOnClickListener(nextStepListener);
		linkPhoneErrorButton = (Button) findViewById(R.id.buttonLinkPhoneError);
		linkPhoneErrorButton.setVisibility(View.INVISIBLE);
		linkPhoneErrorButton.setOnClickListener(linkPhoneErrorListener);

	}

	public void refreshView() {

		if (modeState.mode == 8) {
			stepView.setVisibility(View.GONE);
			nextStepButton.setText(R.string.footbutton_sound);
		} else {
			nextStepButton.setText(R.string.footbutton_nextstep);
		}

		updateSoundButton();
		updateStepView();
	}

	private void updateStepView() {
		stepView.setStepNum(getMenuMode());
		stepView.setStep(1);
	}

	final void restartSearch() {
		showProgress();
		notifyProgress(R.string.info_search_connecting);

		/* Reset states */
		waitingInit = false;
		app.waitingInit = waitingInit;
		retryCount = 0;

		deviceState.connectDevice();
	}

	final void toggleSearch() {
		freshButton.setChecked(searching);
		bleLayout.setSearch(searching);

		if (searching) {
			resetKeys();
			bleManager.startScan();
		} else {
			bleManager.stopScan();
		}

		updateInfoText();
	}

	private void showLastKey() {
		int count = bleManager.scanResults.size();
		if (count == 0 || count > keyButtons.size()) {
			return;
		}

		BleScanResult lastResult = (BleScanResult) bleManager.scanResults.get(count - 1);

		showKeyEntry(lastResult, count - 1);
	}

	public void layoutKeys() {

		int layoutWidth = bleLayout.getWidth();
		int layoutHeight = bleLayout.getHeight();

		int smallWidth = freshButton.getWidth();
		int radius = (Math.min(layoutWidth, layoutHeight) - smallWidth) / 4;

		int vertical = radius + smallWidth / 2;
		int horizontal = (int) (0.707 * vertical);

		int centerX = layoutWidth / 2;
		int centerY = layoutHeight / 2;

		layoutKeyButton(key1Button, centerX, centerY - vertical);
		layoutKeyButton(key2Button, centerX - horizontal, centerY - horizontal);
		layoutKeyButton(key3Button, centerX + horizontal, centerY - horizontal);
		layoutKeyButton(key4Button, centerX - vertical, centerY);
		layoutKeyButton(key5Button, centerX + vertical, centerY);
		layoutKeyButton(key6Button, centerX - horizontal, centerY + horizontal);
		layoutKeyButton(key7Button, centerX + horizontal, centerY + horizontal);
		layoutKeyButton(key8Button, centerX, centerY + vertical);
	}

	public void layoutKeyButton(KeyButtonWithText button, int left, int top) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button
				.getLayoutParams();

		top -= button.getHeightOff();
		params.setMargins(left - button.getWidth() / 2, top, 0, 0);
		button.setLayoutParams(params);
	}

	public void clearOtherPressed(KeyButtonWithText with) {
		for (KeyButtonWithText button : keyButtons) {
			if (button.isPressed() && button != with) {
				button.setKeyChecked(false);
			}
		}
	}

	public void connectSelected(boolean waitForPush) {
		KeyButtonWithText button = getPressedKey();
		if (button == null || button.keyListener == null) {
			return;
		}

		showProgress();
		notifyProgress(R.string.info_search_connecting);

		if (bleManager.isSameDevice(button.keyListener)) {
			if (modeState.mode == 8) {
				startSoundPlay();
			} else if (waitForPush) {
				waitForPush();
			} else {
				startLink();
			}
		} else {
			/* reset and try reconnection */
			bleManager.disconnect();

			deviceState.deviceSync.initialized = waitForPush;

			if (!bleManager.connect(button.keyListener)) {
				DialogUtils.showToast(3,
						getString(R.string.info_search_connect_err));
			}
		}
	}

	private void waitForPush() {
		if (dataHolder.showBlePush) {
			releasePending = true;

			bleBinder.showBlePushDialog(this, new BleClickListener2(this));
		} else {
			DialogUtils.showToast(0,
					getString(R.string.hint_ble_oper_push));

			handler.postDelayed(new BleRunnable(this), 2000L);
		}
	}

	public void startInit() {
		showProgress();
		notifyProgress(R.string.info_search_init);

		deviceState.initialize();
	}

	public void startWaitInit() {
		waitingInit = true;
		app.waitingInit = waitingInit;
		
		bleManager.disconnect();
		handler.postDelayed(new BleStopRunnable(this),
				10 * 1000 + (retryCount - 1)
						* 1000);
	}

	public void startLink() {
		showProgress();
		notifyProgress(R.string.info_search_init);

		deviceState.readStatus();
	}

	private void startSoundPlay() {
		showProgress();
		notifyProgress(R.string.info_search_play);

		deviceState.setLockMode((byte) (soundMode % 2));
	}

	private void showKeyEntry(BleScanResult result, int index) {
		KeyButtonWithText button = (KeyButtonWithText) keyButtons.get(index);

		button.keyListener = result;
		button.setVisibility(View.VISIBLE);

		String displayName = result.getName();
		if (displayName != null) {
			if (result.isHzmDevice()) {
				button.setKeySrc(R.drawable.lock_icon_lock);
			} else {
				button.setKeySrc(R.drawable.key_icon_key);
			}

			displayName = displayName.replace("HZMl", "").replace("HZMk", "")
					.replace("HZM", "");

			/* After a four-character prefix the name is hex-encoded GBK */
			if (displayName.length() > 4) {
				@SuppressWarnings("unused")
				String prefixStr = displayName.substring(0, 4);
				String nameStr = displayName.substring(4);

				byte[] nameBytes = StringUtils.hexToBytes(nameStr);

				try {
					nameStr = new String(nameBytes, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				displayName = nameStr;
			}

			button.setKeyName(displayName);
		}
	}

	public void updateSoundButton() {
		if (!keyFound) {
			nextStepButton.setBackgroundResource(R.drawable.button_proc_gray);
			if (modeState.mode == 8) {
				nextStepButton.setText(R.string.footbutton_sound);
			}
		} else {
			nextStepButton.setBackgroundResource(R.drawable.button_proc);
			if (modeState.mode == 8) {
				if (soundMode % 2 == 0) {
					nextStepButton.setText(R.string.footbutton_sound_stop);
				} else {
					nextStepButton.setText(R.string.footbutton_sound);
				}
			}
		}
	}

	public void resetKeys() {
		for (KeyButtonWithText button : keyButtons) {
			button.keyListener = null;
			button.setVisibility(View.INVISIBLE);
			button.setKeyChecked(false);
		}

		keyFound = false;
		updateSoundButton();
	}

	private void updateInfoText() {
		if (searching) {
			infoView.setText(R.string.info_searching_key);
			linkPhoneErrorButton.setVisibility(View.INVISIBLE);
		} else if (bleManager.scanResults.size() == 0) {
			infoView.setText(R.string.info_search_nofound);
			if (modeState.mode != 8) {
				showLinkDialog(false);

				linkPhoneErrorButton.setVisibility(View.VISIBLE);
			} else {
				linkPhoneErrorButton.setVisibility(View.VISIBLE);
			}
		} else {
			infoView.setText(R.string.info_search_oper);
			linkPhoneErrorButton.setVisibility(View.INVISIBLE);
		}
	}

	final void showLinkDialog(boolean hasBack) {
		if (hasBack || dataHolder.showBleLink) {
			bleBinder.showLinkKeyBleDialog(this, hasBack);
		}
	}

	public KeyButtonWithText getPressedKey() {
		for (KeyButtonWithText button : keyButtons) {
			if (button.isPressed()) {
				return button;
			}
		}

		return null;
	}

	public void openKeyDetail() {
		startActivity(new Intent(this, KeyDetailActivity.class));
	}

	boolean releasePending = false;

	private void restoreKeys() {

		if (bleManager.connectedDevice != null) {
			int count = Math.min(bleManager.scanResults.size(), keyButtons.size());
			for (int i = 0; i < count; i++) {
				BleScanResult result = (BleScanResult) bleManager.scanResults.get(i);

				showKeyEntry(result, i);

				if (bleManager.isSameDevice(result)) {
					((KeyButtonWithText) keyButtons.get(i)).setKeyChecked(true);
					keyFound = true;
					updateSoundButton();
				}
			}
		}
	}

	private void showReleaseHint() {
		if (releasePending) {
			releasePending = false;

			bleBinder.showHintDialog(this, R.string.hint_ble_oper_release,
					R.string.button_i_known, new BleInfoClickListener(this));
		} else {
			DialogUtils.showToast(0,
					getString(R.string.hint_ble_oper_release));

			openKeyDetail();
		}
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
		case 4:
			hideProgress();

			if (arg1 == 0) {
				if (modeState.mode == 8) {
					startSoundPlay();
				} else {
					if (deviceState.deviceSync.initialized || deviceState.deviceSync.synced) {
						showReleaseHint();
					} else {
						startLink();
					}
				}
			} else {
				DialogUtils.showToast(3,
						getString(R.string.hint_ble_testkey_err));
			}

			break;
		case 8388608:
			if (!waitingInit) {
				hideProgress();
			}

			break;
		case 4194304:
			hideProgress();

			CommUtils.getInstance().setOther(1);
			// the BLE serial link becomes the devices' reader
			appSettings.reader = bleManager.buffer;
			appSettings.bindReader();

			dataHolder.bleAddress = bleManager.connectedDevice.device.getAddress();
			modeState.setReady(true);
			dataHolder.savePrefs();

			StringUtils.sleepQuietly(500L);

			if (modeState.mode == 8) {
				startSoundPlay();
			} else {
				startLink();
			}

			break;

		case 33554432:
			hideProgress();

			if (arg1 == 0) {
				soundMode++;
				updateSoundButton();
			} else {
				DialogUtils.showToast(3,
						getString(R.string.hint_ble_sound_err));
			}
			break;

		case 1048576:
			showLastKey();
			break;

		case 16777216:
			if (arg1 == 0) {
				startWaitInit();
			} else {
				hideProgress();

				DialogUtils.showToast(3,
						getString(R.string.hint_ble_initkey_err));
			}

			break;

		case 268435456:
			if (arg1 != 0 && arg1 != 0x10) {
				retryCount++;
				if (retryCount <= 3) {
					startInit();
				} else {
					hideProgress();

					DialogUtils.showToast(3,
							getString(R.string.hint_ble_initry_err));

					retryCount = 0;
					waitingInit = false;
					app.waitingInit = waitingInit;
				}
			} else if (arg1 == 0) {
				waitingInit = false;
				app.waitingInit = waitingInit;

				connectSelected(true);
			} else {
				/* arg1 == 0x10 */

				waitingInit = false;
				app.waitingInit = waitingInit;

				deviceState.deviceSync.initialized = true;
				CommUtils.getInstance().setOther(0);

				connectSelected(true);
			}
			break;
		}
	}

	@Override
	public void onDeviceReset() {
		refreshView();
		restoreKeys();

		super.onDeviceReset();
	}
}
