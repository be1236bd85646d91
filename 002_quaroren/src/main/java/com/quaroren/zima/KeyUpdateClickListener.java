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

        if (activity.deviceController.linkState.isKeyLinked())
        {
            if (activity.deviceController.keyInfo.needsFullPower())
            {
                if (activity.deviceController.keyInfo.getBatteryLevel() < 50)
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
                if (activity.deviceController.keyInfo.getBatteryLevel() < 50)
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

            if (activity.updateManager.pendingUpdate != null &&
                    StringUtils.equalsNullSafe(activity.updateManager.pendingUpdate.deviceId, activity.deviceController.keyInfo.deviceId) &&
                    activity.updateManager.pendingUpdate.progress != 0)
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
                activity.sendCommand(-1879048188, 1, 0, null);
            }
        }
        else
        {
            DialogUtils.showToast(0, activity.getString(R.string.ui_link_key_first));
        }
    }
}
