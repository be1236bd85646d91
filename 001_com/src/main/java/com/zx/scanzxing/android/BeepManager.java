/*
 * The scan screen's beep when a code is read, a short system tone.
 */
package com.zx.scanzxing.android;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

final class BeepManager {
    private ToneGenerator tone;

    BeepManager(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    synchronized void prepare() {
        if (tone == null) {
            tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        }
    }

    synchronized void playBeep() {
        if (tone != null) {
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
    }

    synchronized void close() {
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }
}
