/*
 * Keeps one shared MediaPlayer in a static field. playSound creates it on first use or resets it,
 * sets the source and prepares it asynchronously, and the prepared callback starts playback.
 * isPause records that pause stopped a playing sound, so resume only restarts what pause held.
 */
package com.android.jacoustic.util;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays one voice comment at a time: playSound starts a sound (from a path or an address),
 * pause/resume hold and go on, release frees the player.
 */
public class MediaManager {

    public static MediaPlayer mPlayer;

    private static boolean isPause;

    public static void playSound(String path, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Resetting on error returns the player to idle, so the next playSound can set
                    // a new source. Returning false also lets the completion listener run.
                    mp.reset();
                    return false;
                }
            });
        } else {
            mPlayer.reset();
        }
        // Cleared before the new sound, so a pause held from the previous sound can't make resume
        // restart this one.
        isPause = false;
        try {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnCompletionListener(onCompletionListener);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mPlayer.setDataSource(path);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            isPause = true;
        }
    }

    public static void resume() {
        if (mPlayer != null && isPause) {
            mPlayer.start();
            isPause = false;
        }
    }

    public static void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        isPause = false;
    }
}
