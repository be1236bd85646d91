/*
 * Starts the photo pipeline by compressing the image at the photo's path. The compressor reports
 * to a WatermarkCallback, which watermarks and saves the image and posts the outcome back to the
 * UI thread.
 */
package com.quaroren.zima;

import com.quaroren.zima.ImageCompressor;
import com.quaroren.zima.data.entity.PhotoData;

import java.io.File;

class PhotoWatermarkTask implements Runnable {
    final TaskDetailActivity activity;
    final PhotoData photoData;

    PhotoWatermarkTask(TaskDetailActivity activity, PhotoData photoData) {
        this.activity = activity;
        this.photoData = photoData;
    }

    @Override
    public void run() {
        photoData.getPath();
        ImageCompressor.Builder ica = ImageCompressor.with(activity.ctx);
        ica.load(new File(photoData.getPath()));
        ica.setCompressListener(new WatermarkCallback(this));
        ica.launch();
    }
}
