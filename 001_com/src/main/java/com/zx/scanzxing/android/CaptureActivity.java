/*
 * Full-screen camera scan screen that returns a decoded code to the activity that started it.
 * onResume builds a new camera object and either calls initCamera at once, if the preview surface
 * survived, or waits for surfaceCreated. initCamera hands the surface to cameraManager.openDriver() and
 * creates the CaptureActivityHandler, showing a dialog that finishes the activity if anything throws.
 * onPause quits the handler, pauses the helpers and calls cameraManager.closeDriver(). handleDecodeResult is
 * the exit: it puts the result into the launching intent, sets RESULT_OK and finishes.
 */
package com.zx.scanzxing.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import com.quaroren.zimaemnew.R;
import com.zx.scanzxing.camera.CameraManager;
import com.zx.scanzxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public final class CaptureActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    private CameraManager cameraManager;
    private CaptureActivityHandler captureHandler;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;

    private ImageButton backButton;

    /**
     * True while the preview surface exists. It decides whether onResume can call initCamera
     * directly and whether onPause must remove the surface callback.
     */
    private boolean hasSurface;
    /**
     * Decode settings passed to CaptureActivityHandler. onResume resets formats and character set to null and
     * decodeHints is never assigned, so all three are null when the handler is built.
     */
    private Collection<BarcodeFormat> decodeFormats;
    private Map<DecodeHintType, ?> decodeHints;
    private String characterSet;
    private ViewfinderView viewfinderView;
    private IntentSource sourceType;

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Window window = getWindow();
        // Keeps the screen on while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.capture);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);

        backButton = (ImageButton) this.findViewById(R.id.capture_imageview_back );
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new camera object is made on every resume, so nothing it held before the last pause is
        // reused.
        cameraManager = new CameraManager(getApplication());

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);

        // Cleared so initCamera builds a new CaptureActivityHandler for this resume.
        captureHandler = null;

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The surface still exists, so surfaceCreated() won't be called;
            // init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
        }
        beepManager.prepare();
        inactivityTimer.onResume();

        sourceType = IntentSource.NONE;
        decodeFormats = null;
        characterSet = null;
    }

    @Override
    protected void onPause() {
        // Quits and drops the handler so the next initCamera creates a new one.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        inactivityTimer.onPause();
        beepManager.close();
        cameraManager.closeDriver();
        // Without a surface, the callback added in onResume is still registered; removing it stops
        // surfaceCreated from calling initCamera while paused.
        if (!hasSurface) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        // Callers must pass the holder of the preview surface; null fails fast.
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // When the camera is already open, nothing is done and any existing handler stays.
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // The handler is built only once per resume, after the camera has been given the surface.
            if (captureHandler == null) {
                captureHandler = new CaptureActivityHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
            }
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            showCameraErrorDialog();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            showCameraErrorDialog();
        }
    }

    private void showCameraErrorDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.app_name));
        dialogBuilder.setMessage(getString(R.string.msg_camera_framework_bug));
        dialogBuilder.setPositiveButton(R.string.ui_dlg_ok, new FinishListener(this));
        dialogBuilder.setOnCancelListener(new FinishListener(this));
        dialogBuilder.show();
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The guard makes repeated callbacks call initCamera only once per surface.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(surfaceHolder);
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only the flag is cleared here; the camera is handled in onPause.
        hasSurface = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * A barcode has been decoded: signal success and return the result to the caller.
     *
     * @param rawResult   The decoded result.
     * @param barcode     The captured bitmap, or null.
     * @param scaleFactor The scale factor of the bitmap.
     */
    public void handleDecodeResult(Result rawResult, Bitmap barcode, float scaleFactor) {
        // Counts as activity for inactivityTimer even when no result is returned.
        inactivityTimer.onActivity();

        // With a null bitmap nothing is returned and the activity stays open.
        boolean fromLiveScan = barcode != null;
        if (fromLiveScan) {
            beepManager.playBeep();
            // The result goes into the intent that launched this activity and is sent back with
            // setResult, so the caller reads "codedContent" and "codedBitmap" in onActivityResult.
            Intent intent = getIntent();

            intent.putExtra("codedContent", rawResult.getText());
            intent.putExtra("codedBitmap", barcode);
            this.setResult(RESULT_OK,intent);
            finish();
        }
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * May be null before the camera starts or after onPause.
     */
    public Handler getHandler() {
        return captureHandler;
    }
}
