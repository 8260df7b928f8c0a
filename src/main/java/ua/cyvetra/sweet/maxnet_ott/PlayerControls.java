package ua.cyvetra.sweet.maxnet_ott;

import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * What both players share: the overlay of player_overlay.xml (top bar, nav bar, short EPG),
 * channel switching and the controls timing. Exoplayer extends it. StretchVideoView is a VideoView,
 * so it holds one and passes its VideoViewInterface calls on. A subclass only starts, stops and
 * pauses the stream, and reports the outcome through onStreamResult.
 */
abstract class PlayerControls implements VideoViewInterface {
    /**
     * How long the top bar stays after it was shown or reset.
     */
    private static final int HIDE_CONTROLS_AFTER = 5000;

    final MainActivity activity;
    final TBillConnection billConnection;

    /**
     * The top bar, R.id.toolbarheader.
     */
    public RelativeLayout contentLayout;
    public LinearLayout epgshortmenuholder;
    /**
     * The nav bar, R.id.navmenu.
     */
    public RelativeLayout navmenuholder;
    private TextView channelIndex;
    private TextView curEpg;
    private TextView epgProgressStart;
    private TextView epgProgressEnd;
    private TextView channelParent;
    private ProgressBar epgProgress;
    private ListView epgShortList;

    private int lastPlayedChannel;
    private int lastPlayedChannelOld;
    private int lastPlayedChannelId = 0;
    private boolean firstStarted = false;
    private boolean streamReady = false;
    private boolean paused = false;
    /**
     * Set while a channel is starting: the top bar stays until the stream answers.
     */
    private boolean waitState = false;
    private boolean topMenuNohideRequest = false;
    private boolean epgShortStarted = false;
    private int orientation;
    /**
     * The channel the EPG panel was opened for.
     */
    private TBillConnection.TChannelList epgPanelChannel = null;

