/*
 * Uses a fresh MediaPlayer for each file. play(path, loop) tears down any current player, prepares
 * a new one synchronously and starts it. pause, play(), stop and destory move between the STATE_
 * values. Each change goes through setState, which tells the listener when one is set. stop and
 * destory both release the MediaPlayer, so only a new play(path, loop) gives sound again.
 */
package com.brivirio.util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * One MediaPlayer with its state. A player paused by pause() is STATE_PAUSE, and both play() and
 * restart() go on from there.
 */
public class UMediaPlayer implements MediaPlayer.OnCompletionListener {
    public static final int STATE_NONE = 0, STATE_READY = 1, STATE_PLAY = 2, STATE_PAUSE = 3, STATE_STOP = 4, STATE_COMPLETE = 5;

    private MediaPlayer mPlayer;
    private String strPath = "";
    private int nState = STATE_NONE;
    private OnUMediaPlayerListener mListener;

    public UMediaPlayer(Context context) {
    }

    public void setOnUMediaPlayerListener(OnUMediaPlayerListener listener) {
        mListener = listener;
    }

    /** Plays the file from its start; the same file already playing goes on undisturbed. */
    public void play(String path, boolean isLoop) {
        // The same path is skipped only while it plays; a paused, stopped or finished one starts
        // over from the beginning.
        if (nState == STATE_PLAY && path.equals(strPath))
            return;
        stop();
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
            mPlayer.setDataSource(path);
            mPlayer.setLooping(isLoop);
            // prepare is synchronous, so play blocks until the file is ready.
            mPlayer.prepare();
            strPath = path;
            setState(STATE_READY);
            play();
        } catch (Exception e) {
            // A bad path or unreadable file leaves no player and STATE_NONE, and no error is
            // raised to the caller.
            release();
            setState(STATE_NONE);
        }
    }

    /** Starts a ready or paused player. */
    public void play() {
        if (mPlayer != null && (nState == STATE_READY || nState == STATE_PAUSE)) {
            mPlayer.start();
            setState(STATE_PLAY);
        }
    }

    public void pause() {
        if (mPlayer != null && nState == STATE_PLAY) {
            mPlayer.pause();
            setState(STATE_PAUSE);
        }
    }

    /** Goes on with a paused player. */
    public void restart() {
        if (nState == STATE_PAUSE)
            play();
    }

    public void stop() {
        if (mPlayer != null) {
            // MediaPlayer.stop is called only while playing or paused; a ready or completed player
            // is simply released.
            if (nState == STATE_PLAY || nState == STATE_PAUSE)
                mPlayer.stop();
            release();
            setState(STATE_STOP);
        }
        // The path is cleared even with no player, so the next play(path) never matches the old
        // one.
        strPath = "";
    }

    public void destory() {
        release();
        setState(STATE_NONE);
        // The listener is dropped only after it has heard STATE_NONE.
        mListener = null;
    }

    public int getPlayState() {
        return nState;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A looping player does not complete, so it stays in STATE_PLAY.
        setState(STATE_COMPLETE);
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void setState(int state) {
        nState = state;
        if (mListener != null)
            mListener.onPlayerState(this, state);
    }

    public interface OnUMediaPlayerListener {
        void onPlayerState(UMediaPlayer player, int state);
    }
}
