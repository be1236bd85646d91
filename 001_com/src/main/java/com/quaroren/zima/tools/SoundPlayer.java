package com.quaroren.zima.tools;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.quaroren.zima.ZimaApplication;
import com.quaroren.zimaemnew.R;

public class SoundPlayer {
    public static void playConnectSound(){
        playSound(R.raw.sound_connect);
    }

    public static void playDisconnectSound(){
        playSound(R.raw.sound_disconnect);
    }

    private static void playSound(final int resId){
        SoundPool soundPool2 = null;
        if(Build.VERSION.SDK_INT>=21){
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(5);
            soundPool2 = builder.build();
        }else{
            soundPool2 =  new SoundPool(5, AudioManager.STREAM_MUSIC,0);
        }
        final SoundPool soundPool = soundPool2;
        final int soundId = soundPool.load(ZimaApplication.getGlobalContext(), resId, 1);
        // play after a short delay so the sound has time to load
        ZimaApplication.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                soundPool.play(soundId, 1, 1, 0, 0, 1);
            }
        }, 500);
    }
}
