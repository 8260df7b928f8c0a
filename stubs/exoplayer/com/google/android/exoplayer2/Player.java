// Stand-in for ExoPlayer 2, which no registry here serves: only what this app calls.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_READY = 3;

    interface EventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }
}
