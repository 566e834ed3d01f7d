package com.tornero.idogpotty.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.tornero.idogpotty.R;

/**
 * Voice prompts of the add-device steps (res/raw). One player is shared by all pages; starting a
 * prompt stops the one playing. release() frees the current prompt only, so the shared player
 * stays usable afterwards.
 */
public class SoundPlayer {
    private static SoundPlayer instance;

    private final Context context;
    private MediaPlayer mediaPlayer;
    private boolean isPaused;

    private SoundPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context);
        }
        return instance;
    }

    public void playStep1Sound() {
        play(R.raw.voice_step1);
    }

    public void playStep4Sound() {
        play(R.raw.voice_step4);
    }

    public void playSearchSound() {
        play(R.raw.voice_search);
    }

    private void play(int resId) {
        stopAudio();
        // create() gives null when the platform cannot play the file; the prompt is then skipped.
        mediaPlayer = MediaPlayer.create(context, resId);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void stopAudio() {
        isPaused = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void pauseAudio() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPaused = true;
        }
    }

    /**
     * Goes on only with a prompt that pauseAudio paused.
     */
    public void resumeAudio() {
        if (mediaPlayer != null && isPaused) {
            isPaused = false;
            mediaPlayer.start();
        }
    }

    public void release() {
        stopAudio();
    }
}
