package com.quaroren.zima;

import android.view.View;

import com.quaroren.zima.ctrl.KeyButtonWithText;

class BleKeyClickListener implements View.OnClickListener {

    final BleActivity activity;

    BleKeyClickListener(BleActivity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        KeyButtonWithText view = (KeyButtonWithText) v;

        view.setKeyChecked(!view.isPressed());
        // if current view has been checked, clear selection from others
        if (view.isPressed()) {
            activity.clearOtherPressed(view);
            activity.keyFound = true;
        } else {
            activity.keyFound = false;
        }
        // set sound button state
        activity.updateSoundButton();
    }

}
