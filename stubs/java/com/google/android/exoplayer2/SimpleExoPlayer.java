// Stand-in for ExoPlayer 2.5's API (a plain player: no loading, no decoding); only what the app calls.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the player's state and reports its changes to the listeners. prepare() reports
 * STATE_BUFFERING at once and STATE_READY later on the main looper (with no media source, an
 * error and STATE_IDLE instead). Nothing is played, so the position only changes by seekTo.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long positionMs;
    /** Counts prepare, stop and release, so a pending report of an earlier prepare is dropped. */
    private int generation;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(final MediaSource mediaSource) {
        final int prepared = ++generation;
        positionMs = 0;
        setState(STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (prepared != generation) {
                    return;
                }
                if (mediaSource == null) {
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(new NullPointerException("no media source")));
                    }
                    setState(STATE_IDLE);
                } else {
                    setState(STATE_READY);
                }
            }
        });
    }

    private void setState(int state) {
        if (state != playbackState) {
            playbackState = state;
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
    }

    @Override
    public void stop() {
        generation++;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        generation++;
        listeners.clear();
        playbackState = STATE_IDLE;
    }
}
