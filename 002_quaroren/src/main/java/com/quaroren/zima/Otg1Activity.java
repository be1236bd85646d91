/*
 * First step of the key setup flow. It shows whether a key is attached over OTG or Bluetooth,
 * along with its name and battery. For a key that still has the default name "zimakey" or no name,
 * it also shows a rename step. refreshView reads modeState and deviceState.deviceSync and sets the
 * linked, unlinked and nameValid flags that the next button and navigateNext depend on. It reruns
 * on create, on device reset and on each what 4 broadcast. A successful rename (what 32768 with
 * arg1 0) saves the typed name, then moves on through navigateNext, which picks the next screen
 * from modeState.level.
 */
package com.quaroren.zima;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.zima.ctrl.TopStepView;
import com.quaroren.zima.device.command.BeepableDevice;
import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zimaupdate.R;

public class Otg1Activity extends ZimaBaseActivity2 {

	/**
	 * Set only by refreshView, and only while the type is ready. unlinked means the rename step is
	 * showing; linked means the key already has a usable name.
	 */
	boolean linked = false;
	boolean unlinked = false;
	/**
	 * True for a linked key. In the rename step it becomes true only after checkKeyNameLength
	 * accepts the typed text; it sets the next button's look.
	 */
	boolean nameValid = false;

	TopStepView stepView;
	LinearLayout layoutStep0, layoutStep1, layoutStep2;
	ImageView otgImage, linkPhoneOkImage, renameKeyOkImage;
	TextView instrucLinkPhoneText, keyNameText, batteryText, linkphoneAttention1, linkphoneAttention2;
	ImageButton keyDetailButton;
	Button linkPhoneErrorButton, nextButton;
	EditText keyNameEdit;

	View.OnClickListener keyDetailClickListener = new Otg1KeyClickListener(this);
	View.OnClickListener linkPhoneErrorClickListener = new Otg1ClickListener(this);
	View.OnClickListener nextClickListener = new Otg1SendClickListener(this);
	TextWatcher nameTextWatcher = new Otg1NameTextWatcher(this);

	/**
	 * Shows the link-key dialog when forced, or when dataHolder.showLinkKey is set; onCreate calls
	 * it unforced in mode 1.
	 */
	final void showLinkHint(boolean force) {
		if (force || dataHolder.showLinkKey) {
			bleBinder.showLinkKeyDialog(this, force);
		}
	}

	private void applyKeyName(String newName) {
		bleService.saveCurrentDevice(newName);
	}

	private void bindViews() {
		stepView = (TopStepView) findViewById(R.id.stepView);
		layoutStep0 = (LinearLayout) findViewById(R.id.layoutStep0);
		layoutStep1 = (LinearLayout) findViewById(R.id.layoutStep1);
		layoutStep2 = (LinearLayout) findViewById(R.id.layoutStep2);

		linkPhoneErrorButton = (Button) findViewById(R.id.buttonLinkPhoneError);

		otgImage = (ImageView) findViewById(R.id.imageViewOtg01);
		linkPhoneOkImage = (ImageView) findViewById(R.id.imageViewLinkPhoneOK);
		renameKeyOkImage = (ImageView) findViewById(R.id.imageViewRenameKeyOK);

		instrucLinkPhoneText = (TextView) findViewById(R.id.textViewInstrucLinkPhone);
		keyNameText = (TextView) findViewById(R.id.textViewKeyName);
		batteryText = (TextView) findViewById(R.id.textViewBattery);
		keyDetailButton = (ImageButton) findViewById(R.id.imageButtonKeyDetail);

		keyNameEdit = (EditText) findViewById(R.id.editTextRenameKey);
		keyNameEdit.addTextChangedListener(nameTextWatcher);

		nextButton = (Button) findViewById(R.id.buttonNextStep);
		nextButton.setOnClickListener(nextClickListener);
		linkPhoneErrorButton.setOnClickListener(linkPhoneErrorClickListener);
		keyDetailButton.setOnClickListener(keyDetailClickListener);
		layoutStep0.setOnClickListener(keyDetailClickListener);

		linkphoneAttention1 = (TextView) findViewById(R.id.textViewLinkphoneAttention1);
		linkphoneAttention2 = (TextView) findViewById(R.id.textViewLinkphoneAttention2);

		layoutStep2.setVisibility(View.GONE);
		linkphoneAttention1.setVisibility(View.GONE);
		linkphoneAttention2.setVisibility(View.GONE);
	}

