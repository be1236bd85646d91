/*
 * On click, asks ResetLockActivity to show its password dialog; this listener changes no other
 * state.
 */
package com.quaroren.zima;

import android.view.View;

class ResetLockClickListener2 implements View.OnClickListener {

    final ResetLockActivity activity;

    ResetLockClickListener2(ResetLockActivity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        activity.showPasswordDialog();
    }

}
