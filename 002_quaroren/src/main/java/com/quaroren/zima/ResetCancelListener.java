/*
 * Closes the given dialog with cancel on click, which also fires any cancel listener set on that
 * dialog; the activity reference is not used here.
 */
package com.quaroren.zima;

import android.app.Dialog;
import android.view.View;

class ResetCancelListener implements View.OnClickListener {

    final ResetLockActivity activity;
    private final Dialog dialog;

    ResetCancelListener(ResetLockActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        dialog.cancel();
    }

}
