/*
 * Closes the scan screen after five minutes without a scan, so the camera is not left running.
 */
package com.zx.scanzxing.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

final class InactivityTimer {
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            activity.finish();
        }
    };

    InactivityTimer(Activity activity) {
        this.activity = activity;
    }

    void onActivity() {
        handler.removeCallbacks(finish);
        handler.postDelayed(finish, INACTIVITY_DELAY_MS);
    }

    void onPause() {
        handler.removeCallbacks(finish);
    }

    void onResume() {
        onActivity();
    }

    void shutdown() {
        handler.removeCallbacks(finish);
    }
}
