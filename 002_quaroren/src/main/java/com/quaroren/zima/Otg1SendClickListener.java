/*
 * Handles the send button, doing nothing unless nameValid is true. While unlinked, it reads the
 * typed key name, hides the input, shows progress with the proc_name text and asks deviceState to
 * rename with a null first argument; when linked, it moves straight to the next step.
 */
package com.quaroren.zima;

import android.view.View;

import com.quaroren.zimaupdate.R;

class Otg1SendClickListener implements View.OnClickListener {

    final Otg1Activity activity;

    Otg1SendClickListener(Otg1Activity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        if (activity.nameValid) {
            if (activity.unlinked) {
                String keyName = activity.keyNameEdit.getText().toString();
                activity.hideInput();
                activity.showProgress();
                activity.notifyProgress(R.string.proc_name);
                activity.deviceState.renameDevice((String) null, keyName);
            } else {
                activity.navigateNext();
            }
        }
    }

}
