/*
 * Counts clicks made while the lock reports isStatusReady with status 4. Once unusedCounter
 * reaches 3 (the third such click, if it starts at 0), each later click opens the count dialog of
 * kind 1.
 */
package com.quaroren.zima;

import android.view.View;

class LockLinkRetryClickListener implements View.OnClickListener
{
final LockDetailActivity activity;
    LockLinkRetryClickListener(LockDetailActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onClick(View v)
    {
        if(activity.deviceState.progressState.isStatusReady())
        {
            if(activity.deviceState.progressState.status==4)
            {
                activity.unusedCounter++;
                if (activity.unusedCounter>=3)
                {
                    activity.bleBinder.showCapCountDialog(1, activity, new LockLinkRetryActionClickListener(this));
                }
            }
        }
    }
}
