/*
 * Submits the password on click only when activity.buildDeviceFilter() returns true; on false
 * nothing happens here.
 */
package com.quaroren.zima;

import android.view.View;

class ModifyPwdClickListener implements View.OnClickListener {

    final ModifyPwdActivity activity;

    ModifyPwdClickListener(ModifyPwdActivity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        if (activity.buildDeviceFilter()) {
            activity.submitPwd();
        }

    }

}
