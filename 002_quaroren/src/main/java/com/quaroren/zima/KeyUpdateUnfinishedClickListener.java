/*
 * Handler from the unfinished-update dialog in KeyUpdateClickListener. It calls startDeviceUpdate
 * on the key detail activity instead of sending the start message.
 */
package com.quaroren.zima;

import android.view.View;

class KeyUpdateUnfinishedClickListener implements View.OnClickListener
{
final KeyUpdateClickListener parentListener;
    KeyUpdateUnfinishedClickListener(KeyUpdateClickListener parent)
    {
        parentListener = parent;
    }
    @Override
    public void onClick(View v)
    {
        parentListener.activity.startDeviceUpdate();
    }
};
