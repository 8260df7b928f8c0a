/*
 * Contract between the left drawer menus and the video view. It covers last played channel
 * bookkeeping (index, id and an older index, with increment and decrement helpers), playback and
 * pause control, top menu and media control visibility, EPG drawing, orientation changes, and
 * access to the EPG progress and channel index text views. ChannelsTopMenuAdapter reads
 * getLastPlayedChannel to look up an entry in channelList.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.res.Configuration;
import android.widget.TextView;

public interface VideoViewInterface {
    /**
     * The index stored here is used directly as a channelList position by ChannelsTopMenuAdapter,
     * so it must stay within that list's bounds.
     */
    void setLastPlayedChannel(int channel);
    int getLastPlayedChannel();
    void setLastPlayedChannelId(int id);
    int getLastPlayedChannelId();
    void setLastPlayedChannelOld(int channel);
    void incrementLastPlayedChannelOld();
    void decrementLastPlayedChannel();
    void decrementLastPlayedChannelOld();
    boolean getNeedPrintShortStb();
    void prevHandler(boolean allowReview, boolean reopenSubtitles);

    int getLastPlayedChannelOld();
    void incrementLastPlayedChannel();

    boolean getIsPlaying();
    boolean getTopMenuNohideRequest();
    void setTopMenuNohideRequest(boolean requestState);
    void handleUpDownMargins();
    void initReview();
    void swapHandler();
    void setFirstStarted(boolean started);
    void setCurChannel(boolean change_channel, boolean animate_last_channel);
    void pause();//on pause
    void drawtopbar(boolean initview);
    void nextHandler(boolean allowReview, boolean closeTracks);
    void showNavMenu(boolean vis, boolean saveState);
    boolean getCurWaitState();
    void playCurrentChannel();
    void setSurface();
    void playPauseHandler(boolean allowReview); //pause/play
    void drawEpgShort( boolean isCommonView, int viewMode);//draw epg short
    void printShortEpg(TBillConnection.TChannelList epg_channel);//print short epg
    boolean[] isTracksPresent();
    void orientationChange(Configuration newConfig);//change orientation
    int getCurOrientation();
    void stopAllHandlers();//stop all update timers/handlers
    void toggleMediaControl(boolean value , boolean setWaitState, boolean fromOnTouch);
    void resetHideMediaControl();
    TextView getCurEpg();
    TextView getEpgprogressstart();
    TextView getEpgprogressend();
    TextView getChannelindex();
    boolean getEpgshortmenuholderstarted();
}
