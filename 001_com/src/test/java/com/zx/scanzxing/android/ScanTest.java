package com.zx.scanzxing.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quaroren.zimaemnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The scan screen with Robolectric's camera: a preview frame holding a QR code is decoded and its text goes back
 * to the caller as codedContent; a frame without a code asks for the next frame and keeps the screen open.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final int SIZE = 240;

    private static byte[] frame(String text) throws Exception {
        byte[] yuv = new byte[SIZE * SIZE * 3 / 2];
        java.util.Arrays.fill(yuv, (byte) 0xFF);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    yuv[y * SIZE + x] = code.get(x, y) ? 0 : (byte) 0xFF;
                }
            }
        }
        return yuv;
    }

    private static void preview(CaptureActivity scan, byte[] data) throws Exception {
        Field field = scan.getCameraManager().getClass().getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan.getCameraManager());
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(SIZE, SIZE);
        camera.setParameters(parameters);
        shadowOf(camera).invokePreviewCallback(data);
    }

    @Test
    public void scannedCodeGoesBackAsCodedContent() throws Exception {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        SurfaceView preview = scan.findViewById(R.id.preview_view);
        scan.surfaceCreated(preview.getHolder());

        preview(scan, frame(null));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(scan.isFinishing());

        preview(scan, frame("TW-0001"));
        for (int i = 0; i < 250 && !scan.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("TW-0001", shadowOf(scan).getResultIntent().getStringExtra("codedContent"));
    }
}
