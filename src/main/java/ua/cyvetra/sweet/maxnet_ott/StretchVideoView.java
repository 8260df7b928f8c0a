/*
 * Plays channel streams in Android's VideoView and hands everything else to an anonymous
 * PlayerControls built in setParentActivity, which starts, stops and pauses the stream through
 * this view. The prepared and error callbacks feed onStreamResult, and the prepared MediaPlayer is
 * kept for audio track lookups. Every VideoViewInterface method forwards to that controls object,
 * so setParentActivity has to run before any of them. With the UDP proxy on, multicast URLs are
 * rewritten to go through it before playback.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * IPTV player of work modes 0 and 1 (TV boxes). The video fills the canvas whatever its aspect.
 * Everything but the stream is PlayerControls'.
 */
public class StretchVideoView extends VideoView implements VideoViewInterface {
    /**
     * The MediaPlayer of the current stream once it is prepared, else null.
     */
    public MediaPlayer player = null;
    /**
     * These three point at the controls' overlay views, so code holding this view reaches them
     * directly.
     */
    public RelativeLayout contentLayout;
    public LinearLayout epgshortmenuholder;
    public RelativeLayout navmenuholder;
    /**
     * Null until setParentActivity; every delegate below dereferences it.
     */
    private PlayerControls controls;
    private MainActivity activity;
    private TBillConnection billConnection;

