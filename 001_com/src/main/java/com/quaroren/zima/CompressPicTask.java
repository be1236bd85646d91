/*
 * Compresses the image at the record's image path and stores the result as bytes through the
 * activity's data store. run only configures and launches the compressor; the callback does the
 * rest. On success it decodes the compressed file, saves the bytes and deletes the file, then on
 * the UI thread either closes the dialogs and navigates onward or shows a failure toast. A
 * compressor error shows the same failure toast.
 */
package com.quaroren.zima;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quaroren.zima.image.CompressCallback;
import com.quaroren.zima.ImageCompressor;
import com.quaroren.zima.data.entity.AddTaskPicData;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zimaemnew.R;

import java.io.File;

// 图片压缩类
class CompressPicTask implements Runnable {
    final UserLoginActivity activity;
    final AddTaskPicData data;
    final Dialog dialog;
    /**
     * Chooses the destination after a successful save: true goes to the main screen, false to the
     * post-login screen.
     */
    final boolean goMain;

    CompressPicTask(UserLoginActivity activity, AddTaskPicData data, Dialog dialog, boolean goMain) {
        this.activity = activity;
        this.data = data;
        this.dialog = dialog;
        this.goMain = goMain;
    }

    @Override
    public void run() {
        // Copies the field into a local so the anonymous callback below can use it; it is the same
        // object, so setImg mutates the caller's record.
        com.quaroren.zima.data.entity.AddTaskPicData data = this.data;
        String imgPath = data.getImg_path();
        ImageCompressor.Builder mImageCompressor = ImageCompressor.with(this.activity);
        mImageCompressor.load(new File(imgPath));
        mImageCompressor.setCompressListener(new CompressCallback() {

            @Override
            public void onSuccess(File result) {
                final File file = result;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                //图片压缩成功后的回调
                if (bitmap != null) {
                    //对压缩完成的图片进行转byte数组操作
                    byte[] bitmapByte = AppUtils.bitmapToBytes(bitmap);
                    data.setImg(bitmapByte);
                    // A positive count means the picture row was saved; the UI branch below
                    // depends only on this value.
                    int n = CompressPicTask.this.activity.dataStore.saveUserPic(data);
                    // The compressed copy is deleted once its bytes are held in the record,
                    // whether or not the save succeeded.
                    AppUtils.deleteFile(file);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // UI work goes through runOnUiThread, so dismissing dialogs and
                            // navigating run on the main thread whichever thread delivers the
                            // callback.
                            if (n > 0) {
                                AppUtils.dismissLoading();
                                CompressPicTask.this.dialog.dismiss();
                                if (goMain) {
                                    CompressPicTask.this.activity.goToMain();
                                } else {
                                    CompressPicTask.this.activity.goAfterLogin();
                                }
                            } else {
                                MessageUtils.showToastResource(0, R.string.task_detail_rar_fail);
                                AppUtils.dismissLoading();
                            }
                        }
                    });
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onError(Throwable e) {
                // An error only hides the loading indicator; unlike success, the dialog stays open
                // so the user remains on the current screen.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageUtils.showToastResource(0, R.string.task_detail_rar_fail);
                        AppUtils.dismissLoading();
                    }
                });
            }
        });
        mImageCompressor.launch();
    }
}
