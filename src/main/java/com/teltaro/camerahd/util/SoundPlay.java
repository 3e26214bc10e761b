/*
 * Plays the shutter, record-start and record-stop clips through one SoundPool. Playback volume
 * follows the current music-stream level. The constructor loads all three clips, and each play
 * method does nothing when its flag is false.
 */
package com.teltaro.camerahd.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.teltaro.camerahd.R;

public class SoundPlay {
    private final SoundPool mSoundPool;
    private final AudioManager audioManager;
    private final float maxVolume;

    public SoundPlay(Context context) {
        // Allows up to 5 simultaneous streams on the music stream; the last argument is the
        // sample-rate-conversion quality.
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Read once here and used as the divisor in getSystemVolume.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The play methods address these clips as IDs 1, 2 and 3, matching this load order.
        mSoundPool.load(context, R.raw.videorecord, 1);
        mSoundPool.load(context, R.raw.videostop, 2);
        mSoundPool.load(context, R.raw.shutter, 3);
    }

    /**
     * Maps the stream level into SoundPool's 0.0 to 1.0 range. For example, level 7 of a maximum
     * of 15 gives about 0.47, and level 0 plays silently.
     */
    private float getSystemVolume() {
        float audioCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return audioCurrentVolume / maxVolume;
    }

    /** Frees the loaded sounds; nothing plays afterwards. */
    public void release() {
        mSoundPool.release();
    }

    public void playShutter(boolean isSound) {
        if (isSound) {
            float volume = getSystemVolume();
            // Uses the same volume on both channels, priority 0, no loop, and normal playback rate
            // 1.
            mSoundPool.play(3, volume, volume, 0, 0, 1);
        }
    }

    public void playRecStart(boolean isSound) {
        if (isSound) {
            float volume = getSystemVolume();
            mSoundPool.play(1, volume, volume, 1, 0, 1);
        }
    }

    public void playRecStop(boolean isSound) {
        if (isSound) {
            float volume = getSystemVolume();
            mSoundPool.play(2, volume, volume, 2, 0, 1);
        }
    }
}
