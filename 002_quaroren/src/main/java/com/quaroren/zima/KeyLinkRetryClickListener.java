/*
 * Counts clicks made while the key reports isTypeReady with status 4. Once unusedCounter reaches 3
 * (the third such click, if it starts at 0), each later click opens the count dialog of kind 2.
 */
package com.quaroren.zima;

import android.view.View;

class KeyLinkRetryClickListener implements View.OnClickListener
{
final KeyDetailActivity activity;
    KeyLinkRetryClickListener(KeyDetailActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        if(activity.deviceState.progressState.isTypeReady())
        {
            if(activity.deviceState.progressState.status==4)
            {
                activity.unusedCounter++;

                if (activity.unusedCounter>=3)
                {
                    activity.bleBinder.showCapCountDialog(2, activity, new LinkRetryActionClickListener(this));
                }
            }
        }

    }
}
