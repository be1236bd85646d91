/*
 * Forwards a click on either inner view to the listener stored on `KeyButtonWithText`, passing the
 * compound view rather than the clicked child. Does nothing when no listener is set.
 */
package com.quaroren.zima.ctrl;

import android.view.View;

class KeyButtonClickListener implements View.OnClickListener {
    final KeyButtonWithText view;

    KeyButtonClickListener(KeyButtonWithText button) {
        view = button;
    }

    @Override
    public void onClick(View v) {
        if (view.clickListener != null) {
            view.clickListener.onClick(view);
        }
    }
}
