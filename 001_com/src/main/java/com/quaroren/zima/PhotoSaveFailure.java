/*
 * Runs on the UI thread after image compression fails. It hides the task activity's progress
 * indicator and shows the failure toast taken from the string resources.
 */
package com.quaroren.zima;

import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zimaemnew.R;

class PhotoSaveFailure implements Runnable {
    final WatermarkCallback callback;

    PhotoSaveFailure(WatermarkCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.task.activity.dismissProgress();
        MessageUtils.showToastText(0, callback.task.activity.getString(R.string.task_detail_rar_fail));
    }
}
