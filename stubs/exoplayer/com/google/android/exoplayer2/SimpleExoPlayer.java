// Stand-in for ExoPlayer 2, which no registry here serves: only what this app calls.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Renders nothing. prepare opens the media on a worker thread, so its URL is really requested,
 * and then reports ready, or the error, to the listeners on the main thread.
 */
public class SimpleExoPlayer implements Player {
    public static final class Builder {
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady = false;
    /**
     * Counts prepare and stop calls, so a result that arrives after either of them is dropped.
     */
    private int generation = 0;

    private SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        final int prepared = ++generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                try {
                    mediaSource.load();
                } catch (IOException e) {
                    error = e;
                }
                final IOException result = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (prepared != generation) return;
                        for (EventListener listener : listeners) {
                            if (result == null) listener.onPlayerStateChanged(playWhenReady, STATE_READY);
                            else listener.onPlayerError(ExoPlaybackException.createForSource(result));
                        }
                    }
                });
            }
        }).start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public void stop() {
        generation++;
    }
}
