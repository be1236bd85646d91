/*
 * Plays short connect and disconnect sounds through one shared SoundPool. The pool is created on
 * first use and then reused. Each raw resource is loaded once, and its sound id is cached by
 * resource id.
 */
package com.quaroren.zima.tools;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

import com.quaroren.zima.ZimaApplication;
import com.quaroren.zimaemnew.R;

public class SoundPlayer {
    private static SoundPool sSoundPool;
    private static final SparseIntArray sSoundIds = new SparseIntArray();

    public static void playConnectSound(){
        playSound(R.raw.sound_connect);
    }

    public static void playDisconnectSound(){
        playSound(R.raw.sound_disconnect);
    }

    /**
     * Synchronized so the pool and the id cache are created and filled by one caller at a time.
     * The pool allows five simultaneous streams on either API path.
     */
    private static synchronized void playSound(final int resId){
        SoundPool soundPool2 = sSoundPool;
        if(soundPool2 == null && Build.VERSION.SDK_INT>=21){
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(5);
            soundPool2 = builder.build();
        }else if(soundPool2 == null){
            soundPool2 =  new SoundPool(5, AudioManager.STREAM_MUSIC,0);
        }
        sSoundPool = soundPool2;
        final SoundPool soundPool = soundPool2;
        // 0 marks a resource that has not been loaded yet, since the cache returns 0 for missing
        // keys. The first call loads it, and later calls reuse the cached id.
        int cachedId = sSoundIds.get(resId, 0);
        final int soundId = cachedId != 0 ? cachedId : soundPool.load(ZimaApplication.getGlobalContext(), resId, 1);
        sSoundIds.put(resId, soundId);
        // play after a short delay so the sound has time to load
        ZimaApplication.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                // Full left and right volume, priority 0, no looping, normal playback rate.
                soundPool.play(soundId, 1, 1, 0, 0, 1);
            }
        }, 500);
    }
}
