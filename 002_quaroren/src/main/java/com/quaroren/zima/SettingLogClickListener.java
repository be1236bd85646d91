/*
 * On click, opens LogActivity from the settings screen with a plain intent that carries no extras.
 */
package com.quaroren.zima;

import android.content.Intent;
import android.view.View;

class SettingLogClickListener implements View.OnClickListener {

    final SettingActivity activity;

    SettingLogClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        Intent intent = new Intent(activity, LogActivity.class);
        activity.startActivity(intent);
    }

}
