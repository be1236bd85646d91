/*
 * Handles a tap that connects to the chosen key. Nothing happens until activity.keyFound is set.
 * Any active search is stopped first, then the retry count and init-wait state are reset before
 * connectSelected(false).
 */
package com.quaroren.zima;

import android.view.View;

class BleFragment implements View.OnClickListener
{
final BleActivity activity;
    BleFragment(BleActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onClick(View v)
    {
        if(activity.keyFound)
        {
            if(activity.searching)
            {
                activity.searching = false;
                activity.toggleSearch();
            }

            activity.retryCount = 0;
            activity.waitingInit = false;
            activity.connectSelected(false);
        }
    }
}
