/*
 * Applies the result of a watermark save on the UI thread. On success it records the saved file's
 * path and the work sheet uid on the photo, then adds the photo to the activity's list, refreshes
 * the adapter and stores the photo in the database. On failure it refreshes the adapter and shows
 * a toast. In both cases it deletes the compressed source file and dismisses the progress
 * indicator.
 */
package com.quaroren.zima;

import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zimaemnew.R;

import java.io.File;

class PhotoSaveResult implements Runnable {
    final WatermarkCallback callback;
    final boolean saved;
    final String fileName;
    final File sourceFile;

    PhotoSaveResult(WatermarkCallback callback, boolean saved, String fileName, File sourceFile) {
        this.callback = callback;
        this.saved = saved;
        this.fileName = fileName;
        this.sourceFile = sourceFile;
    }

    @Override
    public void run() {
        if (saved) {
                // The path is plain concatenation with no separator added, so it matches the file
                // saved by WatermarkCallback only when uploadBase already ends with one.
                String  finalFilePath = callback.task.activity.uploadBase + fileName;
                callback.task.photoData.setPath(finalFilePath);
                callback.task.photoData.setUuid(callback.task.activity.workSheetUid);
                callback.task.activity.photos.add(callback.task.photoData);
                callback.task.activity.photoAdapter.notifyDataSetChanged();
                callback.task.activity.db.savePhotoData(callback.task.photoData);

                // The compressed source file is deleted only after the photo has been recorded.
                AppUtils.deleteFile(sourceFile);
                callback.task.activity.dismissProgress();
        }
        else{
            callback.task.activity.dismissProgress();
            AppUtils.deleteFile(sourceFile);
            callback.task.activity.photoAdapter.notifyDataSetChanged();
            MessageUtils.showToastText(0, callback.task.activity.getString(R.string.task_detail_rar_fail));

        }
    }
}
