/*
 * Passed as the first handler of the unfinished-update dialog in LockUpdateClickListener. On click
 * it calls startLockUpdate on the lock detail activity.
 */
package com.quaroren.zima;

import android.view.View;

class LockUpdateCancelClickListener implements View.OnClickListener
{
final LockUpdateClickListener parentListener;
    LockUpdateCancelClickListener(LockUpdateClickListener parent)
    {
        parentListener = parent;
    }
    @Override
    public void onClick(View v)
    {
        parentListener.activity.startLockUpdate();
    }
}
