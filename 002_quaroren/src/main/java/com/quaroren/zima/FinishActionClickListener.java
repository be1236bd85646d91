/*
 * Forwards a click on its view to finishFlow on the FinishActivity it was built with, adding no
 * checks.
 */
package com.quaroren.zima;

import android.view.View;

class FinishActionClickListener implements View.OnClickListener
{
     final FinishActivity finishActivity;
    FinishActionClickListener(FinishActivity finishActivity)
    {
        this.finishActivity = finishActivity;
    }
    @Override
    public void onClick(View v) {
        finishActivity.finishFlow();
    }
}