    private Handler hideHandler = new Handler();
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            toggleMediaControl(false, false, false);
        }
    };

    /**
     * overlay holds the views of player_overlay.xml.
     */
    PlayerControls(View overlay, MainActivity activity, TBillConnection billConnection) {
        this.activity = activity;
        this.billConnection = billConnection;
        contentLayout = overlay.findViewById(R.id.toolbarheader);
        epgshortmenuholder = overlay.findViewById(R.id.epgshortmenuholder);
        navmenuholder = overlay.findViewById(R.id.navmenu);
        channelIndex = overlay.findViewById(R.id.channelindex);
        curEpg = overlay.findViewById(R.id.curepg);
        epgProgressStart = overlay.findViewById(R.id.epgprogressstart);
        epgProgressEnd = overlay.findViewById(R.id.epgprogressend);
        channelParent = overlay.findViewById(R.id.channelparent);
        epgProgress = overlay.findViewById(R.id.epgprogress);
        epgShortList = overlay.findViewById(R.id.epgshortlist);
        // The hamburger and its word are for touch screens only.
        overlay.findViewById(R.id.menubutton).setVisibility(activity.isStb ? View.GONE : View.VISIBLE);
        overlay.findViewById(R.id.menuword).setVisibility(activity.isStb ? View.GONE : View.VISIBLE);
        // Starts on the channel restored from the settings, so it is saved back unchanged when
        // the app pauses before the list is in.
        lastPlayedChannel = billConnection.currentChannel;
        lastPlayedChannelOld = billConnection.currentChannel;
        orientation = activity.getResources().getConfiguration().orientation;
    }

    abstract void startStream(String url);

    abstract void stopStream();

    abstract void setStreamPaused(boolean paused);

    /**
     * The stream of the playing channel answered: ready, or failed.
     */
    void onStreamResult(boolean ready) {
        streamReady = ready;
        waitState = false;
        resetHideMediaControl();
    }

    private void playLastPlayedChannel() {
        ArrayList<TBillConnection.TChannelList> list = billConnection.channelList;
        if (list.isEmpty()) return;
        streamReady = false;
        paused = false;
        startStream(list.get(getLastPlayedChannel()).channelUrl);
        toggleMediaControl(true, true, false);
    }

    public void onPause() {
        stopStream();
        streamReady = false;
    }

    public void onResume() {
        if (firstStarted) playLastPlayedChannel();
    }

    @Override
    public void setFirstStarted(boolean started) {
        firstStarted = started;
    }

    /**
     * Nothing to do: the stand-in player renders nothing and the VideoView owns its surface.
     */
    @Override
    public void setSurface() {
    }

    @Override
    public void playCurrentChannel() {
        // The list has just come in: there is no previous channel yet.
        lastPlayedChannel = billConnection.currentChannel;
        lastPlayedChannelOld = billConnection.currentChannel;
        setCurChannel(true, false);
    }

    /**
     * Plays billConnection.currentChannel. Both flags are accepted as the callers pass them; the
     * top bar shows either way.
     */
    @Override
    public void setCurChannel(boolean change_channel, boolean animate_last_channel) {
        ArrayList<TBillConnection.TChannelList> list = billConnection.channelList;
        if (billConnection.currentChannel < 0 || billConnection.currentChannel >= list.size()) return;
        if (billConnection.currentChannel != lastPlayedChannel) lastPlayedChannelOld = lastPlayedChannel;
        lastPlayedChannel = billConnection.currentChannel;
        TBillConnection.TChannelList channel = list.get(lastPlayedChannel);
        lastPlayedChannelId = channel.channelId;
        playLastPlayedChannel();
        channel.loadFullEpg();
        drawtopbar(false);
        billConnection.logswitchchannel();
        refreshDrawerList();
    }

    @Override
    public void nextHandler(boolean allowReview, boolean closeTracks) {
        stepChannel(1);
    }

    @Override
    public void prevHandler(boolean allowReview, boolean reopenSubtitles) {
        stepChannel(-1);
    }

    /**
     * With the drawer open (TV box browsing) only the highlighted row moves, so parent and
     * blocked rows can still be reached and pressed. With it closed the channels that
     * checkChannelIsNoParent skips are passed and the channel plays.
     */
    private void stepChannel(int step) {
        int size = billConnection.channelList.size();
        if (size == 0) return;
        billConnection.currentChannel = ((billConnection.currentChannel + step) % size + size) % size;
        if (activity.leftDrawer != null && activity.leftDrawer.mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            refreshDrawerList();
            activity.leftDrawer.mDrawerList.smoothScrollToPosition(billConnection.currentChannel);
            return;
        }
        billConnection.checkChannelIsNoParent(step > 0);
        setCurChannel(true, false);
    }

    @Override
    public void swapHandler() {
        if (lastPlayedChannelOld == lastPlayedChannel || lastPlayedChannelOld >= billConnection.channelList.size()) return;
        billConnection.currentChannel = lastPlayedChannelOld;
        setCurChannel(true, false);
    }

    private void refreshDrawerList() {
        if (activity.leftDrawer == null) return;
        ListAdapter adapter = activity.leftDrawer.mDrawerList.getAdapter();
        if (adapter instanceof BaseAdapter) ((BaseAdapter) adapter).notifyDataSetChanged();
    }

    @Override
    public void playPauseHandler(boolean allowReview) {
        if (paused) {
            paused = false;
            setStreamPaused(false);
        } else pause();
    }

    @Override
    public void pause() {
        paused = true;
        setStreamPaused(true);
    }

    @Override
    public boolean getIsPlaying() {
        return streamReady && !paused;
    }

    /**
     * Stays a valid channelList index once the list is in. Before that it is the channel restored
     * from the settings.
     */
    @Override
    public int getLastPlayedChannel() {
        int size = billConnection.channelList.size();
        if (size == 0) return lastPlayedChannel;
        return Math.max(0, Math.min(lastPlayedChannel, size - 1));
    }

    @Override
    public void setLastPlayedChannel(int channel) {
        lastPlayedChannel = channel;
    }

    @Override
    public void incrementLastPlayedChannel() {
        lastPlayedChannel++;
    }

    @Override
    public void decrementLastPlayedChannel() {
        lastPlayedChannel--;
    }

    @Override
    public int getLastPlayedChannelOld() {
        return lastPlayedChannelOld;
    }

    @Override
    public void setLastPlayedChannelOld(int channel) {
        lastPlayedChannelOld = channel;
    }

    @Override
    public void incrementLastPlayedChannelOld() {
        lastPlayedChannelOld++;
    }

    @Override
    public void decrementLastPlayedChannelOld() {
        lastPlayedChannelOld--;
    }

    @Override
    public int getLastPlayedChannelId() {
        return lastPlayedChannelId;
    }

    @Override
    public void setLastPlayedChannelId(int id) {
        lastPlayedChannelId = id;
    }

    /**
     * May be called from a timer thread, so the drawing runs on the UI thread. initview also
     * moves an expired programme of the playing channel on (loadFullEpg redraws when done), and
     * refills the open EPG panel for the channel it shows.
     */
    @Override
    public void drawtopbar(final boolean initview) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<TBillConnection.TChannelList> list = billConnection.channelList;
                if (list.isEmpty()) return;
                int index = getLastPlayedChannel();
                TBillConnection.TChannelList channel = list.get(index);
                long now = System.currentTimeMillis() / 1000 - billConnection.ettTimeByPhone + billConnection.ettTimeByServer;
                boolean hasEpg = !channel.epgStart.equals("null") && !channel.epgEnd.equals("null");
                if (initview) {
                    if (hasEpg && Long.valueOf(channel.epgEnd) < now) channel.loadFullEpg();
                    // TLeftDrawer.openEpg draws with initview just before it shows the EPG panel.
                    // The panel lists the highlighted channel when opened from the drawer, else
                    // the playing one, as openEpg names it.
                    TLeftDrawer drawer = activity.leftDrawer;
                    if (drawer != null && drawer.epgMenuOpened && drawer.epgMenuLayout.getVisibility() != View.VISIBLE) {
                        int shown = drawer.openDrawer ? billConnection.currentChannel : index;
                        if (shown < list.size()) {
                            epgPanelChannel = list.get(shown);
                            printShortEpg(epgPanelChannel);
                        }
                    }
                }
                // Digits being typed stay in the index until the switch runs.
                if (activity.leftDrawer == null || activity.leftDrawer.numpressedstr.isEmpty())
                    channelIndex.setText(String.valueOf(channelNumber(index)));
                channelParent.setVisibility(channel.isParent ? View.VISIBLE : View.INVISIBLE);
                curEpg.setText(hasEpg ? channel.epgShort : "");
                epgProgressStart.setText(hasEpg ? channel.epgStartStr : "");
                epgProgressEnd.setText(hasEpg ? channel.epgEndStr : "");
                int progress = 0;
                if (hasEpg) {
                    long start = Long.valueOf(channel.epgStart);
                    long end = Long.valueOf(channel.epgEnd);
                    if (end > start) progress = (int) Math.max(0, Math.min(100, (now - start) * 100 / (end - start)));
                }
                epgProgress.setProgress(progress);
            }
        });
    }

    /**
     * The number ChannsAdapter shows for the channel: rows after the favourites count from 1, and
     * a favourite row takes the number of the same channel further down.
     */
    private int channelNumber(int index) {
        ArrayList<TBillConnection.TChannelList> list = billConnection.channelList;
        int favcount = billConnection.favcount;
        if (index < favcount) {
            for (int i = favcount; i < list.size(); i++) {
                if (list.get(i) == list.get(index)) return i - favcount + 1;
            }
        }
        return index - favcount + 1;
    }

    /**
     * value shows or hides the top bar. setWaitState keeps it shown until the stream answers,
     * otherwise it hides after HIDE_CONTROLS_AFTER. A tap on the screen toggles it.
     */
    @Override
    public void toggleMediaControl(boolean value, boolean setWaitState, boolean fromOnTouch) {
        if (fromOnTouch && contentLayout.getVisibility() == View.VISIBLE) value = false;
        waitState = value && setWaitState;
        contentLayout.setVisibility(value ? View.VISIBLE : View.GONE);
        resetHideMediaControl();
    }

    @Override
    public void resetHideMediaControl() {
        hideHandler.removeCallbacks(hideRunnable);
        if (!waitState && contentLayout.getVisibility() == View.VISIBLE) hideHandler.postDelayed(hideRunnable, HIDE_CONTROLS_AFTER);
    }

    @Override
    public boolean getCurWaitState() {
        return waitState;
    }

    /**
     * The drawer's own calls (saveState) show the bar only where the top menu setting allows it:
     * always when it is on, else on the first channel. A no-hide request keeps it shown.
     */
    @Override
    public void showNavMenu(boolean vis, boolean saveState) {
        if (vis && saveState && !activity.topMenuIsEnabled && billConnection.currentChannel != 0) vis = false;
        if (!vis && topMenuNohideRequest) return;
        navmenuholder.setVisibility(vis ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean getTopMenuNohideRequest() {
        return topMenuNohideRequest;
    }

    @Override
    public void setTopMenuNohideRequest(boolean requestState) {
        topMenuNohideRequest = requestState;
    }

    /**
     * isCommonView shows the short EPG for channel index viewMode, with what is known at once,
     * and starts its loadFullEpg, which prints it again when done. false hides it.
     */
    @Override
    public void drawEpgShort(boolean isCommonView, int viewMode) {
        epgShortStarted = isCommonView;
        epgshortmenuholder.setVisibility(isCommonView ? View.VISIBLE : View.GONE);
        if (!isCommonView || viewMode < 0 || viewMode >= billConnection.channelList.size()) return;
        TBillConnection.TChannelList channel = billConnection.channelList.get(viewMode);
        printShortEpg(channel);
        channel.loadFullEpg();
    }

    @Override
    public boolean getEpgshortmenuholderstarted() {
        return epgShortStarted;
    }

    /**
     * Every finished EPG load prints, so the EPG panel's list is ready whenever it opens.
     */
    @Override
    public boolean getNeedPrintShortStb() {
        return true;
    }

    /**
     * Fills the short EPG and the EPG panel's list (R.id.epglist) with the channel's programmes,
     * a date header row before each new day, or one header with an empty date when there is
     * none.
     */
    @Override
    public void printShortEpg(TBillConnection.TChannelList epg_channel) {
        if (epg_channel == null) return;
        ArrayList<TBillConnection.TChannelList.TEpgList> rows = new ArrayList<>();
        String date = null;
        for (TBillConnection.TChannelList.TEpgList item : new ArrayList<>(epg_channel.epgList)) {
            if (!item.epgStartDate.equals(date)) {
                TBillConnection.TChannelList.TEpgList header = epg_channel.new TEpgList(item.epgStart, item.epgEnd, "");
                header.firstRecord = true;
                rows.add(header);
                date = item.epgStartDate;
            }
            rows.add(item);
        }
        if (rows.isEmpty()) {
            TBillConnection.TChannelList.TEpgList header = epg_channel.new TEpgList("", "", "");
            header.firstRecord = true;
            rows.add(header);
        }
        epgShortList.setAdapter(new EpgAdapter(activity, rows));
        // While the EPG panel is shown it keeps listing its own channel.
        TLeftDrawer drawer = activity.leftDrawer;
        if (drawer != null && drawer.epgMenuOpened && drawer.epgMenuLayout.getVisibility() == View.VISIBLE
                && epg_channel != epgPanelChannel) return;
        ListView epgList = activity.findViewById(R.id.epglist);
        if (epgList != null) epgList.setAdapter(new EpgAdapter(activity, rows));
    }

    /**
     * Keeps the orientation and puts the nav bar and the short EPG beside the drawer.
     */
    @Override
    public void orientationChange(Configuration newConfig) {
        orientation = newConfig.orientation;
        if (activity.leftDrawer == null) return;
        int drawerWidth = activity.leftDrawer.leftDrawerHolder.getLayoutParams().width;
        ((RelativeLayout.LayoutParams) navmenuholder.getLayoutParams()).setMarginStart(drawerWidth);
        ((RelativeLayout.LayoutParams) epgshortmenuholder.getLayoutParams()).setMarginStart(drawerWidth);
        navmenuholder.requestLayout();
        epgshortmenuholder.requestLayout();
    }

    @Override
    public int getCurOrientation() {
        return orientation;
    }

    @Override
    public void handleUpDownMargins() {
        if (activity.leftDrawer != null) activity.leftDrawer.mDrawerList.requestLayout();
    }

    @Override
    public void stopAllHandlers() {
        hideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * No behaviour in this build.
     */
    @Override
    public void initReview() {
    }

    @Override
    public TextView getCurEpg() {
        return curEpg;
    }

    @Override
    public TextView getEpgprogressstart() {
        return epgProgressStart;
    }

    @Override
    public TextView getEpgprogressend() {
        return epgProgressEnd;
    }

    @Override
    public TextView getChannelindex() {
        return channelIndex;
    }
}
