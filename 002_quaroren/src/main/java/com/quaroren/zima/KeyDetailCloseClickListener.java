/*
 * Closes the key detail screen by calling finish on its activity whenever the bound view is
 * clicked.
 */
package com.quaroren.zima;

import android.view.View;

class KeyDetailCloseClickListener implements View.OnClickListener {
final KeyDetailActivity activity;
    KeyDetailCloseClickListener(KeyDetailActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onClick(View arg0) {
        activity.finish();
    }
}
