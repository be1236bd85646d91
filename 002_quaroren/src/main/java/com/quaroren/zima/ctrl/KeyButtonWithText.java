/*
 * Compound view that inflates a key-name label and a `CheckImageButton`, taking the label text
 * from attribute index 0. Clicks on either child go through `KeyButtonClickListener` to the
 * listener given to the overridden `setOnClickListener`. `isPressed` reports the button's checked
 * state.
 */
package com.quaroren.zima.ctrl;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.zimaupdate.R;
import com.quaroren.zima.device.info.BleScanResult;

public class KeyButtonWithText extends LinearLayout {
    TextView keyNameView;
    CheckImageButton keyButton;

    /**
     * Scan result attached by callers to this button.
     */
    public BleScanResult keyListener = null;
    View.OnClickListener clickListener = null;

    public KeyButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ble_key_button, this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UserCtrlAttr);
        applyAttributes(a);
        a.recycle();
    }

    private void applyAttributes(TypedArray typedArray) {
        keyNameView = (TextView) this.findViewById(R.id.textViewKeyName);
        keyButton = (CheckImageButton) this.findViewById(R.id.imageButtonKey);
        String keyName = typedArray.getString(0);
        keyNameView.setText(keyName);
        // `clickListener2` is declared further down, but field initialisers run right after the
        // super constructor, so it is non-null here.
        keyButton.setOnClickListener(clickListener2);
        keyNameView.setOnClickListener(clickListener2);
    }

    public void setKeySrc(int res) {
        keyButton.setSrc(res);
    }

    public void setKeyChecked(boolean checked) {
        keyButton.setChecked(checked);
    }

    /**
     * Half the inner button's height, zero before layout.
     */
    public int getHeightOff() {
        return keyButton.getHeight() / 2;
    }

    /**
     * Reports the checked state rather than the touch-pressed state.
     */
    @Override
    public boolean isPressed() {
        return keyButton.checked;
    }

    public void setKeyName(String keyName) {
        keyNameView.setText(keyName);
    }

    /**
     * Stores the listener instead of registering it on the layout, so only the two children
     * receive clicks.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    View.OnClickListener clickListener2 = new KeyButtonClickListener(this);
}
