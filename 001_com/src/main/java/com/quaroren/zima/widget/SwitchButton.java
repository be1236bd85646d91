/*
 * On/off switch of an inspection item's state (list_item_preventive, id status). PreventiveHolder sets
 * it with setChecked(boolean) and listens through CompoundButton.OnCheckedChangeListener, so it is a
 * CompoundButton: the AppCompat switch.
 */
package com.quaroren.zima.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

public class SwitchButton extends SwitchCompat {
    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
