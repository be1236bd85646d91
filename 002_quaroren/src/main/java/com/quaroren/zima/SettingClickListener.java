/*
 * On click, sends a fixed app message code to SettingActivity with the arguments 1 and 0 and no
 * payload object.
 */
package com.quaroren.zima;

import android.view.View;

class SettingClickListener implements View.OnClickListener {

    final SettingActivity activity;

    SettingClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        activity.sendAppMessage(-1879048191, 1, 0, null);
    }

}
