/*
 * Starts a lock update once the device reports isStatusReady; otherwise a toast asks to link the
 * key and lock first. When app.deviceUpdateInfo names the serviceSync device with chunkIndex not
 * 0, a dialog offers startLockUpdate or a fresh start message. Otherwise the start message is sent
 * at once.
 */
package com.quaroren.zima;

import android.view.View;

import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zimaupdate.R;

class LockUpdateClickListener implements View.OnClickListener
{
final LockDetailActivity activity;
    LockUpdateClickListener(LockDetailActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public void onClick(View v)
    {
        if (activity.deviceState.progressState.isStatusReady())
        {
            // Unlike the key update, the id compared here comes from serviceSync rather than
            // deviceSync, and there is no battery check.
            if (activity.app.deviceUpdateInfo != null &&
                    StringUtils.equalsNullSafe(activity.app.deviceUpdateInfo.deviceId, activity.deviceState.serviceSync.deviceId) &&
                    activity.app.deviceUpdateInfo.chunkIndex != 0)
            {
                DialogUtils.createDialog(
                        activity,
                        1,
                        activity.getString(R.string.ui_title_check_update_foundnew_device),
                        activity.getString(R.string.ui_title_update_nofinish_device),
                        new LockUpdateCancelClickListener(this),
                        new LockUpdateRetryClickListener(this));
            }
            else
            {
                activity.sendAppMessage(-1879048188, 1, 1, null);
            }
        }
        else
        {
            DialogUtils.showToast(0, activity.getString(R.string.ui_link_key_lock_first));
        }
    }
}
