/*
 * Click handler for the key detail activity whose onClick body is empty, so clicks take no action.
 */
package com.quaroren.zima;

import android.view.View;

class KeyDetailEmptyClickListener implements View.OnClickListener
{
final KeyDetailActivity activity;
    KeyDetailEmptyClickListener(KeyDetailActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) { }
}
