/*
 * Forwards a click to startLockUpdate on the lock detail activity, with no readiness checks of its
 * own.
 */
package com.quaroren.zima;

import android.view.View;

class LockDetailRefreshClickListener implements View.OnClickListener
{
final LockDetailActivity activity;
    LockDetailRefreshClickListener(LockDetailActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onClick(View v)
    {
        activity.startLockUpdate();
    }

}
