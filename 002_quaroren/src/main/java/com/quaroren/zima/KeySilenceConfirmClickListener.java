/*
 * Handler from the silence confirm dialog. It sets lock mode 0 on the device state reached through
 * the parent listener's activity.
 */
package com.quaroren.zima;

import android.view.View;

class KeySilenceConfirmClickListener implements View.OnClickListener
{
final KeySilenceClickListener parentListener;
    KeySilenceConfirmClickListener(KeySilenceClickListener parent)
    {
        parentListener = parent;
    }
    @Override
    public void onClick(View v)
    {
        parentListener.activity.deviceState.setLockMode((byte) 0);
    }
}
