/*
 * Asks for confirmation before silencing the linked key. If the device reports isTypeReady, it
 * opens a dialog of kind 1 with KeySilenceConfirmClickListener as its first handler. Otherwise a
 * toast tells the user to link the key first, and nothing else happens.
 */
package com.quaroren.zima;

import android.view.View;

import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zimaupdate.R;

class KeySilenceClickListener implements View.OnClickListener
{
final KeyDetailActivity activity;
    KeySilenceClickListener(KeyDetailActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onClick(View v)
    {
        if (activity.deviceState.progressState.isTypeReady())
        {
            DialogUtils.createDialog(
                    activity,
                    1,
                    activity.getString(R.string.ui_title_silence_confirm),
                    activity.getString(R.string.ui_info_silence_key),
                    new KeySilenceConfirmClickListener(this),
                    null);
        }
        else
        {
            DialogUtils.showToast(0, activity.getString(R.string.ui_link_key_first));
        }
    }
}
