/*
 * Starts a key update after checking readiness, battery level and any unfinished transfer. A key
 * that is not isTypeReady only gets a toast. Below 50 battery, mode 2 shows a refusal dialog and
 * stops, while other modes show a warning dialog and continue. If app.deviceUpdateInfo names the
 * same device id with chunkIndex not 0, a dialog offers startDeviceUpdate or a fresh start
 * message. Otherwise the start message is sent directly.
 */
package com.quaroren.zima;

import android.view.View;

import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zimaupdate.R;

class KeyUpdateClickListener implements View.OnClickListener
{
final  KeyDetailActivity activity;
    KeyUpdateClickListener(KeyDetailActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onClick(View v)
    {

        if (activity.deviceState.progressState.isTypeReady())
        {
            if (activity.modeState.mode == 2)
            {
                // The threshold is strict: a battery of 49 is refused and 50 passes.
                if (activity.deviceState.deviceSync.getBattery() < 50)
                {
                    DialogUtils.createDialog(
                            activity,
                            2,
                            activity.getString(R.string.ui_title_check_update_foundnew_device),
                            activity.getString(R.string.update_low_power_no),
                            null,
                            null);

                    return;
                }
            }
            else
            {
                // There is no return here, so after this dialog the unfinished-update check below
                // still runs. For example, battery 30 in another mode still leads to a second
                // dialog or to the start message.
                if (activity.deviceState.deviceSync.getBattery() < 50)
                {
                    DialogUtils.createDialog(
                            activity,
                            2,
                            activity.getString(R.string.ui_title_check_update_foundnew_device),
                            activity.getString(R.string.update_low_power_ask),
                            null,
                            new KeyUpdateCancelClickListener(this));
                }
            }

            // A saved record counts as unfinished only when it names this device and its
            // chunkIndex is not 0.
            if (activity.app.deviceUpdateInfo != null &&
                    StringUtils.equalsNullSafe(activity.app.deviceUpdateInfo.deviceId, activity.deviceState.deviceSync.deviceId) &&
                    activity.app.deviceUpdateInfo.chunkIndex != 0)
            {
                DialogUtils.createDialog(
                        activity,
                        1,
                        activity.getString(R.string.ui_title_check_update_foundnew_device),
                        activity.getString(R.string.ui_title_update_nofinish_device),
                        new KeyUpdateUnfinishedClickListener(this),
                        new KeyUpdateRetryClickListener(this));
            }
            else
            {
                activity.sendAppMessage(-1879048188, 1, 0, null);
            }
        }
        else
        {
            DialogUtils.showToast(0, activity.getString(R.string.ui_link_key_first));
        }
    }
}
