/*
 * Sends the same message, -1879048188 with arguments 1 and 0, that KeyUpdateClickListener sends
 * when no unfinished update is found.
 */
package com.quaroren.zima;

import android.view.View;

class KeyUpdateRetryClickListener implements View.OnClickListener
{
final KeyUpdateClickListener parentListener;
    KeyUpdateRetryClickListener(KeyUpdateClickListener parent)
    {
        parentListener = parent;
    }
    @Override
    public void onClick(View v)
    {
        parentListener.activity.sendAppMessage(-1879048188, 1, 0, null);
    }
}
