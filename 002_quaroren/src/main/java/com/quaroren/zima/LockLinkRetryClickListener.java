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
        if(activity.deviceController.linkState.isLinkActive())
        {
            if(activity.deviceController.lockInfo.state==4)
            {
                activity.linkRetryCount++;
                if (activity.linkRetryCount>=3)
                {
                    activity.instructionHelper.show(1, activity, new LockLinkRetryActionClickListener(this));
                }
            }
        }
    }
}
