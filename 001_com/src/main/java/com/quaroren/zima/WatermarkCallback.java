/*
 * Receives the compressor's outcome for a PhotoWatermarkTask. On success it decodes the compressed
 * file, draws the work sheet's getFinishB and getFinishL values and the adjusted current time onto
 * it, and saves it under the activity's upload directory. It then posts a PhotoSaveResult to the
 * UI thread; on error it posts a PhotoSaveFailure instead.
 */
package com.quaroren.zima;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quaroren.zima.image.CompressCallback;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.StringUtils2;

import java.io.File;
import java.sql.Timestamp;

class WatermarkCallback implements CompressCallback {
    final PhotoWatermarkTask task;

    WatermarkCallback(PhotoWatermarkTask task) {
        this.task = task;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(File file) {
        Bitmap b = BitmapFactory.decodeFile(file.getPath());
        // The watermark has two lines: the two work sheet values joined by a comma, then the
        // formatted adjusted time.
        String watermarktext = task.activity.workSheet.getFinishB() + "," 
               + task.activity.workSheet.getFinishL() + "\n"
               + StringUtils2.formatDateTime(new Timestamp(StringUtils2.getAdjustedTimeMillis()));
        Bitmap b2 = AppUtils.drawWatermark(b, watermarktext);
        // The name joins workSheetUidCopy, "_f_" and a new suffix; the same name goes to
        // PhotoSaveResult, so the recorded path matches the saved file.
        String imgname = task.activity.workSheetUidCopy + "_f_" + AppUtils.newFileSuffix() + ".jpg";
        boolean result = AppUtils.saveBitmap(b2, task.activity.uploadBase, imgname);
        task.activity.runOnUiThread(new PhotoSaveResult(this, result, imgname, file));
    }

    @Override
    public void onError(Throwable t) {
        task.activity.runOnUiThread(new PhotoSaveFailure(this));
    }
}
