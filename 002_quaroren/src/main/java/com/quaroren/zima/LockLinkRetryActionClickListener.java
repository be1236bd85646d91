/*
 * Handler that LockLinkRetryClickListener passes to showCapCountDialog. On click it shows the lock
 * detail activity's progress view and sets its text to the linking title.
 */
package com.quaroren.zima;

import android.view.View;

import com.quaroren.zimaupdate.R;

class LockLinkRetryActionClickListener implements View.OnClickListener
{
final LockLinkRetryClickListener parentListener;
    LockLinkRetryActionClickListener(LockLinkRetryClickListener parent)
    {
        parentListener = parent;
    }
    @Override
    public void onClick(View v)
    {
        parentListener.activity.showProgress();
        parentListener.activity.notifyProgress(R.string.instruc_title_linking);
    }
}
