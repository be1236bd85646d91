/*
 * A compound key made of a CheckImageButton and a name label inflated from ble_key_button into
 * this layout. Clicks on either child go to one internal listener that forwards to the listener
 * given to setOnClickListener, passing this whole view as the source; isPressed reports the
 * button's checked state.
 */
package com.quaroren.zima.ctrl;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.quaroren.zima.data.entity.BleDevice;
import com.quaroren.zimaemnew.R;

public class KeyButtonWithText extends LinearLayout {
	CheckImageButton checkButton;
	TextView nameView;
	public BleDevice device = null;
	OnClickListener clickListener2 = null;
	OnClickListener internalClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no listener registered, child clicks are dropped.
			if (clickListener2 != null ) {
				clickListener2.onClick(KeyButtonWithText.this);
			}
		}
	};

	public KeyButtonWithText(Context cx, AttributeSet ats) {
		super(cx, ats);
		LayoutInflater inflater = (LayoutInflater) cx.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE
		);
		inflater.inflate(R.layout.ble_key_button, this);
		TypedArray ta = cx.obtainStyledAttributes(ats, R.styleable.UserCtrlAttr);
		initViews(ta);
		ta.recycle();
	}

	private void initViews(TypedArray ta) {
		nameView = (TextView) findViewById(R.id.textViewKeyName);
		checkButton = (CheckImageButton) findViewById(R.id.imageButtonKey);
		nameView.setTextColor(getResources().getColor(R.color.dark_grey));
		// The initial label text comes from styleable index 3.
		String keyName = ta.getString(3);
		nameView.setText(keyName);
		checkButton.setOnClickListener(internalClickListener);
		nameView.setOnClickListener(internalClickListener);
	}

	public void setResources(int checkedRes, int allReds) {
		checkButton.setResources(checkedRes, allReds);
	}

	public void setChecked(boolean checked) {
		checkButton.setChecked2(checked);
	}

	public int getHeightOff() {
		// Half the button's height; 0 before layout, while getHeight is still 0.
		return checkButton.getHeight() / 2;
	}

	@Override
	public boolean isPressed() {
		return checkButton.checked2;
	}

	public void setKeyName(String setName) {
		nameView.setText(setName);
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// Stored rather than attached to the layout itself, so only clicks on the two children
		// reach it.
		clickListener2 = listener;
	}
}
