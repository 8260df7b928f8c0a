/*
 * Plays HLS channel streams with ExoPlayer for PlayerControls, which owns the overlay, channel
 * switching and the bar timing. The constructor builds the player, hands it to the activity and
 * the billing connection, and turns its ready and error events into onStreamResult. Every stream
 * opens through one data source factory that carries the application's user agent.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.net.Uri;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * OTT player of work mode 2 (always on phones). Streams open through MyDefaultHttpDataSource
 * with the app's user agent.
 */
public class Exoplayer extends PlayerControls {
    /**
     * The video view: the overlay of player_overlay.xml, which holds R.id.epgshortmenull.
     */
    public ViewGroup surfaceView;
    private SimpleExoPlayer exoplayer;
    private DataSource.Factory dataSourceFactory;

    public Exoplayer(MainActivity activity, TBillConnection billConnection) {
        super(activity.findViewById(R.id.playeroverlay), activity, billConnection);
        surfaceView = activity.findViewById(R.id.playeroverlay);
        // Makes the shared connection reach this instance as its video view.
        billConnection.videoView = this;
        exoplayer = new SimpleExoPlayer.Builder(activity).build();
        activity.exoplayer = exoplayer;
        exoplayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // ExoPlayer reports STATE_READY again after each rebuffer, so every return to it
                // calls onStreamResult(true) and restarts the bar's hide timer.
                if (playbackState == Player.STATE_READY) onStreamResult(true);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Any playback error counts as a failed stream: getIsPlaying turns false and the
                // wait state is lifted, so the bar can hide.
                onStreamResult(false);
            }
        });
        // Read once here, and reused for each data source the factory creates.
        final String userAgent = ((CustomApp) activity.getApplicationContext()).userAgent;
        dataSourceFactory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return new MyDefaultHttpDataSource(userAgent, null);
            }
        };
    }

    @Override
    void startStream(String url) {
        // HlsMediaSource treats every URL as an HLS playlist, whatever its extension;
        // playWhenReady lets playback begin as soon as enough is buffered.
        exoplayer.prepare(new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url)));
        exoplayer.setPlayWhenReady(true);
    }

    @Override
    void stopStream() {
        // stop keeps the player usable, so a later startStream can prepare it again.
        exoplayer.stop();
    }

    @Override
    void setStreamPaused(boolean paused) {
        // Pausing through playWhenReady keeps the buffered position, so resuming continues from
        // there.
        exoplayer.setPlayWhenReady(!paused);
    }

    /**
     * The stand-in player has no tracks to choose.
     */
    @Override
    public boolean[] isTracksPresent() {
        return new boolean[]{false, false};
    }

    /**
     * The stream follows onPause and onResume.
     */
    public void onStart() {
    }

    public void onStop() {
    }
}