	/**
	 * When the key did not need renaming, its current name is saved as the current device before
	 * leaving. Level 1 stops here with a hint once mapDeviceCount has reached maxDeviceCount, for
	 * example 3 of 3 mapped. Level 5 goes to FinishActivity with the rename message, level 4 goes
	 * to DeleteLockActivity, and every other level goes to ConnectLockActivity.
	 */
	final void navigateNext() {
		if (!unlinked) {
			if (deviceState.currentDevice != null) {
			}
			applyKeyName(deviceState.deviceSync.deviceName);
		}
		Intent i;
		if (modeState.level == 1
				&& deviceState.deviceSync.mapDeviceCount >= deviceState.deviceSync.maxDeviceCount) {
			// all device already mapped
			bleBinder.showHintDialog(this, R.string.info_link_cap_max_key,
					R.string.button_i_known, null);
			return;
		} else if (modeState.level == 5) {
			i = new Intent(this, FinishActivity.class);
			i.putExtra("info1", getString(R.string.info_keyname_finish));
			i.putExtra("info2", "");
		} else if (modeState.level == 4) {
			i = new Intent(this, DeleteLockActivity.class);
		} else {
			i = new Intent(this, ConnectLockActivity.class);
		}
		startActivity(i);
	}

	final void hideInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(keyNameEdit.getWindowToken(), 0);
	}

	private void initStepView() {
		stepView.setStepNum(getMenuMode());
		stepView.setStep(1);
	}

	private void updateNextButton() {
		if (nameValid) {
			nextButton.setBackgroundResource(R.drawable.button_proc);
		} else {
			nextButton.setBackgroundResource(R.drawable.button_proc_gray);
		}
	}

	private void onStateRefreshed() {

	}

	/**
	 * Length is counted in GBK bytes, so an ASCII letter counts 1 and a Chinese character counts
	 * 2. "abcdefgh" (8) is accepted, while five Chinese characters (10) show the length toast. An
	 * empty field (0) is rejected without a toast.
	 */
	final void checkKeyNameLength() {
		String name = keyNameEdit.getText().toString();
		int len = StringUtils.getByteLength(name, "GBK");
		if (len > 8) {
			DialogUtils.showToast(3,
					getString(R.string.ui_info_input_length_err));
		}
		if (len > 0 && len <= 8) {
			renameKeyOkImage.setVisibility(View.VISIBLE);
			nameValid = true;
		} else {
			renameKeyOkImage.setVisibility(View.INVISIBLE);
			nameValid = false;
		}
		updateNextButton();
	}

	/**
	 * Saves the attached key as the current device only when the type is ready, no current device
	 * is set yet, and the key's name is not the default "zimakey".
	 */
	public void buildDeviceFilter() {
		if (modeState.isTypeReady() && deviceState.currentDevice == null
				&& !StringUtils.equalsNullSafe(deviceState.deviceSync.deviceName,
						"zimakey")) {
			bleService.saveCurrentDevice(deviceState.deviceSync.deviceName);
		}
	}

	@Override
	public void onDeviceBroadcast(Context context, Intent intent) {
		int what = intent.getIntExtra("what", -1);
		int arg1 = intent.getIntExtra("arg1", -1);
		intent.getIntExtra("arg2", -1);
		intent.getStringExtra("str1");
		intent.getStringExtra("str2");
		switch (what) {
		case 4: {
			// Only a successful what 4 updates the current device, but the view is refreshed
			// either way.
			if (arg1 == 0) {
				buildDeviceFilter();
			}
			refreshView();
			break;
		}
		case 32768: {
			hideProgress();
			if (arg1 == 0) {
				DialogUtils.showToast(
						0,
						getString(R.string.ui_info_change_hardware_name_ok));
				// The typed name is saved first. When unlinked is set, navigateNext skips its own
				// save, so this name is the one kept.
				applyKeyName(keyNameEdit.getText().toString());
				navigateNext();
			} else {
				DialogUtils.showToast(3,
						getString(R.string.ui_info_change_hardware_name_err));
			}
			break;
		}
		}
	}

	public void refreshView() {
		if (modeState.isTypeReady()) {
			keyNameText.setText(deviceState.deviceSync.deviceName);
			int battery = deviceState.deviceSync.getBattery();
			// A battery value of 0 is shown as "?%".
			if (battery == 0) {
				batteryText.setText("?%");
			} else {
				batteryText.setText(battery + "%");
			}
			keyDetailButton.setImageResource(R.drawable.info);
			// A ready key whose deviceSync.mode is not 1 triggers a hint toast on every refresh.
			if (deviceState.deviceSync.mode != 1) {
				DialogUtils.showToast(2,
						getString(R.string.hint_device_key_mode_normal));
			}
		} else {
			keyNameText.setText(R.string.instruc_title_unlink);
			batteryText.setText("?%");
			keyDetailButton.setImageResource(R.drawable.info_disabled);
		}

		if (modeState.isTypeReady()) {
			if (modeState.mode == 2) {
				otgImage.setImageResource(R.drawable.img_blueteeth_01);
				instrucLinkPhoneText.setText(R.string.title_ble_connect);
			} else {
				otgImage.setImageResource(R.drawable.img_otg_01);
			}
			linkPhoneOkImage.setVisibility(View.VISIBLE);

			BeepableDevice device = deviceState.deviceSync;
			// A default, empty or level 5 name switches to the rename step, with nameValid false
			// until the user types an accepted name.
			if (StringUtils.equalsNullSafe(device.deviceName, "zimakey") || StringUtils.isEmpty(device.deviceName)
					|| modeState.level == 5) {
			/* unlinked zimakey, need to init name */
				layoutStep1.setVisibility(View.GONE);
				layoutStep2.setVisibility(View.VISIBLE);
				unlinked = true;
				linked = false;
				nameValid = false;
				renameKeyOkImage.setVisibility(View.INVISIBLE);
				// Level 5 prefills the field with the current name and puts the cursor after its
				// last character.
				if (modeState.level == 5) {
					keyNameEdit.setText(deviceState.deviceSync.deviceName);
					keyNameEdit.setSelection(keyNameEdit.getText().length(),
							keyNameEdit.getText().length());
					StringUtils.isEmpty(deviceState.deviceSync.deviceName);
				}
			} else {
			/* linked zimakey */
				unlinked = false;
				linked = true;
				nameValid = true;
			}
		} else {
			if (modeState.mode == 2) {
				otgImage.setImageResource(R.drawable.img_blueteeth_01disabled);
				instrucLinkPhoneText.setText(R.string.title_ble_connect);
			} else {
				otgImage.setImageResource(R.drawable.img_otg_01_disabled);
			}
			linkPhoneOkImage.setVisibility(View.INVISIBLE);
			layoutStep1.setVisibility(View.VISIBLE);
			layoutStep2.setVisibility(View.GONE);
			nameValid = false;
		}

		// In mode 2 the OTG step is hidden whatever the branches above did, even if they made it
		// visible.
		if (modeState.mode == 2) {
			layoutStep1.setVisibility(View.GONE);
		}
		updateNextButton();

		initStepView();
		onStateRefreshed();
	}

	@Override
	public void onDeviceReset() {
		refreshView();
		super.onDeviceReset();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_otg1);

		bindViews();

		// buildDeviceFilter runs before the first refreshView, so a ready key is recorded as the
		// current device before the screen shows its state.
		buildDeviceFilter();
		refreshView();

		if (modeState.mode == 1) {
			showLinkHint(false);
		}
	}
}
