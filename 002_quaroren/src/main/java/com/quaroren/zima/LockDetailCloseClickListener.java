/*
 * Closes the lock detail screen by calling finish on its activity whenever the bound view is
 * clicked.
 */
package com.quaroren.zima;

import android.view.View;

class LockDetailCloseClickListener implements View.OnClickListener {
final LockDetailActivity activity;
    LockDetailCloseClickListener(LockDetailActivity activity)
    {
            this.activity = activity;
    }
    @Override
    public void onClick(View v) {
            activity.finish();
        }
}
