/*
 * Sends the same message, -1879048188 with arguments 1 and 1, that LockUpdateClickListener sends
 * when no unfinished update is found.
 */
package com.quaroren.zima;

import android.view.View;

class LockUpdateRetryClickListener implements View.OnClickListener
{
final LockUpdateClickListener parentListener;
    LockUpdateRetryClickListener(LockUpdateClickListener parent)
    {
        parentListener = parent;
    }
    @Override
    public void onClick(View v)
    {
        parentListener.activity.sendAppMessage(-1879048188, 1, 1, null);
    }
}
