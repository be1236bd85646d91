/*
 * Forwards a click straight to buildDeviceFilter on the key detail activity it was built with.
 */
package com.quaroren.zima;

import android.view.View;

class KeyDetailActionClickListener implements View.OnClickListener
{
final KeyDetailActivity activity;
    KeyDetailActionClickListener(KeyDetailActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onClick(View v)
    {
        activity.buildDeviceFilter();
    }
}
