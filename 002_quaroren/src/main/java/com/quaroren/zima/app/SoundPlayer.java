/*
 * Plays short connect and disconnect sounds through a `SoundPool`, scaled to the current
 * music-stream volume. Sounds are skipped when the `playSound` setting is off. `init` must run
 * before `play`, since `play` uses the settings, context and pool set there.
 */
package com.quaroren.zima.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.quaroren.zimaupdate.R;

public class SoundPlayer {
    private static SoundPlayer instance = new SoundPlayer();
    private SoundPool soundPool;

    /**
     * Placeholder IDs, replaced by the IDs that `SoundPool.load` returns in `init`.
     */
    public int connectSoundId = 1;
    public int disconnectSoundId = 2;

    AppSettings settings;
    Context context;

    private SoundPlayer() {
    }

    public static SoundPlayer getInstance() {
        return instance;
    }

    public void play(int soundId) {
        if (settings.playSound) {
            AudioManager am = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            float volumnCurrent = am
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            float audioMaxVolumn = am
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Current volume over maximum; for example, volume 5 of 15 plays both channels at
            // about 0.33.
            float volumnRatio = volumnCurrent / audioMaxVolumn;

            soundPool.play(soundId, volumnRatio,// 左声道音量
                    volumnRatio,// 右声道音量
                    1, // 优先级，0为最低
                    0, // 循环次数，0无不循环，-1无永远循环
                    1// 回放速度 ，该值在0.5-2.0之间，1为正常速度
            );
        }
    }

    public void init(Context context) {
        this.context = context;
        settings = AppSettings.getInstance();

        // Allows up to 10 simultaneous streams on the music stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        connectSoundId = soundPool.load(context, R.raw.sound_connect, 1);
        disconnectSoundId = soundPool.load(context, R.raw.sound_disconnect, 1);
    }

}
