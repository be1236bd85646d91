/*
 * On click, and only once activity.warningShown is true, opens a confirm dialog with the
 * reset-confirm and warning texts; its OK button runs ResetConfirmOkListener, and no cancel
 * handler is passed.
 */
package com.quaroren.zima;

import android.view.View;

import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zimaupdate.R;

class ResetConfirmClickListener implements View.OnClickListener {

    final ResetLockActivity activity;

    ResetConfirmClickListener(ResetLockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.warningShown) {
            DialogUtils.createDialog(activity, 1,
                    activity.getString(R.string.hint_reset_confirm),
                    activity.getString(R.string.hint_info_warning),
                    new ResetConfirmOkListener(this), null);
        }
    }

}