    public StretchVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize(0, spec) returns the offered size for EXACTLY and AT_MOST specs, so an
        // AT_MOST 1920 by 1080 spec measures 1920 by 1080 and the video stretches. VideoView's own
        // measuring would keep the video's aspect instead.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    public void setParentActivity(RelativeLayout videocanvas, MainActivity activity, TBillConnection billConnection) {
        this.activity = activity;
        this.billConnection = billConnection;
        // The overlay views are looked up inside videocanvas.
        controls = new PlayerControls(videocanvas, activity, billConnection) {
            @Override
            void startStream(String url) {
                // Cleared first, so track lookups never use the previous stream's MediaPlayer
                // before the new one is prepared.
                player = null;
                setVideoURI(Uri.parse(proxied(url)));
                // VideoView defers the start until the new stream is prepared.
                start();
            }

            @Override
            void stopStream() {
                // stopPlayback releases the MediaPlayer, so the reference is dropped before that.
                player = null;
                stopPlayback();
            }

            @Override
            void setStreamPaused(boolean paused) {
                // this.pause() would go to controls.pause, which calls setStreamPaused again, so
                // the VideoView pause is reached through super.
                if (paused) StretchVideoView.super.pause();
                else start();
            }

            @Override
            public boolean[] isTracksPresent() {
                // The anonymous class would otherwise need its own track count; it uses the outer
                // view's.
                return StretchVideoView.this.isTracksPresent();
            }
        };
        contentLayout = controls.contentLayout;
        epgshortmenuholder = controls.epgshortmenuholder;
        navmenuholder = controls.navmenuholder;
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The saved track is applied before onStreamResult, so the stream is reported
                // ready with its audio already chosen.
                player = mp;
                selectSavedTrack();
                controls.onStreamResult(true);
            }
        });
        // Handled here, so VideoView shows no error dialog of its own.
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Marks the stream not ready and lifts the wait state, so the bar hides on its
                // timer.
                controls.onStreamResult(false);
                return true;
            }
        });
    }

    /**
     * With the UDP proxy on, udp://@239.1.1.1:1234 plays as <udpProxyUrl>/udp/239.1.1.1:1234.
     * The address:port form that the dialog asks for gets http://.
     */
    private String proxied(String url) {
        // Any other URL, or the proxy off, plays unchanged.
        if (activity.udpProxyUsed != 1 || !url.startsWith("udp://@")) return url;
        String proxy = activity.udpProxyUrl.contains("://") ? activity.udpProxyUrl : "http://" + activity.udpProxyUrl;
        return proxy.replaceAll("/+$", "") + "/udp/" + url.substring("udp://@".length());
    }

    /**
     * Selects the audio track saved for the channel ("65535" is the default track). The language
     * is taken from TrackInfo the way TLeftDrawer.raiseaudiodialog takes it when it saves the choice.
     */
    private void selectSavedTrack() {
        // getLastPlayedChannel returns an unclamped value on an empty list, so an index lookup is
        // only safe once the list is in.
        if (billConnection.channelList.isEmpty()) return;
        String track = billConnection.channelList.get(controls.getLastPlayedChannel()).selectedTrack;
        // No saved choice: the stream keeps its default audio.
        if (track.equals("65535")) return;
        // getTrackInfo and selectTrack throw IllegalStateException when the player is in the wrong
        // state; the saved track is then just not applied.
        try {
            MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
            for (int ii = 0; ii < tracks.length; ii++) {
                // If toString reads like TrackInfo{type=AUDIO, language=ukr}, the first replace
                // leaves ukr} and the second leaves ukr.
                if (tracks[ii].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
                        && track.equals(tracks[ii].toString().replaceAll(".*language=", "").replaceAll("\\}.*", ""))) {
                    // The first audio track with that language wins.
                    player.selectTrack(ii);
                    return;
                }
            }
        } catch (RuntimeException ignored) {}
    }

    /**
     * {audio tracks exist, more than one to choose}.
     */
    @Override
    public boolean[] isTracksPresent() {
        // Stays 0 before a stream is prepared, giving {false, false}.
        int audio = 0;
        if (player != null) {
            try {
                for (MediaPlayer.TrackInfo info : player.getTrackInfo()) {
                    if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) audio++;
                }
            } catch (RuntimeException ignored) {}
        }
        // One audio track gives {true, false}; two or more give {true, true}.
        return new boolean[]{audio > 0, audio > 1};
    }

    /**
     * The host activity forwards its lifecycle here: onPause stops the stream, and onResume
     * replays the last channel once setFirstStarted(true) has been called.
     */
    public void onPause() {controls.onPause();}
    public void onResume() {controls.onResume();}

    // The rest of VideoViewInterface is PlayerControls'. pause() is the interface's: it also
    // stands for VideoView.pause(), which setStreamPaused reaches through super.
    @Override public void pause() {controls.pause();}
    @Override public void setLastPlayedChannel(int channel) {controls.setLastPlayedChannel(channel);}
    @Override public int getLastPlayedChannel() {return controls.getLastPlayedChannel();}
    @Override public void setLastPlayedChannelId(int id) {controls.setLastPlayedChannelId(id);}
    @Override public int getLastPlayedChannelId() {return controls.getLastPlayedChannelId();}
    @Override public void setLastPlayedChannelOld(int channel) {controls.setLastPlayedChannelOld(channel);}
    @Override public void incrementLastPlayedChannelOld() {controls.incrementLastPlayedChannelOld();}
    @Override public void decrementLastPlayedChannel() {controls.decrementLastPlayedChannel();}
    @Override public void decrementLastPlayedChannelOld() {controls.decrementLastPlayedChannelOld();}
    @Override public int getLastPlayedChannelOld() {return controls.getLastPlayedChannelOld();}
    @Override public void incrementLastPlayedChannel() {controls.incrementLastPlayedChannel();}
    @Override public boolean getNeedPrintShortStb() {return controls.getNeedPrintShortStb();}
    @Override public void prevHandler(boolean allowReview, boolean reopenSubtitles) {controls.prevHandler(allowReview, reopenSubtitles);}
    @Override public void nextHandler(boolean allowReview, boolean closeTracks) {controls.nextHandler(allowReview, closeTracks);}
    @Override public boolean getIsPlaying() {return controls.getIsPlaying();}
    @Override public boolean getTopMenuNohideRequest() {return controls.getTopMenuNohideRequest();}
    @Override public void setTopMenuNohideRequest(boolean requestState) {controls.setTopMenuNohideRequest(requestState);}
    @Override public void handleUpDownMargins() {controls.handleUpDownMargins();}
    @Override public void initReview() {controls.initReview();}
    @Override public void swapHandler() {controls.swapHandler();}
    @Override public void setFirstStarted(boolean started) {controls.setFirstStarted(started);}
    @Override public void setCurChannel(boolean change_channel, boolean animate_last_channel) {controls.setCurChannel(change_channel, animate_last_channel);}
    @Override public void drawtopbar(boolean initview) {controls.drawtopbar(initview);}
    @Override public void showNavMenu(boolean vis, boolean saveState) {controls.showNavMenu(vis, saveState);}
    @Override public boolean getCurWaitState() {return controls.getCurWaitState();}
    @Override public void playCurrentChannel() {controls.playCurrentChannel();}
    @Override public void setSurface() {controls.setSurface();}
    @Override public void playPauseHandler(boolean allowReview) {controls.playPauseHandler(allowReview);}
    @Override public void drawEpgShort(boolean isCommonView, int viewMode) {controls.drawEpgShort(isCommonView, viewMode);}
    @Override public void printShortEpg(TBillConnection.TChannelList epg_channel) {controls.printShortEpg(epg_channel);}
    @Override public void orientationChange(Configuration newConfig) {controls.orientationChange(newConfig);}
    @Override public int getCurOrientation() {return controls.getCurOrientation();}
    @Override public void stopAllHandlers() {controls.stopAllHandlers();}
    @Override public void toggleMediaControl(boolean value, boolean setWaitState, boolean fromOnTouch) {controls.toggleMediaControl(value, setWaitState, fromOnTouch);}
    @Override public void resetHideMediaControl() {controls.resetHideMediaControl();}
    @Override public TextView getCurEpg() {return controls.getCurEpg();}
    @Override public TextView getEpgprogressstart() {return controls.getEpgprogressstart();}
    @Override public TextView getEpgprogressend() {return controls.getEpgprogressend();}
    @Override public TextView getChannelindex() {return controls.getChannelindex();}
    @Override public boolean getEpgshortmenuholderstarted() {return controls.getEpgshortmenuholderstarted();}
}
