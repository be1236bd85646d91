/*
 * Click handler for the lock detail activity whose onClick body is empty, so clicks take no
 * action.
 */
package com.quaroren.zima;

import android.view.View;

class LockDetailEmptyClickListener implements View.OnClickListener
{
final LockDetailActivity activity;
    LockDetailEmptyClickListener(LockDetailActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) { }
}
