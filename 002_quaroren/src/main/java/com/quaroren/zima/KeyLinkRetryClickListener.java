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
        if(activity.deviceController.linkState.isKeyLinked())
        {
            if(activity.deviceController.keyInfo.state==4)
            {
                activity.linkRetryCount++;

                if (activity.linkRetryCount>=3)
                {
                    activity.instructionHelper.show(2, activity, new LinkRetryActionClickListener(this));
                }
            }
        }

    }
}
