/*
 * The scan screen's handler: starts the preview and the decode thread, asks the camera for one frame at a time
 * and hands a decoded code to CaptureActivity.handleDecodeResult; a frame without a code asks for the next one.
 */
package com.zx.scanzxing.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.quaroren.zimaemnew.R;
import com.zx.scanzxing.camera.CameraManager;

import java.util.Collection;
import java.util.Map;

public final class CaptureActivityHandler extends Handler {
    private final CaptureActivity activity;
    private final DecodeThread decodeThread;
    private final CameraManager cameraManager;
    private boolean running;

    CaptureActivityHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
            Map<DecodeHintType, ?> decodeHints, String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeThread(this, decodeFormats, decodeHints, characterSet);
        decodeThread.start();
        running = true;
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        activity.drawViewfinder();
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        if (message.what == R.id.decode_succeeded) {
            running = false;
            activity.handleDecodeResult((Result) message.obj,
                    (Bitmap) message.getData().getParcelable(DecodeThread.BARCODE_BITMAP),
                    message.getData().getFloat(DecodeThread.BARCODE_SCALED_FACTOR));
        } else if (message.what == R.id.decode_failed) {
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

    public void quit() {
        running = false;
        cameraManager.stopPreview();
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }
}
