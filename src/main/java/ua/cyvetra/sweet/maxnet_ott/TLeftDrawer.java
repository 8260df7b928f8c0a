/*
 * Runs the player's left channel drawer, its top navigation bar and the menus and dialogs layered
 * over the video, turning remote keys and touch taps into channel switches, menu moves and saved
 * settings. The constructor binds the views of MainActivity and registers itself as leftDrawer on
 * the shared TBillConnection, whose channelList, currentChannel and favcount are read and
 * rewritten throughout. onButtonDown is the hub: it restarts the idle shutdown timer, then routes
 * each key by which overlay flag is set, or by whether the drawer is open. Periodic work runs on
 * Timers that hand off to the UI thread, and network work runs in AsyncTasks that null their field
 * in this class when done, which keeps a second one of the same kind from starting while one is
 * pending.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Comparator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class TLeftDrawer {
    /**
     * Delay between showing the idle shutdown dialog and pauseRunnable pausing playback when
     * nobody answers: 50*1000 = 50000 ms.
     */
    private static final int SHUTDOWN_AFTER = 50*1000; //milli sec
    /**
     * Both flags are filled by checkistrackpresent from isTracksPresent(); showSelTrack decides
     * whether key navigation in the channel menu skips the select-track row and counts it as
     * hidden.
     */
    boolean showSelTrack = false;
    boolean enableSelTrack = false;
    /**
     * Created anew in each onResumeListener, and cancelled in onPauseListener and closeApp.
     */
    private Timer refreshEpgTimer = null;
    private EpgRefreshTask epgRefreshTask = null;
    private UpdateApkTask updateApkTask = null;
    /**
     * Created by startSaveFav in the constructor, and cancelled by closeApp.
     */
    private Timer saveFavTimer = null;
    private SaveFavTask saveFavTask = null;
    /**
     * The six nav bar buttons, in the order epg, play/pause, last channel, favourite, exit, menu.
     * Button i gets tag i+1, so navMenuPosition 1 to 6 selects one of them and 0 selects none.
     */
    private AppCompatImageView[] navbuttons = new AppCompatImageView[]{null, null, null, null, null, null};
    /**
     * Which nav button has remote focus: 0 means the channel list has it, and 1 to 6 index
     * navbuttons one-based, as drawNavMenu draws them.
     */
    int navMenuPosition = 0;
    private LoadInfoTask loadInfoTask = null;
    /**
     * Digits typed on the remote so far, at most three; chSwitcherRunnable reads and clears them 2
     * seconds after the last digit.
     */
    String numpressedstr ="";
    /**
     * Set by openEpg(true) when the EPG is opened from the drawer; closeEpg then reopens the
     * drawer, and the SETTLING state restores epgCurrentChannel and clears the flag.
     */
    boolean openDrawer = false;
    /**
     * Non-null only while the idle shutdown dialog is on screen, which keeps raiseShutdownDialog
     * from stacking a second one.
     */
    private AlertDialog shutdowndialog = null;
    private AlertDialog AlertUpdateDialog = null;

    TBillConnection billConnection;
    public MainActivity activity;
    CustomDrawerLayout mDrawerLayout;
    NoBtnListView mDrawerList;
    LinearLayout leftDrawerHolder;
    LinearLayout leftDrawerHeader;
    LinearLayout tvMenuHolder;
    ListView tvMenuList;
    private TvMenuAdapter tvadapter;
    LinearLayout channelsMenu;
    LinearLayout channelsTopMenu;
    ListView channelsMenuList;
    ChannelsMenuAdapter channelmenuadapter;
    ListView channelsTopMenuList;
    ChannelsTopMenuAdapter channeltopmenuadapter;
    LinearLayout epgMenuLayout;
    LinearLayout manualMenuLayout;
    private LinearLayout infoMenuLayout;
    private ScrollView manualScroll;
    private ScrollView infoScroll;
    private ListView epgMenuList;
    private TextView programName;
    private Exoplayer videoView;
    private StretchVideoView videoViewMCast;
    private CustomApp customApp;

    /**
     * Last password typed in the auth dialog; submitPassword sends it again when called with
     * prevpressed "1" instead of the value passed in.
     */
    private String passwordback = "";

    /**
     * One flag per overlay. onButtonDown checks them in the order EPG, TV menu, channel menu, top
     * channel menu, manual, info, and the first handler that matches the key returns.
     */
    boolean tvMenuOpened = false;
    boolean epgMenuOpened = false;
    boolean channelsMenuOpened = false;
    boolean channelsTopMenuOpened = false;
    boolean manualMenuOpened = false;
    boolean infoMenuOpened = false;

    boolean chListIsScrolling = false;

    /**
     * Row selection for the three menus is kept here by hand, because remote keys move it by index
     * rather than through view focus.
     */
    int tvMenuListSelPos = 0;
    int channelsMenuListSelPos = 0;
    int channelsTopMenuListSelPos = 0;

    /**
     * True during the one second after a first Back press with nothing open; a second Back inside
     * that window closes the app.
     */
    private boolean mRecentlyBackPressed = false;
    /**
     * Channel that was current when openEpg ran; the drawer restores it as currentChannel when it
     * reopens after the EPG.
     */
    private int epgCurrentChannel = 0;
    private Handler mExitHandler = new Handler();
    /**
     * Posted one second after the first Back press: it shows the double-press hint and ends the
     * window, so the next Back starts the count over.
     */
    private Runnable mExitRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(activity, R.string.dblclkforexit, Toast.LENGTH_SHORT ).show();
            mRecentlyBackPressed = false;
        }
    };


    private Handler shutdownHandler = new Handler();
    /**
     * Fires after shutdownTimer minutes of no keys, raises the idle dialog and re-arms itself for
     * another period; for example shutdownTimer 120 gives 120*60*1000 = 7200000 ms.
     */
    private Runnable shutdownRunnable = new Runnable() {
        @Override
        public void run() {
            raiseShutdownDialog(false);
            if (billConnection.shutdownTimer > 0) shutdownHandler.postDelayed(shutdownRunnable, billConnection.shutdownTimer * 60 * 1000);
        }
    };


    private Handler pauseHandler = new Handler();
    /**
     * Runs SHUTDOWN_AFTER after the idle dialog appears with no answer: the quiet call dismisses
     * the dialog and cancels this runnable, then playback is paused.
     */
    private Runnable pauseRunnable = new Runnable() {
        @Override
        public void run() {
            raiseShutdownDialog(true);
            getVideoView().pause();
        }
    };

    private Handler chSwitcherHandler = new Handler();
    /**
     * Turns the typed digits into a channel index. The number counts channels after the favourites
     * block, so favcount is added: with favcount 3 and "5" typed, curchannel becomes 8 and index 7
     * is played. "0" is treated as 1, the first channel after the favourites. A number past the
     * end, or the channel already current, switches nothing, but the buffer is still cleared and
     * the top bar redrawn.
     */
    private Runnable chSwitcherRunnable = new Runnable() {
        @Override
        public void run() {
            // numpressedstr is never empty here, because the runnable is only posted right after a
            // digit is appended.
            int curchannel = Integer.valueOf(numpressedstr);
            if (curchannel == 0)curchannel = 1;
            curchannel = curchannel + billConnection.favcount;

            if ((curchannel <= billConnection.channelList.size()) && (billConnection.currentChannel != curchannel - 1)) {
                billConnection.currentChannel = curchannel - 1;
                billConnection.checkChannelIsNoParent(true);
                try {
                    ((ChannsAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
                } catch (Exception ignored) {}
                // Scrolls the drawer list to the new channel before setCurChannel starts playing
                // it.
                mDrawerList.setSelection(billConnection.currentChannel);
                getVideoView().setCurChannel(true,false);
            }
            // Cleared on every run, so the next digit starts a new number.
            numpressedstr = "";
            getVideoView().drawtopbar(false);
            getVideoView().resetHideMediaControl();
        }
    };

    private Handler epgHandler = new Handler();
    /**
     * Posted 300 ms after each channel move in the drawer, after removing the earlier post, so
     * quick repeated presses draw the short EPG only once, for the channel the user stops on.
     */
    private Runnable epgRunnable = new Runnable() {
        @Override
        public void run() {
            getVideoView().drawEpgShort(true,billConnection.currentChannel);
        }
    };


    /**
     * Wires the drawer, nav bar and menus to the activity's views and registers with the
     * connection as its leftDrawer. STB builds force landscape. Other builds shift the channel
     * index to clear the menu button.
     */
    TLeftDrawer(MainActivity curActivity) {
        // The video view is chosen per call by getVideoView from opermode, so both players are
        // kept here: the Exoplayer from the activity and the StretchVideoView from the layout.
        activity = curActivity;
        videoView = activity.player;
        videoViewMCast = activity.findViewById(R.id.videoView);
        customApp = (CustomApp)activity.getApplicationContext();
        billConnection = customApp.getBillConnection();
        // Registering here lets TBillConnection call back into this drawer.
        billConnection.leftDrawer = this;

        if (activity.isStb) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else { //do not overlap topbar and menu button
            ((RelativeLayout.LayoutParams)getVideoView().getChannelindex().getLayoutParams()).setMarginEnd((int)customApp.getResources().getDimension(R.dimen.margin_end_ching));
        }


        mDrawerLayout = activity.findViewById(R.id.drawer_layout);
        // While this lock mode is set, toggleLeftDrawer, openLeftDrawer and closeLeftDrawer all
        // return at once without moving the drawer.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerLayout.setScrimColor(Color.TRANSPARENT); //to avoid blackout menu background when drawers is open
        mDrawerList = activity.findViewById(R.id.left_drawerlist);

        leftDrawerHolder = activity.findViewById(R.id.left_drawer);
        leftDrawerHolder.getLayoutParams().width = activity.left_drawer_width;
        ((TextViewPlus)activity.findViewById(R.id.leftdrawerlisttext)).setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_22);

        RelativeLayout navMenu = activity.findViewById(R.id.navmenu);
        // A click listener that does nothing makes the nav bar background take taps itself, so
        // they do not reach the views beneath it.
        navMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //consume
            }
        });
        navbuttons[0] = activity.findViewById(R.id.epgbutton);
        navbuttons[1] = activity.findViewById(R.id.playpausebutton);
        navbuttons[2] = activity.findViewById(R.id.lastchanbutton);
        navbuttons[3] = activity.findViewById(R.id.favbutton);
        navbuttons[4] = activity.findViewById(R.id.exitbutton);
        navbuttons[5] = activity.findViewById(R.id.navmenubutton);
        // Each button's tag is its one-based position; a tap selects that button and replays it as
        // the centre key, so taps and remote presses share the nav-menu branch of onButtonDown.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navMenuPosition = (int)v.getTag();
                drawNavMenu();
                onButtonDown(KeyEvent.KEYCODE_DPAD_CENTER);

            }
        };
        // The tag is set before ii is incremented, so the listener at ii-1 goes on the same
        // button: on the first pass navbuttons[0] gets tag 1 and the listener.
        int ii = 0;
        while (ii < navbuttons.length) {
            navbuttons[ii].setTag(ii+1);
            ii++;
            navbuttons[ii - 1].setOnClickListener(listener);
        }


        leftDrawerHeader = activity.findViewById(R.id.left_drawer_header);

        // The first child of the drawer holder is its header; on STB its height becomes
        // wrap-content, and its second child is the text scaled for the big font.
        LinearLayout drawerHeader = (LinearLayout)leftDrawerHolder.getChildAt(0);

        // The width may be assigned up to three times and the last assignment wins:
        // left_drawer_width, then menu_width_tv on STB, then menu_width_tv_big when the big font
        // is on, on any device.
        leftDrawerHolder.getLayoutParams().width = activity.left_drawer_width;
        if (activity.isStb) {
            leftDrawerHolder.getLayoutParams().width = activity.menu_width_tv;
            drawerHeader.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            ((RelativeLayout.LayoutParams)getVideoView().getCurEpg().getLayoutParams()).setMargins(0, 0, 0, 0);
            int onedp = (int)activity.getResources().getDimension(R.dimen.onedp);
            ((RelativeLayout.LayoutParams)getVideoView().getEpgprogressend().getLayoutParams()).setMargins(0, 0, 0, onedp);
            ((RelativeLayout.LayoutParams)getVideoView().getEpgprogressstart().getLayoutParams()).setMargins(0, 0, 0, onedp);
        }
        TextViewPlus manualtv = activity.findViewById(R.id.manualtext);
        manualtv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_15);
        // ImageGetter turns each img tag in the manual's HTML into a drawable from the app
        // resources, sized to the text.
        manualtv.setText(Html.fromHtml(activity.getString(R.string.manualbuttonscontent), new ImageGetter(), null));

        // fontSize 1 is the second choice of the font dialog, the big one; each text scaled this
        // way is multiplied by TBillConnection.fontscale.
        if (activity.fontSize == 1) {
            leftDrawerHolder.getLayoutParams().width = activity.menu_width_tv_big;
            TextViewPlus lefttext = (TextViewPlus)drawerHeader.getChildAt(1);
            lefttext.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(lefttext.getTextSize()*TBillConnection.fontscale));
        }

        // Hands the list a reference back to this class.
        mDrawerList.leftDrawer = this;

        tvMenuHolder = activity.findViewById(R.id.tvmenuholder);
        tvMenuList = activity.findViewById(R.id.tvmenu);
        //read options from resources
        String[] options = activity.getResources().getStringArray(R.array.tvmenuvalues);
        tvadapter = new TvMenuAdapter(this, options);
        tvMenuList.setAdapter(tvadapter);
        tvMenuList.setSelection(0);
        tvMenuList.getLayoutParams().width = tvadapter.maxWidth;
        // A click behaves like the centre key on that row: both go through tvMenuClick.
        tvMenuList.setOnItemClickListener(new DrawerItemClickListener() {
            @Override
            public void onItemClick(AdapterView viewParent, View view, int position, long id ) {
                tvMenuClick(position);
            }
        });


        channelsMenu = activity.findViewById(R.id.channelmenu);
        channelsTopMenu = activity.findViewById(R.id.channeltopmenu);
        channelsMenuList = activity.findViewById(R.id.channelmenulist);
        String[] cooptions = activity.getResources().getStringArray(R.array.channelmenuvalues);
        channelmenuadapter = new ChannelsMenuAdapter(this,cooptions);
        channelsMenuList.setAdapter(channelmenuadapter);
        channelsMenuList.setSelection(0);
        channelsMenuList.getLayoutParams().width = channelmenuadapter.maxWidth;
        // A click runs the same path as the centre key, channelMenuClick with the row index.
        channelsMenuList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                channelMenuClick(position);
            }
        });

        channelsTopMenuList = activity.findViewById(R.id.channeltopmenulist);
        String[] cooptions1 = activity.getResources().getStringArray(R.array.channeltopmenuvalues);
        channeltopmenuadapter = new ChannelsTopMenuAdapter(this,cooptions1);
        channelsTopMenuList.setAdapter(channeltopmenuadapter);
        channelsTopMenuList.setSelection(0);
        channelsTopMenuList.getLayoutParams().width = channeltopmenuadapter.maxWidth;
        channelsTopMenuList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                channelTopMenuClick(position);
            }
        });

        TextView channelparentref = activity.findViewById(R.id.channelparent);
        // Only phones and tablets get this left margin on the channel parent label.
        if (!activity.isStb) ((RelativeLayout.LayoutParams)channelparentref.getLayoutParams()).leftMargin = (int)activity.getResources().getDimension(R.dimen.channelparent_margin);

        //epg
        epgMenuLayout = activity.findViewById(R.id.content);
        manualMenuLayout = activity.findViewById(R.id.manualmenu);
        infoMenuLayout = activity.findViewById(R.id.infomenu);
        TextViewPlus tt =  activity.findViewById(R.id.infomenuheader);
        tt.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_28);
        tt = activity.findViewById(R.id.iduserheader);
        tt.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_20);
        tt = activity.findViewById(R.id.fiouserheader);
        tt.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_20);
        tt = activity.findViewById(R.id.balansuserheader);
        tt.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_20);

        manualScroll = activity.findViewById(R.id.manualscroll);
        infoScroll = activity.findViewById(R.id.infoscroll);
        TextViewPlus tv = activity.findViewById(R.id.manualmenuheader);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_28);
        manualScroll.setSmoothScrollingEnabled(true);

        epgMenuList = activity.findViewById(R.id.epglist);
        programName = activity.findViewById(R.id.programname);
        // The big font scales the EPG programme name, the manual header and the manual text by
        // fontscale, the same way as the drawer header.
        if (activity.fontSize == 1) {
            programName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (programName.getTextSize() * TBillConnection.fontscale));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (tv.getTextSize() * TBillConnection.fontscale));
            manualtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (manualtv.getTextSize() * TBillConnection.fontscale));
        }


        // Channel clicks go through DrawerItemClickListener; setLeftAdapter attaches a new one
        // each time it swaps in a new adapter.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // On non-STB builds this margin replaces the one set near the start of the constructor,
        // since the last setMarginEnd wins.
        if (!activity.isStb) ((RelativeLayout.LayoutParams)getVideoView().getChannelindex().getLayoutParams()).setMarginEnd((int)activity.getResources().getDimension(R.dimen.chanindexphone_right_margin));

        //init
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, null, 0, 0) {
            // When the drawer closes, the short EPG is hidden and currentChannel snaps back to the
            // channel actually playing, so browsing the list does not leave the selection on a
            // channel that is not playing.
            public void onDrawerClosed(View view) {
                if(getVideoView().getEpgshortmenuholderstarted())getVideoView().drawEpgShort(false,0);
                billConnection.currentChannel = getVideoView().getLastPlayedChannel();
                try {((ChannsAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();} catch (Exception ignored) {}
            }

            // On SETTLING the list is scrolled so the selected channel sits one row below the top:
            // selection is pos-offset-1. On a phone (offset 0) with last played channel 5 this
            // gives row 4; on STB (offset 1) it gives row 3. At index 0, or 1 on STB, the
            // selection is the channel itself.
            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_SETTLING) {
                    int offset = activity.isStb?1:0;
                    if (!openDrawer) {
                        int pos = getVideoView().getLastPlayedChannel();
                        if ((pos-offset) > 0) { //center view
                            mDrawerList.setSelection(pos-offset-1);
                        } else {
                            mDrawerList.setSelection(pos);
                        }
                    } else {
                        // This branch runs when the drawer reopens after an EPG opened from it:
                        // the flag is consumed and the channel the EPG was opened on becomes
                        // current again.
                        openDrawer = false;
                        billConnection.currentChannel = epgCurrentChannel;
                        if (billConnection.currentChannel-offset > 0) {
                            mDrawerList.setSelection(billConnection.currentChannel-offset-1);
                        } else {
                            mDrawerList.setSelection(billConnection.currentChannel);
                        }
                        try {((ChannsAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();} catch (Exception ignored) {}
                    }
                }
                // On IDLE the nav bar follows the drawer. On close, any channel menus are closed,
                // the nav selection is dropped unless a no-hide request holds it, and the list
                // goes back to currentChannel with selection drawing enabled; on open the no-hide
                // request is cleared.
                if (newState == DrawerLayout.STATE_IDLE) {
                    boolean open = mDrawerLayout.isDrawerOpen(GravityCompat.START); //start is left
                    getVideoView().showNavMenu(open,true);
                    if(!open) {
                        if (channelsMenuOpened) closeChannelsMenu();
                        if (channelsTopMenuOpened) closeChannelsTopMenu();
                        if(!getVideoView().getTopMenuNohideRequest())navMenuPosition = 0;
                        mDrawerList.setSelection(billConnection.currentChannel);
                        try {((ChannsAdapter)mDrawerList.getAdapter()).disableSelection(false);} catch (Exception ignored) {}
                        drawNavMenu();
                    } else {
                        getVideoView().setTopMenuNohideRequest(false);
                    }
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Hamburger button listener
        AppCompatImageView menubutton = activity.findViewById(R.id.menubutton);
        // The hamburger button opens or closes the drawer the same way as the centre key with the
        // drawer closed.
        menubutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLeftDrawer();
            }
        });
        // Starts the five-minute favourites save, then deletes any update package recorded by
        // saveToRemFile on an earlier run.
        startSaveFav();
        removeFileSheduler();
    }

    /**
     * The channel menu is refused while channelList does not yet reach currentChannel and for a
     * blocked channel. It opens on row 0 and refreshes the track flags first, because the Up, Down
     * and Right handlers in onButtonDown use showSelTrack to skip the hidden track row.
     */
    private void openChannelsMenu(){
        //don`t open menu if not loaded (epg)
        if (billConnection.channelList.size()<=billConnection.currentChannel) return;
        //don`t open channels menu for blocked channel
        if (billConnection.channelList.get(billConnection.currentChannel).blocked) return;
        channelsMenuOpened = true;
        channelsMenuListSelPos = 0;
        getVideoView().toggleMediaControl(false,false,false);
        checkistrackpresent();
        channelsMenuList.setSelection(channelsMenuListSelPos);
        channelmenuadapter.notifyDataSetChanged();
        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        channelsMenu.setAnimation(anim);
        channelsMenu.setVisibility(LinearLayout.VISIBLE);
    }
    /**
     * Returns early when already closed, so the fade-out is not replayed on a hidden menu;
     * onDrawerPress and closeLeftDrawer call it without checking.
     */
    void closeChannelsMenu(){
        if (!channelsMenuOpened) return;
        channelsMenuOpened = false;
        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        channelsMenu.setAnimation(anim);
        channelsMenu.setVisibility(LinearLayout.GONE);
    }
    /**
     * Rows are 0 close, 1 EPG, 2 favourite, 3 audio track, 4 move in favourites, 5 parent code.
     * The selection is updated first, so a tap and the centre key leave the same row highlighted.
     */
    private void channelMenuClick(int position) {
        channelsMenuListSelPos = position;
        channelsMenuList.setSelection(channelsMenuListSelPos);
        channelmenuadapter.notifyDataSetChanged();
        switch (position) {
            case 0: //close
                closeChannelsTopMenu();
                // closeLeftDrawer also closes this menu when the drawer is open.
                closeLeftDrawer();
                break;
            case 1: //EPG
                closeChannelsMenu();
                closeLeftDrawer();
                openEpg(true);
                break;
            case 2: //fav
                // Only a row that is on screen can be toggled: getChildViewAtPosition returns null
                // for a scrolled-off channel, and then nothing happens.
                View view = getChildViewAtPosition(mDrawerList, billConnection.currentChannel);
                if (view != null)
                    ((ChannsAdapter) mDrawerList.getAdapter()).onFavTap(view.findViewById(R.id.favicon), billConnection.channelList.get(billConnection.currentChannel));
                break;
            case 3: //audio
                raiseaudiodialog();
                break;
            case 4: //moving
                // Moving needs at least two favourites; with fewer the row does nothing.
                if (billConnection.favcount < 2 ) break;
                raiseFavPosMenu(false);
                break;
            case 5: //parent
                TBillConnection.TChannelList ch = billConnection.channelList.get(billConnection.currentChannel);
                // Only for company values of 100 and up, and only on a parent channel: the adapter
                // gets the negation of pinsetted, flipping whether the code is asked for.
                if ((activity.company>=100) && (ch.isParent)) {
                    //set remove channel parent.
                    ((ChannsAdapter)mDrawerList.getAdapter()).serRemParentPin(ch,!ch.pinsetted);
                }
                break;
        }
    }

    /**
     * Same guards as openChannelsMenu: no menu until the list reaches currentChannel, and none for
     * a blocked channel.
     */
    private void openChannelsTopMenu(){
        //don`t open menu if not loaded (epg)
        if (billConnection.channelList.size()<=billConnection.currentChannel) return;

        //don`t open channels menu for blocked channel
        if (billConnection.channelList.get(billConnection.currentChannel).blocked) return;

        channelsTopMenuOpened = true;
        channelsTopMenuListSelPos = 0;
        getVideoView().toggleMediaControl(false,false,false);
        checkistrackpresent();
        channelsTopMenuList.setSelection(channelsTopMenuListSelPos);
        channeltopmenuadapter.notifyDataSetChanged();
        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        channelsTopMenu.setAnimation(anim);
        channelsTopMenu.setVisibility(LinearLayout.VISIBLE);
    }
    void closeChannelsTopMenu(){
        if (!channelsTopMenuOpened) return;
        channelsTopMenuOpened = false;
        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        channelsTopMenu.setAnimation(anim);
        channelsTopMenu.setVisibility(LinearLayout.GONE);
    }
    /**
     * Rows are 0 close, 1 favourite toggle on the last played channel, 2 move in favourites. Row 1
     * works on the playing channel rather than on currentChannel, and disables the list selection
     * afterwards.
     */
    private void channelTopMenuClick(int position) {
        channelsTopMenuListSelPos = position;
        channelsTopMenuList.setSelection(channelsTopMenuListSelPos);
        channeltopmenuadapter.notifyDataSetChanged();
        switch (position) {
            case 0: //close
                closeChannelsTopMenu();
                closeLeftDrawer();
                break;
            case 1: //Last
                final int lastCh = getVideoView().getLastPlayedChannel();
                View view = getChildViewAtPosition(mDrawerList, lastCh);
                final ChannsAdapter adapter = (ChannsAdapter) mDrawerList.getAdapter();
                // The adapter is null until setLeftAdapter has run; the favourite toggle also
                // needs the row to be on screen.
                if (adapter != null) {
                    if (view != null)
                        adapter.onFavTap(view.findViewById(R.id.favicon), billConnection.channelList.get(lastCh));
                    adapter.disableSelection(true);
                }
                break;
            case 2: //moving
                if (billConnection.favcount < 2 ) break;
                raiseFavPosMenu(true);
                break;
        }
    }

    void raiseAuthDialog(final String macforauth)
    {
        // Not cancelable, so the dialog ends only through OK, the keyboard action, or Cancel,
        // which closes the app.
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View dialogTitle = inflater.inflate(R.layout.alert_general_title, null);
        TextView titletv = dialogTitle.findViewById(R.id.title);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_17);

        alert.setCustomTitle(dialogTitle);

        LinearLayout buttonsholder = (LinearLayout)inflater.inflate(R.layout.splash_dialog_auth, null);
        final EditText input = buttonsholder.findViewById(R.id.input);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_15);
        titletv.setText(R.string.authnewdevice);
        if (activity.fontSize == 1) {titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);input.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);}
        alert.setView(buttonsholder);
        alert.setCancelable(false);

        // The positive listener is null here and attached after show(), because a builder listener
        // closes the dialog on every click, while the later one can ignore an empty field and keep
        // it open.
        alert.setPositiveButton(R.string.profolgit, null);
        alert.setNegativeButton(R.string.cancelstr,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                closeApp();
            }
        });

        final AlertDialog dialog = alert.create();
        // dimAmount 0 keeps the video behind the dialog from being darkened; the other dialogs
        // here do the same.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = dialog.getWindow();
                if (window == null) return;
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.dimAmount = 0.0f;
                window.setAttributes(wlp);
            }
        });

        dialog.show();

        // getButton returns the buttons only after show(), which is why all button wiring comes
        // after it.
        final Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value=input.getText().toString();
                if(value.isEmpty()) return;
                // prevpressed "0" makes submitPassword store the value in passwordback before
                // sending.
                submitPassword(value,macforauth,"0");
                dialog.dismiss();
            }
        });
        final Button cancelBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    okBtn.requestFocus();
                }
            }
        });
        //complete login while press on complete button on keyboard and focus in text edit
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String value=input.getText().toString();
                if(value.isEmpty()) return false;
                submitPassword(input.getText().toString(),macforauth,"0");
                dialog.dismiss();
                return true;
            }
        });

        // Cancel gets an end margin and both buttons get side padding of alertdialog_margin, so
        // the two highlighted backgrounds do not touch.
        int dpToPixels = (int)activity.getResources().getDimension(R.dimen.alertdialog_margin);
        ((LinearLayout.LayoutParams)cancelBtn.getLayoutParams()).setMarginEnd(dpToPixels);
        cancelBtn.setPadding(dpToPixels, 0, dpToPixels, 0);
        okBtn.setPadding(dpToPixels, 0, dpToPixels, 0);

        // A view keeps one focus listener, so this one replaces the listener set above; it still
        // sends focus to OK when the field loses it, and clears both button highlights while the
        // field has focus.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus){
                    okBtn.requestFocus();
                } else {
                    cancelBtn.setBackgroundResource(android.R.color.white);okBtn.setBackgroundResource(android.R.color.white);
                }
            }
        });
        // The highlight follows focus between the two buttons: when Cancel loses focus OK is
        // highlighted, and when OK loses focus Cancel is.
        cancelBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus){
                    cancelBtn.setBackgroundResource(android.R.color.white);okBtn.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        okBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus){
                    okBtn.setBackgroundResource(android.R.color.white);cancelBtn.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        // On a remote the field does not open the keyboard by itself, so the centre key press (not
        // its release) asks for the soft keyboard; returning false lets the key go on to normal
        // handling.
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
                    if (event.getAction() != KeyEvent.ACTION_UP){
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                return false;
            }
        });
    }

    /**
     * prevpressed "1" replays the stored password instead of value, any other value stores value.
     * A non-empty mac always starts AuthTask with mode "3", the password and the mac; an empty mac
     * starts mode "2" with the password and prevpressed, but only when no AuthTask is already
     * held.
     */
    void submitPassword(String value,String mac,String prevpressed) {
        if (prevpressed.equals("1")) value = passwordback;
        else passwordback = value;
        if (!mac.isEmpty()) {
            activity.authTask = new MainActivity.AuthTask(activity);
            activity.authTask.execute("3",value,mac);
        } else {
            if (activity.authTask != null) return;
            activity.authTask = new MainActivity.AuthTask(activity);
            activity.authTask.execute("2",value,prevpressed);
        }
    }

    void raiseMacRemDialog(final String macs, String names)
    {
        // macs is a comma list; the cancel label is appended as a last item, so with n macs the
        // dialog has n+1 rows and the last one closes the app.
        if (macs.isEmpty()) return;
        final String macs1 = macs + "," + activity.getString(R.string.cancelstr);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View dialogTitle = inflater.inflate(R.layout.alert_remmac_title, null);
        TextView titletv = dialogTitle.findViewById(R.id.title);
        TextView messagetv = dialogTitle.findViewById(R.id.message);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_17);
        messagetv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_15);
        titletv.setText(R.string.changedevice);
        if (activity.fontSize == 1) {titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);messagetv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);}
        alert.setCustomTitle(dialogTitle);
        // namesmass runs parallel to the macs by index; a missing name only skips the label,
        // because the exception is caught.
        String[] namesmass = names.split(",");
        final String[] actionitems = macs1.split(",");
        final String[] macsmass = macs1.split(",");
        //parse mac to human readable and add comment if available
        for (int ii = 0; ii < actionitems.length-1; ii++) {
            String mactmp = actionitems[ii].replaceFirst("0x","");
            mactmp = mactmp.substring(0,2)+":"+mactmp.substring(2,4)+":"+mactmp.substring(4,6)+":"+
                    mactmp.substring(6,8)+":"+mactmp.substring(8,10)+":"+mactmp.substring(10,12);
            macsmass[ii] = mactmp;
            try {
                if (!namesmass[ii].equals("unknown")) mactmp = mactmp+" - "+namesmass[ii];
            } catch (Exception ignored) {}
            actionitems[ii] = mactmp;
        }
        // The last row cancels and closes the app. Any other row opens the auth dialog with that
        // formatted address, unless an AuthTask is already held, in which case the tap is ignored
        // and the dialog stays.
        alert.setSingleChoiceItems(actionitems, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == actionitems.length-1) {
                    dialog.cancel();
                    closeApp();
                } else {
                    if (activity.authTask != null) return;
                    dialog.dismiss();
                    raiseAuthDialog(macsmass[which]);
                }
            }
        });

        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = dialog.getWindow();
                if (window == null) return;
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.dimAmount = 0.0f;
                window.setAttributes(wlp);
            }
        });
        //show
        dialog.show();
        dialog.getListView().setSelector(R.color.itemselectedleftlight);
    }

    /**
     * Dismisses open dialogs, cancels both timers and removes every pending runnable so none fires
     * after finish(). The null checks matter because the double-Back exit path sets mExitHandler
     * to null just before calling here.
     */
    @SuppressWarnings("all")
    private void closeApp() {
        if (AlertUpdateDialog != null)AlertUpdateDialog.dismiss();
        if (activity.selDevDialog != null) activity.selDevDialog.dismiss();
        if(refreshEpgTimer!= null)refreshEpgTimer.cancel() ;
        if(saveFavTimer!= null)saveFavTimer.cancel() ;
        if (mExitHandler !=null && mExitRunnable  != null) mExitHandler.removeCallbacks(mExitRunnable);
        if (shutdownHandler !=null && shutdownRunnable  != null) shutdownHandler.removeCallbacks(shutdownRunnable);
        if (pauseHandler !=null && pauseRunnable  != null) pauseHandler.removeCallbacks(pauseRunnable);
        if (chSwitcherHandler !=null && chSwitcherRunnable  != null) chSwitcherHandler.removeCallbacks(chSwitcherRunnable);
        if (epgHandler !=null && epgRunnable  != null) epgHandler.removeCallbacks(epgRunnable);
        // Player handlers are stopped only when authFromMulticast is false.
        if (!activity.authFromMulticast) getVideoView().stopAllHandlers();
        try {
            customApp.Release();
        } catch (Exception ignored) {}
        activity.finish();
    }

    //fav position move window realisation
    private void raiseFavPosMenu(final boolean istop)
    {
        // Snapshots the favourite channel ids in their current order and the three last-played
        // values, so Cancel, or dismissing the dialog, can put everything back.
        final int[] favbackup = new int[billConnection.favcount + 1];
        final int lastplayedOld = getVideoView().getLastPlayedChannelOld();
        final int lastPlayedChNum = getVideoView().getLastPlayedChannel();
        final int lastPlayedChId = getVideoView().getLastPlayedChannelId();
        // From the top menu the move acts on the playing channel, so currentChannel is first set
        // to it.
        if (istop) billConnection.currentChannel = lastPlayedChNum;
        final int currentchannel = billConnection.currentChannel;
        for (int ii = 0; ii < billConnection.favcount; ii++) {
            favbackup[ii] = billConnection.channelList.get(ii).channelId;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View dialogTitle = inflater.inflate(R.layout.alert_general_title, null);
        TextView titletv = dialogTitle.findViewById(R.id.title);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_17);
        titletv.setText(R.string.moveinfav);
        if (activity.fontSize == 1) {titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);}
        alert.setCustomTitle(dialogTitle);

        // Rows are 0 up, 1 down, 2 save, 3 cancel; the dialog stays open across moves, and each
        // move rebuilds the favourites at once through refreshFavList.
        final String[] actionitems = {activity.getString(R.string.upstr), activity.getString(R.string.downstr), activity.getString(R.string.savestr), activity.getString(R.string.cancelstr)};
        final MenuAdapter adapter = new MenuAdapter(billConnection,actionitems);

        alert.setCancelable(true);
        alert.setAdapter(adapter, null);

        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = dialog.getWindow();
                if (window == null) return;
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.dimAmount = 0.0f;
                wlp.width = (int)activity.getResources().getDimension(R.dimen.updown_menu_width);
                if (activity.fontSize == 1) {wlp.width = (int)(wlp.width*TBillConnection.fontscale);}
                window.setAttributes(wlp);
            }
        });
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int which, long id) {
                switch(which) {
                    // Up swaps favPos with the row above and shifts any last-played index that
                    // pointed at either row, so playback state follows the moved channel. Example:
                    // favourites A, B, C with C current at 2 and playing: C takes favPos 1, B
                    // takes 2, the last played index becomes 1, currentChannel becomes 1, and the
                    // rebuild gives A, C, B. Row 0 cannot move up.
                    case 0: if (billConnection.currentChannel==0) break;
                        int favpos = billConnection.channelList.get(billConnection.currentChannel).favPos;
                        billConnection.channelList.get(billConnection.currentChannel).favPos = billConnection.channelList.get(billConnection.currentChannel - 1).favPos;
                        billConnection.channelList.get(billConnection.currentChannel-1).favPos = favpos;
                        if (getVideoView().getLastPlayedChannelOld() == billConnection.currentChannel) {
                            getVideoView().decrementLastPlayedChannelOld();
                        }
                        else if (getVideoView().getLastPlayedChannelOld() == billConnection.currentChannel-1) {
                            getVideoView().incrementLastPlayedChannelOld();
                        }
                        if (getVideoView().getLastPlayedChannel() == billConnection.currentChannel) {
                            getVideoView().decrementLastPlayedChannel();
                            getVideoView().setLastPlayedChannelId(billConnection.channelList.get(getVideoView().getLastPlayedChannel()).channelId);
                        }
                        else if (getVideoView().getLastPlayedChannel() == billConnection.currentChannel-1) {
                            getVideoView().incrementLastPlayedChannel();
                            getVideoView().setLastPlayedChannelId(billConnection.channelList.get(getVideoView().getLastPlayedChannel()).channelId);
                        }
                        billConnection.currentChannel--;
                        refreshFavList(adapter);
                        break;
                    // Down mirrors Up with the row below; the last favourite, at favcount-1,
                    // cannot move down.
                    case 1: if (billConnection.currentChannel==billConnection.favcount-1)break;
                        favpos = billConnection.channelList.get(billConnection.currentChannel).favPos;
                        billConnection.channelList.get(billConnection.currentChannel).favPos = billConnection.channelList.get(billConnection.currentChannel+1).favPos;
                        billConnection.channelList.get(billConnection.currentChannel+1).favPos = favpos;
                        if (getVideoView().getLastPlayedChannelOld() == billConnection.currentChannel){
                            getVideoView().incrementLastPlayedChannelOld();
                        }
                        else if (getVideoView().getLastPlayedChannelOld() == billConnection.currentChannel+1) {
                            getVideoView().decrementLastPlayedChannelOld();
                        }
                        if (getVideoView().getLastPlayedChannel() == billConnection.currentChannel){
                            getVideoView().incrementLastPlayedChannel();
                            getVideoView().setLastPlayedChannelId(billConnection.channelList.get(getVideoView().getLastPlayedChannel()).channelId);
                        }
                        else if (getVideoView().getLastPlayedChannel() == billConnection.currentChannel+1) {
                            getVideoView().decrementLastPlayedChannel();
                            getVideoView().setLastPlayedChannelId(billConnection.channelList.get(getVideoView().getLastPlayedChannel()).channelId);
                        }
                        billConnection.currentChannel++;
                        refreshFavList(adapter);
                        break;
                    // Save closes the dialog and keeps the new order; refreshFavList has already
                    // set favlistChanged.
                    case 2: dialog.dismiss(); break;
                    case 3: 
                        // Cancel restores the channel and last-played values, then renumbers
                        // favPos 0, 1, 2... following the saved id order, looking each id up in
                        // channelList, and rebuilds.
                        billConnection.currentChannel = currentchannel;
                        getVideoView().setLastPlayedChannelOld(lastplayedOld);
                        getVideoView().setLastPlayedChannel(lastPlayedChNum);
                        getVideoView().setLastPlayedChannelId(lastPlayedChId);
                        int fcounter = 0;
                        for (int ii = 0; ii < billConnection.favcount; ii++) {
                            int chId = favbackup[ii];
                            for (TBillConnection.TChannelList chann : billConnection.channelList) {
                                if (chann.channelId == chId) {
                                    chann.favPos = fcounter;
                                    fcounter++;
                                    break;
                                }
                            }
                        }
                        refreshFavList(adapter);
                        dialog.dismiss();
                        break;
                }
            }
        });
        // Dismissing the dialog, by Back or outside touch, restores the saved order exactly like
        // the Cancel row.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                billConnection.currentChannel = currentchannel;
                getVideoView().setLastPlayedChannelOld(lastplayedOld);
                getVideoView().setLastPlayedChannel(lastPlayedChNum);
                getVideoView().setLastPlayedChannelId(lastPlayedChId);
                int fcounter = 0;
                for (int ii = 0; ii < billConnection.favcount; ii++) {
                    int chId = favbackup[ii];
                    for (TBillConnection.TChannelList chann : billConnection.channelList) {
                        if (chann.channelId == chId) {
                            chann.favPos = fcounter;
                            fcounter++;
                            break;
                        }
                    }
                }
                refreshFavList(adapter);
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.getListView().setSelector(R.color.itemselectedleftlight);
    }
    /**
     * Rebuilds the favourites block at the head of channelList. The first favcount entries are
     * removed, every isFav channel left in the list is collected, sorted by favPos, renumbered
     * from 0 and inserted back at the head in that order, so afterwards the head holds the same
     * objects that also appear further down.
     */
    private void refreshFavList(MenuAdapter adapter) {
        //clear fav
        for (int ii = 0; ii < billConnection.favcount; ii++) billConnection.channelList.remove(0);
        billConnection.favlist.clear();
        //add to fav list
        for(TBillConnection.TChannelList ch: billConnection.channelList) {
            if (ch.isFav) {
                billConnection.favlist.add(ch);
            }
        }
        //order idx
        billConnection.favcount = billConnection.favlist.size();
        // Ascending favPos; Collections.sort is stable, so equal favPos values keep their list
        // order.
        Collections.sort(billConnection.favlist, new Comparator<TBillConnection.TChannelList>() {
            @Override
            public int compare(TBillConnection.TChannelList channel, TBillConnection.TChannelList t1) {
                if (channel.favPos < t1.favPos) {
                    return -1;
                } else if (channel.favPos == t1.favPos) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        // Renumbering closes gaps: favPos values 0, 2, 5 become 0, 1, 2 while each channel is
        // reinserted at index ii.
        int ii = 0;
        int fcounter = 0;
        while (ii < billConnection.favcount) {
            TBillConnection.TChannelList chann = billConnection.favlist.get(ii);
            chann.favPos = fcounter;
            billConnection.channelList.add(ii,chann);
            ii++;
            fcounter++;
        }
        // Tells TBillConnection the favourites order changed, then the track flags, the menu, the
        // list margins and the drawer list are all refreshed.
        billConnection.favlistChanged = true;
        checkistrackpresent();
        adapter.notifyDataSetChanged();
        getVideoView().handleUpDownMargins();
        ((ChannsAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();
    }
    void checkistrackpresent(){
        // ret[0] goes to showSelTrack and ret[1] to enableSelTrack.
        boolean[] ret = getVideoView().isTracksPresent();
        showSelTrack = ret[0];
        enableSelTrack = ret[1];
    }

    //keyboard buttons handling
    private View getChildViewAtPosition(ListView p_ListView, int p_Position) {
        // Turns an adapter position into a child index of the visible rows: with the first visible
        // position 10 and no headers, position 12 is child 2. Positions off screen give null, and
        // callers skip the action.
        final int index = p_Position - (p_ListView.getFirstVisiblePosition() - p_ListView.getHeaderViewsCount());
        if ((index >= 0) && (index < p_ListView.getChildCount())) {
            return p_ListView.getChildAt(index);
        }
        return null;
    }

    /**
     * Rows are 0 language, 1 font, 2 transparency, 3 hidden channels, 4 autostart, 5 top menu, 6
     * account info, 7 manual, 8 work mode, 9 proxy, 10 close, 11 exit; key navigation may skip
     * rows 6 and 7.
     */
    private void tvMenuClick(int position) {
        tvMenuListSelPos = position;
        tvMenuList.setSelection(tvMenuListSelPos);
        tvadapter.notifyDataSetChanged();
        switch (position) {
            case 0: //language
                raiselangdialog();
                break;
            case 1: //font
                raisefontdialog();
                break;
            case 2: //transparency
                raisetransparencydialog();
                break;
            case 3: //hidden channels
                raisehiddendialog();
                break;
            case 4: //autostart
                raiseautostartdialog();
                break;
            case 5: //top menu
                raisetopmenudialog();
                break;
            case 6: //account info
                openInfo();
                break;
            case 7: //manual
                openManual();
                break;
            case 8: //work mode
                // Favourites and tracks are saved before the work-mode dialog, because choosing a
                // mode in it restarts the activity through saveopermode.
                billConnection.saveFavs();
                billConnection.saveTracks();
                raiseworkmodedialog();
                break;
            case 9: //udp proxy
                raiseudpdialog();
                break;
            case 10: //close menu
                tvMenuOpened = false;
                Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
                tvMenuHolder.setAnimation(anim);
                tvMenuHolder.setVisibility(LinearLayout.GONE);
                break;
            case 11: //exit
                closeApp();
                break;
        }
    }

    /**
     * Returns true when the key was used, false to leave it to the system.
     */
    boolean onButtonDown(int keyCode) {
        //restart shutodwn timer
        clearShutdownTimer();

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the drawer first, unless a channel menu is open; that menu is closed by
            // its own handler further down.
            if(mDrawerLayout.isDrawerOpen(GravityCompat.START) && !channelsMenuOpened && !channelsTopMenuOpened) {
                closeLeftDrawer();
                return true;
            }
            // With nothing open and no nav selection, Back exits only when pressed twice within
            // one second; the first press just arms mRecentlyBackPressed and the hint.
            if (!epgMenuOpened && !tvMenuOpened && !channelsMenuOpened && !channelsTopMenuOpened&& !manualMenuOpened && !infoMenuOpened && navMenuPosition==0){
                if (mRecentlyBackPressed) {
                    mExitHandler.removeCallbacks(mExitRunnable);
                    mExitHandler = null;
                    closeApp();
                }
                else {
                    mRecentlyBackPressed = true;
                    mExitHandler.postDelayed(mExitRunnable, 1000);
                }
                return true;
            }
            // Back with the EPG open closes it; Back with any other overlay falls through to that
            // overlay's handler below.
            if (epgMenuOpened) {
                closeEpg();
                return true;
            }
        }

        // Phones and tablets get only the Back handling above and a nav-button tap (the centre key
        // with a button selected), and leave other keys to the system.
        if (!activity.isStb && !(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && navMenuPosition > 0)) return false;

        // The first branch handles the overlays and the closed drawer: it runs when the drawer is
        // closed and no no-hide request holds a nav selection, or whenever a channel menu is open.
        // The else branch handles keys inside the open drawer or on a held nav bar.
        if (!(mDrawerLayout.isDrawerOpen(GravityCompat.START)||(getVideoView().getTopMenuNohideRequest() && navMenuPosition>0)) || channelsMenuOpened || channelsTopMenuOpened) {
            // pos1 and pos2 are the first and last visible EPG rows; Up and Down scroll one row
            // past them, Left goes to the top, Right to the end. Media keys are swallowed so they
            // cannot switch channels under the EPG, and keys not listed fall through to the checks
            // below.
            if (epgMenuOpened) {
                int pos1 = epgMenuList.getFirstVisiblePosition();
                int pos2 = pos1 + epgMenuList.getChildCount() - 1;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_GUIDE:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        closeEpg();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (pos1 >= 0) epgMenuList.smoothScrollToPosition(pos1 - 1);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (pos2 < epgMenuList.getAdapter().getCount()) epgMenuList.smoothScrollToPosition(pos2 + 1);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (pos1 >= 0) epgMenuList.smoothScrollToPosition(0);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (pos2 < epgMenuList.getAdapter().getCount()) epgMenuList.smoothScrollToPosition(epgMenuList.getAdapter().getCount());
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        return true;

                }
            } if (tvMenuOpened) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_MENU:
                        closeTvMenu();
                        return true;
                    // The centre key runs the row's action but returns false, so the key still
                    // goes on to normal handling.
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        tvMenuClick(tvMenuListSelPos);
                        return false;
                    // Up and Down skip the rows hidden for this build: row 6 unless company is 2,
                    // and row 7 when company is 0 and isReview is set. With both hidden, Up from 8
                    // goes 7, 6, 5 and Down from 5 goes 6, 7, 8; the checks run in opposite orders
                    // in the two directions so a run of hidden rows is crossed.
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (tvMenuListSelPos > 0) {
                            tvMenuListSelPos--;
                            if ((activity.company == 0) && (tvMenuListSelPos==7) && (billConnection.isReview)) tvMenuListSelPos--; //hide for review version
                            if ((activity.company != 2) && (tvMenuListSelPos==6)) tvMenuListSelPos--; //hide info item
                            tvMenuList.setSelection(tvMenuListSelPos);
                            tvadapter.notifyDataSetChanged();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (tvMenuListSelPos < tvadapter.getCount()-1) {
                            tvMenuListSelPos++;
                            if ((activity.company != 2) && (tvMenuListSelPos==6)) tvMenuListSelPos++; //hide info item
                            if ((activity.company == 0) && (tvMenuListSelPos==7) && (billConnection.isReview)) tvMenuListSelPos++; //hide for review version
                            tvMenuList.setSelection(tvMenuListSelPos);
                            tvadapter.notifyDataSetChanged();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (tvMenuListSelPos > 0) {
                            tvMenuListSelPos = 0;
                            tvMenuList.setSelection(tvMenuListSelPos);
                            tvadapter.notifyDataSetChanged();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (tvMenuListSelPos < tvadapter.getCount()-1) {
                            tvMenuListSelPos = tvadapter.getCount()-1;
                            tvMenuList.setSelection(tvMenuListSelPos);
                            tvadapter.notifyDataSetChanged();
                        }
                        return true;
                    default:
                        return false;
                }
            } if (channelsMenuOpened) {
                // minusitems counts the rows hidden at the end of the channel menu, and Down and
                // Right stop at getCount()-minusitems-1. With 6 rows, tracks shown, a channel that
                // is neither a favourite nor a parent, minusitems is 2 and Down stops at row 3.
                int minusitems = 0;
                if (!showSelTrack) minusitems++;
                if (billConnection.favcount <= billConnection.currentChannel || (activity.company >= 100 && billConnection.channelList.get(billConnection.currentChannel).isParent)) minusitems++;
                if (activity.company < 100 || !billConnection.channelList.get(billConnection.currentChannel).isParent) minusitems++;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_MENU:
                        closeChannelsMenu();
                        return true;
                    case KeyEvent.KEYCODE_GUIDE:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        closeChannelsMenu();
                        closeLeftDrawer();
                        openEpg(true);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        channelMenuClick(channelsMenuListSelPos);
                        return true;
                    // Up steps over the rows that do not apply to this channel: 4 when it is not a
                    // favourite, 3 without tracks, 2 for a parent channel when company is 100 or
                    // more.
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (channelsMenuListSelPos > 0) {
                            channelsMenuListSelPos--;
                            if (channelsMenuListSelPos == 4 && billConnection.favcount <= billConnection.currentChannel) channelsMenuListSelPos--; //favpos
                            if (channelsMenuListSelPos == 3 && !showSelTrack) channelsMenuListSelPos--; //select track
                            if (channelsMenuListSelPos == 2 && (activity.company >= 100 && billConnection.channelList.get(billConnection.currentChannel).isParent)) channelsMenuListSelPos--; //set/remove parent
                            channelsMenuList.setSelection(channelsMenuListSelPos);
                            channelmenuadapter.notifyDataSetChanged();
                        }
                        return true;
                    // Down steps over the same rows in the opposite order, 2 then 3 then 4, so
                    // consecutive hidden rows are crossed in one press.
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (channelsMenuListSelPos < channelmenuadapter.getCount()-minusitems-1) {
                            channelsMenuListSelPos++;
                            if (channelsMenuListSelPos == 2 && (activity.company >= 100 && billConnection.channelList.get(billConnection.currentChannel).isParent)) channelsMenuListSelPos++; //set/remove parent
                            if (channelsMenuListSelPos == 3 && !showSelTrack) channelsMenuListSelPos++; //select track
                            if (channelsMenuListSelPos == 4 && billConnection.favcount <= billConnection.currentChannel) channelsMenuListSelPos++; //favpos

                            channelsMenuList.setSelection(channelsMenuListSelPos);
                            channelmenuadapter.notifyDataSetChanged();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (channelsMenuListSelPos > 0) {
                            channelsMenuListSelPos = 0;
                            channelsMenuList.setSelection(channelsMenuListSelPos);
                            channelmenuadapter.notifyDataSetChanged();
                        }
                        return true;
                    // Right jumps to the last row and then steps back over hidden rows at the end:
                    // 5 unless the parent row applies, 4 unless the channel is a favourite, 3
                    // without tracks.
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (channelsMenuListSelPos < channelmenuadapter.getCount()-minusitems-1) {
                            channelsMenuListSelPos = channelmenuadapter.getCount()-1;
                            // Steps back over the hidden rows at the end, by the skip rules of Up.
                            if (channelsMenuListSelPos == 5 && (activity.company < 100 || !billConnection.channelList.get(billConnection.currentChannel).isParent)) channelsMenuListSelPos--; //set/remove parent
                            if (channelsMenuListSelPos == 4 && billConnection.favcount <= billConnection.currentChannel) channelsMenuListSelPos--; //favpos
                            if (channelsMenuListSelPos == 3 && !showSelTrack) channelsMenuListSelPos--; //select track
                            channelsMenuList.setSelection(channelsMenuListSelPos);
                            channelmenuadapter.notifyDataSetChanged();
                        }
                        return true;
                    // Play/pause toggles the favourite of the drawer's selected row; without a
                    // selected view the exception is swallowed and nothing changes.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        try {((ChannsAdapter)mDrawerList.getAdapter()).onFavTap(mDrawerList.getSelectedView().findViewById(R.id.favicon),billConnection.channelList.get(billConnection.currentChannel));} catch (Exception ignored) {}
                        return true;
                    default:
                        return false;
                }
            } if (channelsTopMenuOpened) {
                // The top channel menu has no hidden rows, so Up, Down, Left and Right move over
                // all of them.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_MENU:
                        closeChannelsTopMenu();
                        return true;
                    case KeyEvent.KEYCODE_GUIDE:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        closeChannelsTopMenu();
                        closeLeftDrawer();
                        openEpg(true);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        channelTopMenuClick(channelsTopMenuListSelPos);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (channelsTopMenuListSelPos > 0) {
                            channelsTopMenuListSelPos--;
                            channelsTopMenuList.setSelection(channelsTopMenuListSelPos);
                            channeltopmenuadapter.notifyDataSetChanged();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (channelsTopMenuListSelPos < channeltopmenuadapter.getCount()-1) {
                            channelsTopMenuListSelPos++;
                            channelsTopMenuList.setSelection(channelsTopMenuListSelPos);
                            channeltopmenuadapter.notifyDataSetChanged();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (channelsTopMenuListSelPos > 0) {
                            channelsTopMenuListSelPos = 0;
                            channelsTopMenuList.setSelection(channelsTopMenuListSelPos);
                            channeltopmenuadapter.notifyDataSetChanged();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (channelsTopMenuListSelPos < channeltopmenuadapter.getCount()-1) {
                            channelsTopMenuListSelPos = channeltopmenuadapter.getCount()-1;
                            channelsTopMenuList.setSelection(channelsTopMenuListSelPos);
                            channeltopmenuadapter.notifyDataSetChanged();
                        }
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        try {((ChannsAdapter)mDrawerList.getAdapter()).onFavTap(mDrawerList.getSelectedView().findViewById(R.id.favicon),billConnection.channelList.get(billConnection.currentChannel));} catch (Exception ignored) {}
                        return true;
                    default:
                        return false;
                }
            } if (manualMenuOpened) {
                // Up and Down scroll 100 px; Left returns to the top, and Right moves 10000 px
                // further, which reaches the end of any text shorter than that.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_MENU:
                        closeManual();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        manualScroll.smoothScrollBy(0,-100);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        manualScroll.smoothScrollBy(0,100);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        manualScroll.setScrollY(0);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        manualScroll.setScrollY(manualScroll.getScrollY()+10000);
                        return true;
                    default:
                        return false;
                }
            } if (infoMenuOpened) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_MENU:
                        closeInfo();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        infoScroll.smoothScrollBy(0,-100);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        infoScroll.smoothScrollBy(0,100);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        infoScroll.setScrollY(0);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        infoScroll.setScrollY(infoScroll.getScrollY()+10000);
                        return true;
                    default:
                        return false;
                }
            }

            // Up to three digits are collected; each digit restarts the 2-second timer and shows
            // the number so far on the channel index, and a fourth digit is ignored. The key is
            // not returned as used here, so it continues to the checks below.
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                int number = keyCode-KeyEvent.KEYCODE_0;
                if (numpressedstr.length() < 3) {
                    numpressedstr += number;
                    chSwitcherHandler.removeCallbacks(chSwitcherRunnable);
                    chSwitcherHandler.postDelayed(chSwitcherRunnable, 2000);
                    getVideoView().toggleMediaControl(true,getVideoView().getCurWaitState(),false);
                    getVideoView().resetHideMediaControl();
                    getVideoView().getChannelindex().setText(numpressedstr);
                }
            }

            // These media keys act the same with the drawer closed: next and previous move by
            // channel, rewind and fast forward call the same handlers with false as the second
            // argument, and DEL runs swapHandler.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    toggleLeftDrawer();
                    return true;
                case KeyEvent.KEYCODE_DEL:
                    getVideoView().swapHandler();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    getVideoView().playPauseHandler(true);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    getVideoView().nextHandler(true,true);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    getVideoView().prevHandler(true, true);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    getVideoView().prevHandler(true, false);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    getVideoView().nextHandler(true, false);
                    return true;
            }
            //ignore other keys while drawer is open
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) return true;
            // With the drawer closed, Up runs nextHandler and Down runs prevHandler with false,
            // while Left and Right run them with true; Menu opens the TV menu, and Guide or Stop
            // the EPG for the playing channel.
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    openTvMenu();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_GUIDE:
                    openEpg(false);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    getVideoView().nextHandler(true, false);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    getVideoView().prevHandler(true, false);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    getVideoView().prevHandler(true, true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    getVideoView().nextHandler(true, true);
                    return true;
            }
            return false;
        } else {
            // Inside the open drawer Back clears the nav state and closes it, Menu opens the
            // channel menu, and Guide or Stop open the EPG from the drawer so it reopens when the
            // EPG closes. For a blocked channel the drawer stays open, and openEpg returns early
            // on STB.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    closeDrawerFromBtnDown();
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    openChannelsMenu();
                    return true;
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    try{if (!billConnection.channelList.get(billConnection.currentChannel).blocked)closeLeftDrawer();}catch (Exception ignored){}
                    openEpg(true);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    try {((ChannsAdapter)mDrawerList.getAdapter()).onFavTap(mDrawerList.getSelectedView().findViewById(R.id.favicon),billConnection.channelList.get(billConnection.currentChannel));} catch (Exception ignored) {}
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up from the first channel with no nav selection moves focus to nav button 1
                    // and greys the list selection out; otherwise it moves up a channel and, on
                    // channel 0 with the top menu off, shows the nav bar.
                    if (billConnection.currentChannel <= 0 && navMenuPosition <= 0) { //chan 0 move focus to navmenu
                        try {((ChannsAdapter)mDrawerList.getAdapter()).disableSelection(true);} catch (Exception ignored) {}
                        navMenuPosition = 1;
                        drawNavMenu();
                        return true;
                    }
                    getVideoView().prevHandler(true, false);
                    if (billConnection.currentChannel == 0 && !activity.topMenuIsEnabled) getVideoView().showNavMenu(true,false); //show navmenu on first channel
                    epgHandler.removeCallbacks(epgRunnable);
                    epgHandler.postDelayed(epgRunnable, 300);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down from the nav bar returns focus to the list and hides a nav bar held
                    // open by a no-hide request; otherwise it moves down a channel and hides the
                    // nav bar that was shown for channel 0.
                    if (navMenuPosition > 0) {
                        if (getVideoView().getTopMenuNohideRequest()) {
                            getVideoView().setTopMenuNohideRequest(false);
                            getVideoView().showNavMenu(false,false); //hide navmenu
                        }
                        navMenuPosition = 0;
                        try {((ChannsAdapter)mDrawerList.getAdapter()).disableSelection(false);} catch (Exception ignored){}
                        drawNavMenu();
                        return true;
                    }
                    getVideoView().setTopMenuNohideRequest(false);
                    if (billConnection.currentChannel == 0 && !activity.topMenuIsEnabled) {
                        getVideoView().showNavMenu(false, false);
                    }
                    getVideoView().nextHandler(true, false);
                    epgHandler.removeCallbacks(epgRunnable);
                    epgHandler.postDelayed(epgRunnable, 300);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left moves across the nav bar down to button 1; from button 1 or from the
                    // list it falls through to prevHandler(true, true).
                    if (navMenuPosition > 1) {
                        navMenuPosition--;
                        drawNavMenu();
                        return true;
                    }
                    getVideoView().prevHandler(true, true);
                    if (!activity.topMenuIsEnabled) getVideoView().showNavMenu(true,false);
                    epgHandler.removeCallbacks(epgRunnable);
                    epgHandler.postDelayed(epgRunnable, 300);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (navMenuPosition > 0) {
                        // Right stops at button 6 and returns false, so the key is not used there.
                        if (navMenuPosition<6) {
                            navMenuPosition++;
                            drawNavMenu();
                            return true;
                        } else return false;
                    }
                    getVideoView().setTopMenuNohideRequest(false);
                    if (!activity.topMenuIsEnabled) getVideoView().showNavMenu(false,false); //hide navmenu
                    getVideoView().nextHandler(true, true);
                    epgHandler.removeCallbacks(epgRunnable);
                    epgHandler.postDelayed(epgRunnable, 300);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    //handler navmenu click
                    if (navMenuPosition > 0) {
                        // The nav cases follow navbuttons: 1 EPG, 2 play/pause, 3 last channel, 4
                        // favourite, 5 exit, 6 TV menu. Cases 2 and 3 set a no-hide request first,
                        // so the nav bar stays when the drawer closes and the IDLE state keeps
                        // navMenuPosition.
                        switch (navMenuPosition) {
                            case 1:
                                closeDrawerFromBtnDown();
                                openEpg(false);
                                break;
                            case 2:
                                getVideoView().setTopMenuNohideRequest(true);
                                if(mDrawerLayout.isDrawerOpen(GravityCompat.START))toggleLeftDrawer();
                                getVideoView().playPauseHandler(true);
                                try {((ChannsAdapter)mDrawerList.getAdapter()).disableSelection(true);} catch (Exception ignored){}
                                return true;
                            case 3:
                                getVideoView().setTopMenuNohideRequest(true);
                                if(mDrawerLayout.isDrawerOpen(GravityCompat.START))toggleLeftDrawer();
                                getVideoView().swapHandler();
                                try {((ChannsAdapter)mDrawerList.getAdapter()).disableSelection(true);} catch (Exception ignored) {}
                                return true;
                            case 4:
                                // With more than one favourite and the playing channel among them,
                                // the top channel menu opens to toggle or move it; otherwise the
                                // favourite is toggled at once, building the row from the adapter
                                // when it is off screen.
                                int curchannel = getVideoView().getLastPlayedChannel();
                                try {((ChannsAdapter)mDrawerList.getAdapter()).disableSelection(true);} catch (Exception ignored) {}
                                openLeftDrawer();
                                if (billConnection.favcount > 1 && curchannel < billConnection.favcount)openChannelsTopMenu();
                                else {
                                    View view = getChildViewAtPosition(mDrawerList, curchannel);
                                    final ChannsAdapter adapter = (ChannsAdapter) mDrawerList.getAdapter();
                                    if (adapter != null) {
                                        if (view == null) view = adapter.getView(curchannel, null, mDrawerList); //fallback if view hidden - simulate visible
                                        if (view != null)
                                            adapter.onFavTap(view.findViewById(R.id.favicon), billConnection.channelList.get(curchannel));
                                        adapter.disableSelection(true);
                                    }
                                }
                                return true;
                            case 5:
                                closeApp();
                                break;
                            case 6:
                                closeDrawerFromBtnDown();
                                // The TV menu opens 500 ms after the close starts, once the drawer
                                // is on its way out.
                                new Handler().postDelayed(new Runnable(){
                                    public void run() {
                                        openTvMenu();
                                    }
                                }, 500);
                                break;
                        }
                        return true;
                    }
                    //end handling navmenu click
                    onDrawerPress(billConnection.currentChannel,false,false);
                    return true;
            }
            return false;
        }
    }


    //tv Menu realization
    void openTvMenu() {
        // Opens on row 0 with the media controls hidden; it stays open until closeTvMenu,
        // tvMenuClick row 10, or an overlay that clears tvMenuOpened.
        tvMenuOpened = true;
        tvMenuListSelPos = 0;
        getVideoView().toggleMediaControl(false,false,false);
        tvMenuList.setSelection(tvMenuListSelPos);
        tvadapter.notifyDataSetChanged();
        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        tvMenuHolder.setAnimation(anim);
        tvMenuHolder.setVisibility(LinearLayout.VISIBLE);
    }
    void closeTvMenu(){
        tvMenuOpened = false;
        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        tvMenuHolder.setAnimation(anim);
        tvMenuHolder.setVisibility(LinearLayout.GONE);
    }

    /**
     * shutdownTimer is in minutes; 0 or less turns the idle shutdown off.
     */
    void setShutdownTimer() {
        if (billConnection.shutdownTimer <= 0 || shutdownHandler == null) return;
        shutdownHandler.postDelayed(shutdownRunnable, billConnection.shutdownTimer * 60 * 1000);
    }
    /**
     * Dismisses a visible shutdown dialog quietly and restarts the countdown from zero; every key
     * press comes through here.
     */
    private void clearShutdownTimer() {
        raiseShutdownDialog(true);
        shutdownHandler.removeCallbacks(shutdownRunnable);
        if (billConnection.shutdownTimer > 0) shutdownHandler.postDelayed(shutdownRunnable, billConnection.shutdownTimer * 60 * 1000);
    }
    private void stopShutdownTimer() {
        shutdownHandler.removeCallbacks(shutdownRunnable);
    }
    /**
     * Does nothing while the player is not playing. quiet true dismisses a visible dialog and
     * cancels the pending pause; quiet false shows the dialog once and arms pauseRunnable for
     * SHUTDOWN_AFTER.
     */
    private void raiseShutdownDialog(boolean quiet)
    {
        if (!getVideoView().getIsPlaying()) return;
        if (quiet) {
            if (shutdowndialog != null){
                shutdowndialog.dismiss();
                pauseHandler.removeCallbacks(pauseRunnable);
                shutdowndialog = null;
            }
            return;
        }
        if(shutdowndialog != null) return;

        pauseHandler.postDelayed(pauseRunnable, SHUTDOWN_AFTER);//50 sec

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View dialogTitle = inflater.inflate(R.layout.alert_general_title, null);
        View dialogMessage = inflater.inflate(R.layout.alert_general, null);
        TextView titletv = dialogTitle.findViewById(R.id.title);
        TextView messagetv = dialogMessage.findViewById(R.id.message);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_17);
        messagetv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_15);
        titletv.setText(R.string.timerstr);
        messagetv.setText(R.string.tocontinuestr);
        if (activity.fontSize == 1) {titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);messagetv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);}
        alert.setCustomTitle(dialogTitle);
        alert.setView(dialogMessage);
        alert.setCancelable(false);

        alert.setPositiveButton(R.string.окstr1,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                shutdowndialog(dialog);
            }
        });
        shutdowndialog = alert.create();
        shutdowndialog.show();

        Button okBtn = shutdowndialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okBtn.setBackgroundResource(R.color.itemselectedleftlight);
        // Any key in the dialog counts as an answer: the timer restarts and the dialog closes.
        // Returning false lets the dialog handle the key too.
        shutdowndialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
                shutdowndialog(arg0);
                return false;
            }
        });
    }

    /**
     * Answering restarts the countdown, cancels the pending pause and clears the field so a later
     * idle period can raise the dialog again.
     */
    private void shutdowndialog(DialogInterface dialog) {
        clearShutdownTimer();
        pauseHandler.removeCallbacks(pauseRunnable);
        dialog.dismiss();
        shutdowndialog = null;
    }

    /**
     * Guards against a list that does not yet reach currentChannel, then makes position current. A
     * blocked channel closes the channel menus, shows a toast and refreshes the list. With
     * openmenu, pressing the playing channel while a channel menu is open closes the drawer
     * instead of reopening the menu.
     */
    private void onDrawerPress(int position, final boolean keepanimation, final boolean openmenu) {
        //don`t play channel when list is not loaded (epg)
        if (billConnection.channelList.size()<=billConnection.currentChannel) return;
        billConnection.currentChannel = position;
        //blocked channel
        if (billConnection.channelList.get(billConnection.currentChannel).blocked) {
            if (channelsMenuOpened) closeChannelsMenu();
            if (channelsTopMenuOpened) closeChannelsTopMenu();
            Toast.makeText(activity, R.string.kanalnedostupen, Toast.LENGTH_LONG).show();
            try {((ChannsAdapter)mDrawerList.getAdapter()).notifyDataSetChanged();} catch (Exception ignored){}
            return;
        }
        //close menu for pressed channel
        if (channelsMenuOpened){
            closeChannelsMenu();
            if (openmenu && getVideoView().getLastPlayedChannel() == billConnection.currentChannel) {closeLeftDrawer();return;}
        }
        if (channelsTopMenuOpened) {
            closeChannelsTopMenu();
            if (openmenu && getVideoView().getLastPlayedChannel() == billConnection.currentChannel) {closeLeftDrawer();return;}
        }
        //parent channel not played yet: show psw dialog
        if (((billConnection.channelList.get(billConnection.currentChannel).isParent && billConnection.activity.company < 100) || (billConnection.channelList.get(billConnection.currentChannel).isParent && billConnection.channelList.get(billConnection.currentChannel).pinsetted && billConnection.activity.company >= 100))
                && getVideoView().getLastPlayedChannel() != billConnection.currentChannel) {
            // Shown for a parent channel that is not already playing: with company < 100 every such
            // channel asks for the code, and with company >= 100 only those with pinsetted do. A
            // channel that is already playing is reopened without the code.
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

            // The dialog stays cancelable, and a wrong code leaves it open, because OK is wired
            // after show() through checkPin.
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) return;
            View dialogTitle = inflater.inflate(R.layout.alert_general_title, null);
            TextView titletv = dialogTitle.findViewById(R.id.title);
            titletv.setText(R.string.koddostupa);
            titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_17);
            alert.setCustomTitle(dialogTitle);
            final EditText input = new EditText(activity);
            input.setWidth(100);
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_15);
            // A numeric password field, so the remote digits enter the code and it is drawn
            // masked.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            if (activity.fontSize == 1) {titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);input.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);}
            alert.setView(input);
            alert.setCancelable(true);

            alert.setPositiveButton(R.string.profolgit,null);
            alert.setNegativeButton(R.string.cancelstr,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            final AlertDialog dialog = alert.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Window window = dialog.getWindow();
                    if (window == null) return;
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.dimAmount = 0.0f;
                    window.setAttributes(wlp);
                }
            });
            dialog.show();

            final Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both OK and the keyboard action go through checkPin, which closes the dialog
                    // only when the code matches.
                    checkPin(dialog, input, keepanimation, openmenu);
                }
            });
            final Button cancelBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        okBtn.requestFocus();
                    }
                }
            });
            //complete login while press on complete button on keyboard and focus in text edit
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    checkPin(dialog, input, keepanimation, openmenu);
                    return true;
                }
            });
            int dpToPixels = (int)activity.getResources().getDimension(R.dimen.alertdialog_margin);
            ((LinearLayout.LayoutParams)cancelBtn.getLayoutParams()).setMarginEnd(dpToPixels);
            cancelBtn.setPadding(dpToPixels, 0, dpToPixels, 0);
            okBtn.setPadding(dpToPixels, 0, dpToPixels, 0);

            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus){
                        okBtn.requestFocus();
                    } else {
                        cancelBtn.setBackgroundResource(android.R.color.white);okBtn.setBackgroundResource(android.R.color.white);
                    }
                }
            });
            cancelBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus){
                        cancelBtn.setBackgroundResource(android.R.color.white);okBtn.setBackgroundResource(R.color.itemselectedleftlight);
                    }
                }
            });
            okBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus){
                        okBtn.setBackgroundResource(android.R.color.white);cancelBtn.setBackgroundResource(R.color.itemselectedleftlight);
                    }
                }
            });
        } else {
            setChannelByDrawer(keepanimation, openmenu);
        }
    }

    /**
     * The expected code is parentpin, or the channel's own pincode when company is 100 or more. It
     * is accepted only when it equals the entry and parentpin is four characters long; otherwise a
     * toast shows and the dialog stays open.
     */
    private void checkPin(DialogInterface dialog, EditText pin, boolean keepanimation, boolean openmenu) {
        String pwd = billConnection.parentpin;
        if (billConnection.activity.company >= 100)
            pwd = billConnection.channelList.get(billConnection.currentChannel).pincode;
        if (pwd.equals(pin.getText().toString()) && billConnection.parentpin.length() == 4) {
            dialog.cancel();
            setChannelByDrawer(keepanimation, openmenu);
        } else {
            Toast.makeText(activity, R.string.kodvvedenneverno, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A new channel gets the short EPG and starts playing. Pressing the playing channel opens the
     * channel menu when openmenu is set, or else closes the drawer after 250 ms unless
     * keepanimation is set.
     */
    private void setChannelByDrawer(boolean keepanimation, boolean openmenu) {
        //don`t try to play same channel
        if (getVideoView().getLastPlayedChannel() != billConnection.currentChannel){
            getVideoView().drawEpgShort(true,billConnection.currentChannel);
            getVideoView().setCurChannel(false,true);
            try {((ChannsAdapter)mDrawerList.getAdapter()).notifyDataSetChanged();} catch (Exception ignored){}
        } else {
            //return if last channel pressed and openchanmenu enabled
            if (openmenu) {
                try {((ChannsAdapter)mDrawerList.getAdapter()).notifyDataSetChanged();} catch (Exception ignored){}
                openChannelsMenu();
                return;
            }
            if (!keepanimation) closeDrawerDelayed(250);
        }
        //in any case last channel background should be cleared if changes or not and new channel highlighted
        if (keepanimation || openmenu) {
            View chanviewhold = getViewByPosition(billConnection.lastchannel, mDrawerList);
            LinearLayout chanviewholdlayout = (LinearLayout) chanviewhold;
            View chanviewnew = ((LinearLayout) getViewByPosition(billConnection.currentChannel, mDrawerList)).getChildAt(1);
            View chanviewold = chanviewholdlayout.getChildAt(1);
            if (billConnection.channelList.get(billConnection.currentChannel).lastGroup) {
                chanviewnew.setBackgroundResource(R.drawable.blacktoblueend);
            } else {
                chanviewnew.setBackgroundResource(R.drawable.blacktoblue);
            }
            ((TransitionDrawable) chanviewnew.getBackground()).startTransition(250);
            chanviewold.setBackgroundResource(android.R.color.transparent);
            if (!openmenu) closeDrawerDelayed(250);
        }
        // lastchannel always ends as the current channel, so the next call clears this row's
        // background.
        billConnection.lastchannel = billConnection.currentChannel;
    }

    /**
     * A fresh Handler per call; the list is refreshed after the close so rows pick up new EPG
     * data.
     */
    private void closeDrawerDelayed(int delay) {
        new Handler().postDelayed(new Runnable(){
            public void run() {
                closeLeftDrawer();
                //epg refresh if have
                try {((ChannsAdapter)mDrawerList.getAdapter()).notifyDataSetChanged();} catch (Exception ignored){}
            }
        }, delay);
    }

    /**
     * Besides closing, this re-enables list selection and drops any no-hide request, so the nav
     * bar does not stay up after the drawer closes.
     */
    private void closeDrawerFromBtnDown(){
        try {((ChannsAdapter) mDrawerList.getAdapter()).disableSelection(false);} catch (Exception ignored) {}
        getVideoView().setTopMenuNohideRequest(false);
        closeLeftDrawer();
    }
    /**
     * Returns the on-screen child for a visible position; for any other position the adapter
     * builds a new row, so callers get a view to work with even for off-screen rows.
     */
    private View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * The shorter forms pass empty strings for subapp, mac and title; an empty title shows the
     * default alert heading.
     */
    void showAlertDialog(String message) {
        showAlertDialog(message,"","","");
    }
    void showAlertDialog(String message, String title) {
        showAlertDialog(message,"","",title);
    }
    void showAlertDialog(String message, String subapp, String macforauth) {
        showAlertDialog(message,subapp,macforauth,"");
    }
    /**
     * Not cancelable. OK with subapp "2" or "3" opens the auth dialog again for macforauth; any
     * other subapp dismisses the dialog and closes the app.
     */
    void showAlertDialog(final String message, final String subapp, final String macforauth, String title)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View dialogTitle = inflater.inflate(R.layout.alert_general_title, null);
        View dialogMessage = inflater.inflate(R.layout.alert_general, null);
        TextView titletv = dialogTitle.findViewById(R.id.title);
        TextView messagetv = dialogMessage.findViewById(R.id.message);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_17);
        messagetv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_15);
        if (title.isEmpty()) titletv.setText(R.string.alertstring);
        else titletv.setText(title);

        messagetv.setText(message);

        if (activity.fontSize == 1) {
            titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);
            messagetv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);
        }
        alert.setCustomTitle(dialogTitle);
        alert.setView(dialogMessage);
        alert.setCancelable(false);

        alert.setPositiveButton(R.string.окstr1,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if(!subapp.isEmpty() && (subapp.equals("2") || subapp.equals("3"))) {
                    raiseAuthDialog(macforauth);
                } else {
                    dialog.dismiss();
                    closeApp();
                }
            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();
        Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okBtn.setBackgroundResource(R.color.itemselectedleftlight);
    }

    /**
     * OK starts the two-step UpdateApkTask with mode 1, which first asks for the package address,
     * unless a task is already held; Cancel only dismisses.
     */
    void showUpdateDialog(final String currentver, final String actualver) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View dialogTitle = inflater.inflate(R.layout.alert_general_title, null);
        View dialogMessage = inflater.inflate(R.layout.alert_general, null);
        TextView titletv = dialogTitle.findViewById(R.id.title);
        TextView messagetv = dialogMessage.findViewById(R.id.message);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_17);
        messagetv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_15);
        titletv.setText(R.string.alertstring);
        messagetv.setText(
                activity.getString(R.string.newversionstr)+ "\n" +activity.getString(R.string.currentverstr)+" "+currentver+"\n"+
                        activity.getString(R.string.actualver)+" "+actualver+"\n"+activity.getString(R.string.updatestr));
        if (activity.fontSize == 1) {titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);messagetv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);}
        alert.setCustomTitle(dialogTitle);
        alert.setView(dialogMessage);
        alert.setCancelable(true);

        alert.setPositiveButton(R.string.окstr1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (updateApkTask != null) return;
                updateApkTask = new UpdateApkTask(activity.leftDrawer);
                updateApkTask.execute(1);
            }
        });
        alert.setNegativeButton(R.string.cancelstr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
        Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okBtn.requestFocus();
    }



    /**
     * Pausing stops the EPG refresh and the idle countdown, and saves favourites and tracks.
     */
    void onPauseListener() {
        if (refreshEpgTimer != null) refreshEpgTimer.cancel();
        billConnection.saveFavs();
        billConnection.saveTracks();
        stopShutdownTimer();
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so a new one is made each time; the first
     * refresh runs at once and then every 60 s, and the idle countdown restarts.
     */
    void onResumeListener() {
        if (refreshEpgTimer != null) refreshEpgTimer.cancel() ;
        refreshEpgTimer = new Timer();
        RefreshEpgTimerTask refreshEpgTask = new RefreshEpgTimerTask();
        refreshEpgTimer.schedule(refreshEpgTask, 0, 60*1000);
        clearShutdownTimer();
    }

    /**
     * The first save comes 5*60*1000 = 300000 ms after the call, then every 300000 ms.
     */
    void startSaveFav() {
        if(saveFavTimer!= null) saveFavTimer.cancel() ;
        saveFavTimer = new Timer();
        saveFavTask = new SaveFavTask();
        saveFavTimer.schedule(saveFavTask, 5*60*1000 , 5*60*1000);
    }

    /**
     * Runs on the Timer thread every 5 minutes, and saves on the UI thread, where the favourites
     * change.
     */
    class SaveFavTask extends TimerTask {
        @Override
        public void run() {
            // The save is done on the UI thread, so it does not run while a UI-thread handler is
            // rewriting the favourites.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    billConnection.saveFavs();
                }
            });
        }
    }

    <T extends VideoViewInterface> T getVideoView () {
        // opermode 2 plays through the Exoplayer and every other mode through the
        // StretchVideoView; both go out as the caller's VideoViewInterface type through an
        // unchecked cast.
        T videoViewnew;
        if (activity.opermode == 2) videoViewnew = (T) videoView;
        else videoViewnew = (T) videoViewMCast;
        return videoViewnew;
    }

    /**
     * True only when the archive has signatures and its set of signatures equals the installed
     * app's set; set equality ignores order. Missing package info, no archive signatures, or an
     * unknown package name give false.
     */
    private boolean hasOwnSignature(String apkPath) {
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo own = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0 || own.signatures == null) return false;
            return new HashSet<Signature>(Arrays.asList(archive.signatures)).equals(new HashSet<Signature>(Arrays.asList(own.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Records a file to delete on the next start; removeFileSheduler reads the same key.
     */
    private void saveToRemFile(String filename) {
        SharedPreferences.Editor editor = activity.settings.edit();
        editor.putString("delfile",filename);
        editor.apply();
    }

    /**
     * Deletes the recorded file once and then blanks the key, so later starts find nothing to
     * delete.
     */
    private void removeFileSheduler(){
        String filename = activity.settings.getString("delfile", null);
        if (filename != null && !filename.isEmpty()) {
            new File(filename).delete();
            SharedPreferences.Editor editor = activity.settings.edit();
            editor.putString("delfile","");
            editor.apply();
        }
    }

    /**
     * Every 60 s, works on the UI thread, which also changes the list and epgRefreshTask.
     */
    class RefreshEpgTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread: the walk, the top bar and epgRefreshTask are left to the
            // UI thread, which changes them too.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (billConnection.channelList.size()<=billConnection.currentChannel) return;
                    // Server time is estimated from the phone clock and the two times stored
                    // together: phone now in seconds, minus ettTimeByPhone, plus ettTimeByServer.
                    // For example phone now 1000, ettTimeByPhone 900 and ettTimeByServer 5000 give
                    // 5100.
                    long datepos = (System.currentTimeMillis()/1000)-billConnection.ettTimeByPhone+billConnection.ettTimeByServer;
                    String refChan = "";
                    // A channel whose programme has ended (epgEnd before datepos, epgStart not
                    // "null") is queued for refresh, except the current channel, which only
                    // redraws the top bar. Ids join into a comma list such as "11,12"; the walk
                    // runs over a copy of the list.
                    for (TBillConnection.TChannelList ch : new ArrayList<>(billConnection.channelList)){
                        if (!ch.epgStart.equals("null") && (Long.valueOf(ch.epgEnd)<datepos)) {
                            if (ch.channelId == billConnection.channelList.get(billConnection.currentChannel).channelId) {
                                getVideoView().drawtopbar(true);
                                continue;
                            }
                            if (!refChan.equals("")) refChan += ",";
                            refChan += ch.channelId;
                            ch.epgToRefresh = true;
                        }
                    }
                    // Only one refresh request at a time: while one is pending the list is left
                    // for the next tick, though the channels it found already carry epgToRefresh.
                    if (!refChan.equals("")) {
                        if (epgRefreshTask != null) return;
                        epgRefreshTask = new EpgRefreshTask(activity.leftDrawer);
                        epgRefreshTask.execute(refChan);
                    }
                }
            });
        }
    }

    /**
     * Runs in two steps. Mode 1 asks TBillConnection for the package address and returns {code,
     * 1}; on success with a non-empty updateurl, onPostExecute starts a second task in mode 2 to
     * download and install. ret[1] tells onPostExecute which step finished.
     */
    public static class UpdateApkTask extends AsyncTask<Integer, Void, Integer[]> {
        TLeftDrawer drawer = null;

        UpdateApkTask(TLeftDrawer drawerref){
            drawer = new WeakReference<>(drawerref).get();
        }

        //ret[0] - result code, ret[1] - mode done
        @Override
        protected Integer[] doInBackground(Integer... mode) {
            Integer[] ret = new Integer[]{1, 1};
            if (drawer == null) return ret;
            if (mode[0] == 1) { //get update url
                ret[0] = drawer.billConnection.getupdateurl();
                return ret;
            }
            ret[1] = 2;
            // Any mode other than 1 or 2 returns {1, 2} without doing anything.
            if (mode[0] != 2) return ret;
            //download and install apk
            try {
                String path;
                // The internal cache is used only when external storage is both not mounted and
                // removable; otherwise the external cache, and without one the download fails with
                // code 1.
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
                    path = drawer.activity.getCacheDir().getPath();
                } else {
                    File externalCacheDir = drawer.activity.getExternalCacheDir();
                    if (externalCacheDir == null) return ret;
                    path = externalCacheDir.getPath();
                }
                String dir = path + "/";
                // A random name from 0 to 1999999999 plus ".apk" in the chosen cache folder.
                String filename = String.valueOf(new Random().nextInt(2000000000)) + ".apk";
                new File(dir + filename).delete();
                URL url = new URL(drawer.billConnection.updateurl);
                File outputFile = new File(dir, filename);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int len;
                // Copies the response 1024 bytes at a time until read returns -1.
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                fos.close();
                is.close();
                // A package not signed with this app's own certificates is deleted and never
                // handed to the installer.
                if (!drawer.hasOwnSignature(outputFile.getPath())) {
                    outputFile.delete();
                    return ret;
                }
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                Uri uri;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.parse("file://" + dir + filename);
                } else {
                    uri = FileProvider.getUriForFile(drawer.activity, "ua.cyvetra.sweet.columbus.provider", new File(dir + filename));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                drawer.activity.startActivity(intent);
                // The path is recorded before the app closes, so removeFileSheduler deletes the
                // package on the next start.
                drawer.saveToRemFile(dir + filename);
                drawer.closeApp();
                ret[0] = 0;
                return ret;
            } catch (Exception ignored) {}
            return ret;
        }

        @Override
        protected void onPostExecute(Integer[] ret) {
            if (drawer == null) return;
            // The field is cleared first, so the follow-on download task can be stored in it.
            drawer.updateApkTask = null;
            if (ret[0] == 0) {
                //url received: start download
                if (ret[1] == 1 && !drawer.billConnection.updateurl.isEmpty()) {
                    drawer.updateApkTask = new UpdateApkTask(drawer);
                    drawer.updateApkTask.execute(2);
                }
            } else {
                drawer.billConnection.raiseError(drawer.activity, ret[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if (drawer == null) return;
            drawer.updateApkTask = null;
        }
    }

    public static class EpgRefreshTask extends AsyncTask<String, Void, Integer> {
        TLeftDrawer drawer = null;

        EpgRefreshTask(TLeftDrawer drawerref){
            drawer = new WeakReference<>(drawerref).get();
        }

        @Override
        protected Integer doInBackground(String... channels) {
            if (drawer == null) return 1;
            // channels[0] is the comma list of channel ids built by RefreshEpgTimerTask.
            return drawer.billConnection.getcurepg(channels[0], 0L);
        }

        @Override
        protected void onPostExecute(final Integer ret1) {
            if (drawer == null) return;
            drawer.epgRefreshTask = null;
            // On success, with a player present, the top bar is redrawn if the current channel was
            // among those refreshed, every epgToRefresh flag is cleared, and the list is redrawn
            // with the new data.
            if (ret1 == 0 && (drawer.mDrawerLayout.videoView != null || drawer.videoViewMCast != null)) {
                ArrayList<TBillConnection.TChannelList> chList = drawer.billConnection.channelList;
                if (chList.get(drawer.billConnection.currentChannel).epgToRefresh) {
                    if (drawer.activity.opermode == 2) drawer.videoView.drawtopbar(true);
                    else drawer.videoViewMCast.drawtopbar(true);
                }
                for (TBillConnection.TChannelList ch : new ArrayList<>(chList)) {
                    ch.epgToRefresh = false;
                }
                try {((ChannsAdapter) drawer.mDrawerList.getAdapter()).notifyDataSetChanged();} catch (Exception ignored) {}
            }
        }

        @Override
        protected void onCancelled() {
            if (drawer == null) return;
            drawer.epgRefreshTask = null;
        }
    }

    /**
     * Fetches account details off the UI thread; openInfo marks the info panel open at once, but
     * the panel is only sized, filled and shown here, after a 0 result.
     */
    public static class LoadInfoTask extends AsyncTask<Void, Void, Integer> {
        TLeftDrawer drawer = null;

        LoadInfoTask(TLeftDrawer drawerref){
            drawer = new WeakReference<>(drawerref).get();
        }

        @Override
        protected Integer doInBackground(Void... notuse1) {
            if (drawer == null) return 1;
            return drawer.billConnection.getAccountInfo();
        }

        @Override
        protected void onPostExecute(final Integer ret1) {
            if (drawer == null) return;
            drawer.loadInfoTask = null;
            if (ret1 == 0) {
                    // The panel takes half the screen width and the full height: 1920×1080 gives
                    // 960×1080, and the big font widens it by fontscale.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) drawer.infoMenuLayout.getLayoutParams();
                    Display display = drawer.activity.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    lp.width = size.x/2;
                    if (drawer.activity.fontSize == 1) { lp.width = (int)(lp.width*TBillConnection.fontscale);}
                    lp.height = size.y;
                    drawer.infoMenuLayout.setLayoutParams(lp);
                    drawer.tvMenuHolder.setVisibility(LinearLayout.GONE);
                    //updateuserinfo
                    TextView tv = drawer.activity.findViewById(R.id.iduser);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,drawer.activity.fontsize_20);
                    tv = drawer.activity.findViewById(R.id.fiouser);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,drawer.activity.fontsize_20);
                    tv = drawer.activity.findViewById(R.id.balansuser);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,drawer.activity.fontsize_20);

                    ((TextView) drawer.activity.findViewById(R.id.iduser)).setText(drawer.billConnection.id_user);
                    ((TextView) drawer.activity.findViewById(R.id.fiouser)).setText(drawer.billConnection.fio);
                    ((TextView) drawer.activity.findViewById(R.id.balansuser)).setText(drawer.billConnection.balans);
                    TableLayout devtable = drawer.activity.findViewById(R.id.accounttable);
                    devtable.removeAllViews();
                    int padding_in_px = (int) drawer.activity.getResources().getDimension(R.dimen.table_padding_size);
                    float fontsize_15_table = (int) drawer.activity.getResources().getDimension(R.dimen.fontsize_15);
                    // Every cell shares one weight of 0.25 with width 0, so the four columns split
                    // the row evenly.
                    TableRow.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f);
                    //add headers
                    TableRow row = new TableRow(devtable.getContext());
                    row.setBackgroundResource(R.drawable.tabledevshr);
                    TextViewPlus label_tpe = new TextViewPlus(row.getContext());
                    label_tpe.setPadding(padding_in_px,0,padding_in_px,0);
                    label_tpe.setLayoutParams(params);
                    label_tpe.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize_15_table);
                    label_tpe.setText(drawer.activity.getString(R.string.typestr));
                    TextViewPlus label_dev = new TextViewPlus(row.getContext());
                    label_dev.setPadding(padding_in_px,0,padding_in_px,0);
                    label_dev.setLayoutParams(params);
                    label_dev.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize_15_table);
                    label_dev.setText(drawer.activity.getString(R.string.devstr));
                    TextViewPlus label_ip = new TextViewPlus(row.getContext());
                    label_ip.setPadding(padding_in_px,0,padding_in_px,0);
                    label_ip.setLayoutParams(params);
                    label_ip.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize_15_table);
                    label_ip.setText(drawer.activity.getString(R.string.ipstr));
                    TextViewPlus label_mac = new TextViewPlus(row.getContext());
                    label_mac.setPadding(padding_in_px,0,padding_in_px,0);
                    label_mac.setLayoutParams(params);
                    label_mac.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize_15_table);
                    label_mac.setText(drawer.activity.getString(R.string.macstr));

                    row.addView(label_tpe);
                    row.addView(label_dev);
                    row.addView(label_ip);
                    row.addView(label_mac);
                    devtable.addView(row);
                    //add rows
                    int ii = 0;
                    // One table row per stbList entry, after the header row, with type, name,
                    // address and hardware address in header order; removeAllViews above keeps
                    // repeated opens from stacking rows.
                    int size1 = drawer.billConnection.stbList.size();
                    while (ii < size1) {
                        TBillConnection.TStbList stb = drawer.billConnection.stbList.get(ii);
                        row = new TableRow(devtable.getContext());
                        label_tpe = new TextViewPlus(row.getContext());
                        label_tpe.setPadding(padding_in_px,0,padding_in_px,0);
                        label_tpe.setLayoutParams(params);
                        label_tpe.setText(stb.devType);
                        label_dev = new TextViewPlus(row.getContext());
                        label_dev.setPadding(padding_in_px,0,padding_in_px,0);
                        label_dev.setLayoutParams(params);
                        label_dev.setText(stb.devName);
                        label_ip = new TextViewPlus(row.getContext());
                        label_ip.setPadding(padding_in_px,0,padding_in_px,0);
                        label_ip.setLayoutParams(params);
                        label_ip.setText(stb.devIp);
                        label_mac = new TextViewPlus(row.getContext());
                        label_mac.setPadding(padding_in_px,0,padding_in_px,0);
                        label_mac.setLayoutParams(params);
                        label_mac.setText(stb.devMac);

                        row.addView(label_tpe);
                        row.addView(label_dev);
                        row.addView(label_ip);
                        row.addView(label_mac);
                        devtable.addView(row);
                        ii++;
                    }
                    Animation anim = AnimationUtils.loadAnimation(drawer.activity, android.R.anim.fade_in);
                    drawer.infoMenuLayout.setAnimation(anim);
                    drawer.infoMenuLayout.setVisibility(LinearLayout.VISIBLE);
            }
        }

        @Override
        protected void onCancelled() {
            if (drawer == null) return;
            drawer.loadInfoTask = null;
        }
    }


    /**
     * Resolves an img tag's source as a drawable resource name in this package; an unknown name
     * gives null. Icons are square at fontsize_20, scaled by fontscale for the big font, so they
     * line up with the text.
     */
    private class ImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            int id;

            id = activity.getResources().getIdentifier(source, "drawable", activity.getPackageName());

            if (id == 0) return null;
            Drawable d = activity.getResources().getDrawable(id);

            int fontsizepx = (int)activity.getResources().getDimension(R.dimen.fontsize_20);
            if (activity.fontSize == 1) {fontsizepx = (int)(fontsizepx*TBillConnection.fontscale);}
            d.setBounds(0,0, fontsizepx, fontsizepx);
            return d;
        }
    }

    /**
     * A tap clears any nav selection, then plays the channel: phones and tablets animate the
     * highlight (keepanimation), while STB opens the channel menu on a second press of the playing
     * channel (openmenu). The nav bar shows for the first row, or always when the top menu is on.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView viewParent, View view, int position, long id ) {
            navMenuPosition = 0;
            try {((ChannsAdapter)mDrawerList.getAdapter()).disableSelection(false);} catch (Exception ignored){}
            drawNavMenu();
            onDrawerPress(position,!activity.isStb,activity.isStb);
            getVideoView().showNavMenu(((position==0)||(activity.topMenuIsEnabled)),false);
        }
    }

    //realization EPG screen
    void openEpg(boolean istop){
        // istop marks an EPG opened from the drawer; closeEpg then reopens it.
        openDrawer = istop;
        epgMenuOpened = true;
        tvMenuOpened = false;
        getVideoView().drawtopbar(true);
        epgCurrentChannel = billConnection.currentChannel;

        // On STB the EPG shows the drawer's current channel when opened from the drawer, or else
        // the playing one; a list that does not reach it, or a blocked channel, abandons the open
        // and clears openDrawer.
        if (activity.isStb) {
            int currentchannel = billConnection.currentChannel;
            if (!istop) currentchannel = getVideoView().getLastPlayedChannel();
            if (billConnection.channelList.size()<=currentchannel) {
                openDrawer = false;
                return;
            }
            if (billConnection.channelList.get(currentchannel).blocked) {
                openDrawer = false;
                return;
            }
            String name = activity.getString(R.string.progchan)+" "+billConnection.channelList.get(currentchannel).channelName;
            programName.setText(name);
            activity.settransparency(activity.transparency);
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) epgMenuLayout.getLayoutParams();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Half the screen width at full height, as in the info panel; dropping the BELOW rule
        // stops the layout placing the panel under another view.
        lp.width = size.x/2;
        if (activity.fontSize == 1) { lp.width = (int)(lp.width*TBillConnection.fontscale);}
        lp.height = size.y;
        lp.removeRule(RelativeLayout.BELOW);
        epgMenuLayout.setLayoutParams(lp);
        tvMenuHolder.setVisibility(LinearLayout.GONE);
        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        epgMenuLayout.setAnimation(anim);
        epgMenuLayout.setVisibility(LinearLayout.VISIBLE);
    }
    /**
     * Returns early when not open, so the fade-out is not replayed; closing also hides the TV menu
     * behind it.
     */
    void closeManual(){
        if (!manualMenuOpened) return;
        manualMenuOpened = false;
        tvMenuOpened = false;
        tvMenuHolder.setVisibility(LinearLayout.GONE);
        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        manualMenuLayout.setAnimation(anim);
        manualMenuLayout.setVisibility(LinearLayout.GONE);
    }
    private void openManual(){
        // Opening hides the TV menu and clears tvMenuOpened, so keys go to the manual handler in
        // onButtonDown.
        manualMenuOpened = true;
        tvMenuOpened = false;
        getVideoView().drawtopbar(true);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) manualMenuLayout.getLayoutParams();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        lp.width = size.x/2;
        if (activity.fontSize == 1) { lp.width = (int)(lp.width*TBillConnection.fontscale);}
        lp.height = size.y;
        manualMenuLayout.setLayoutParams(lp);
        tvMenuHolder.setVisibility(LinearLayout.GONE);
        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        manualMenuLayout.setAnimation(anim);
        manualMenuLayout.setVisibility(LinearLayout.VISIBLE);
    }
    void closeInfo(){
        if (!infoMenuOpened) return;
        infoMenuOpened = false;
        tvMenuOpened = false;
        tvMenuHolder.setVisibility(LinearLayout.GONE);
        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        infoMenuLayout.setAnimation(anim);
        infoMenuLayout.setVisibility(LinearLayout.GONE);
    }
    private void openInfo(){
        // Only one account request at a time; the panel appears when LoadInfoTask finishes with a
        // result of 0.
        if (loadInfoTask != null) return;
        loadInfoTask = new LoadInfoTask(activity.leftDrawer);
        loadInfoTask.execute();
        infoMenuOpened = true;
        tvMenuOpened = false;
        getVideoView().drawtopbar(true);
    }


    void closeEpg(){
        // When the EPG was opened from the drawer, closing it reopens the drawer through
        // toggleLeftDrawer.
        if (!epgMenuOpened) return;
        epgMenuOpened = false;
        tvMenuOpened = false;
        tvMenuHolder.setVisibility(LinearLayout.GONE);
        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        epgMenuLayout.setAnimation(anim);
        epgMenuLayout.setVisibility(LinearLayout.GONE);
        if (openDrawer) toggleLeftDrawer();
    }

    //tv tv menu realization
    void raiseworkmodedialog()
    {
        // Row 0 saves mode 1 and row 1 saves mode 2; the preselected row is 1 for mode 2 and 0 for
        // any other mode.
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View dialogTitle = inflater.inflate(R.layout.alert_general_title, null);
        TextView titletv = dialogTitle.findViewById(R.id.title);
        titletv.setText(R.string.select_workmode);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_17);
        if (activity.fontSize == 1) {titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);}
        alert.setCustomTitle(dialogTitle);


        int curopermode;
        if (activity.opermode == 2) curopermode = 1;
        else curopermode = 0;
        String[] actionitems;

        // With opermode 0 the dialog cannot be dismissed, so a mode or cancel must be chosen.
        alert.setCancelable(activity.opermode != 0);

        actionitems = new String[]{"IPTV", activity.getString(R.string.ottstr), activity.getString(R.string.cancelstr)};

        alert.setSingleChoiceItems(actionitems, curopermode,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: //iptv
                        saveopermode(1,false,false);
                        dialog.dismiss();
                        break;
                    case 1: //ott
                        saveopermode(2,false,false);
                        dialog.dismiss();
                        break;
                    case 2: //cancel
                        // Cancel with mode 0 writes notFirstStart "0", releases the app and
                        // finishes; with a mode already set it reloads the channel list instead.
                        if (activity.opermode == 0) {
                            SharedPreferences.Editor editor = activity.settings.edit();
                            editor.putString("notFirstStart","0");
                            editor.apply();
                            try {
                                customApp.Release();
                            } catch (Exception ignored) {}
                            activity.finish();
                            dialog.dismiss();
                        } else {
                            activity.loadChannels();
                            dialog.dismiss();
                        }
                        break;
                }
            }
        });

        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = dialog.getWindow();
                if (window == null) return;
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.dimAmount = 0.0f;
                window.setAttributes(wlp);
            }
        });
        dialog.show();
        dialog.getListView().setSelector(R.color.itemselectedleftlight);
    }

    private void raiselangdialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View dialogTitle = inflater.inflate(R.layout.alert_general_title, null);
        TextView titletv = dialogTitle.findViewById(R.id.title);
        titletv.setText(R.string.select_lang);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_17);
        if (activity.fontSize == 1) {titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);}
        alert.setCustomTitle(dialogTitle);

        String[] actionitems = new String[]{"Русский", "Українська", "English"};

        alert.setItems(actionitems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The row index is the locale number; it is stored as a string and the
                        // activity restarts only when the choice differs from the current one.
                        if (which != activity.currentLocale) {
                            activity.currentLocale = which;
                            activity.setlocale(activity.currentLocale);
                            SharedPreferences.Editor editor = activity.settings.edit();
                            editor.putString("curLocale",String.valueOf(which));
                            editor.apply();
                            activity.restartMainActivity();
                        }
                    }
                });

        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = dialog.getWindow();
                if (window == null) return;
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.dimAmount = 0.0f;
                window.setAttributes(wlp);
            }
        });
        dialog.show();
        dialog.getListView().setSelection(activity.currentLocale);
        dialog.getListView().setSelector(R.color.itemselectedleftlight);
    }

    private void raisefontdialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View dialogTitle = inflater.inflate(R.layout.alert_general_title, null);
        TextView titletv = dialogTitle.findViewById(R.id.title);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_17);
        titletv.setText(R.string.selfontstr);
        if (activity.fontSize == 1) {titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);}
        alert.setCustomTitle(dialogTitle);

        String[] actionitems = new String[]{activity.getString(R.string.usual), activity.getString(R.string.big)};
        alert.setItems(actionitems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Row 0 is the usual size and row 1 the big one, the value tested as
                        // fontSize == 1 across this class; a change restarts the activity.
                        if (which != activity.fontSize) {
                            activity.fontSize = which;
                            SharedPreferences.Editor editor = activity.settings.edit();
                            editor.putString("fontSize",String.valueOf(which));
                            editor.apply();
                            activity.restartMainActivity();
                        }
                    }
                });

        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = dialog.getWindow();
                if (window == null) return;
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.dimAmount = 0.0f;
                window.setAttributes(wlp);
            }
        });
        dialog.show();
        dialog.getListView().setSelection(activity.fontSize);
        dialog.getListView().setSelector(R.color.itemselectedleftlight);
    }

    private void raisetopmenudialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View dialogTitle = inflater.inflate(R.layout.alert_general_title, null);
        TextView titletv = dialogTitle.findViewById(R.id.title);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_17);
        titletv.setText(R.string.seltopmenustr);
        if (activity.fontSize == 1) {titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);}
        alert.setCustomTitle(dialogTitle);

        int selpos = activity.topMenuIsEnabled?1:0;
        String[] actionitems = new String[]{activity.getString(R.string.otvkmidl), activity.getString(R.string.vkmidl)};
        alert.setItems(actionitems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Any row above 0 turns the top menu on; the row index is stored, and no
                        // restart is needed because the flag is read on each key.
                        if ((which > 0) != activity.topMenuIsEnabled) {
                            activity.topMenuIsEnabled = (which > 0);
                            SharedPreferences.Editor editor = activity.settings.edit();
                            editor.putString("topmenu",String.valueOf(which));
                            editor.apply();
                        }
                        dialog.dismiss();
                    }
                });

        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = dialog.getWindow();
                if (window == null) return;
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.dimAmount = 0.0f;
                window.setAttributes(wlp);
            }
        });
        dialog.show();
        dialog.getListView().setSelection(selpos);
        dialog.getListView().setSelector(R.color.itemselectedleftlight);
    }

    private void raiseautostartdialog()
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View dialogTitle = inflater.inflate(R.layout.alert_general_title, null);
        TextView titletv = dialogTitle.findViewById(R.id.title);
        titletv.setText(R.string.autostart);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_17);
        if (activity.fontSize == 1) {titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);}
        alert.setCustomTitle(dialogTitle);

        String[] actionitems = new String[]{activity.getString(R.string.otvkl), activity.getString(R.string.vkl)};
        alert.setItems(actionitems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the row index as autoStart when it differs; nothing else changes
                        // until it is read again.
                        if (which != activity.autoStart) {
                            activity.autoStart = which;
                            SharedPreferences.Editor editor = activity.settings.edit();
                            editor.putString("autoStart",String.valueOf(which));
                            editor.apply();
                        }
                    }
                });

        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = dialog.getWindow();
                if (window == null) return;
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.dimAmount = 0.0f;
                window.setAttributes(wlp);
            }
        });
        dialog.show();
        dialog.getListView().setSelection(activity.autoStart);
        dialog.getListView().setSelector(R.color.itemselectedleftlight);
    }

    private void raisetransparencydialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View dialogTitle = inflater.inflate(R.layout.alert_general_title, null);
        TextView titletv = dialogTitle.findViewById(R.id.title);
        titletv.setText(R.string.transparencystr);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_17);
        if (activity.fontSize == 1) {titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);}
        alert.setCustomTitle(dialogTitle);

        String[] actionitems = new String[]{activity.getString(R.string.minstr), activity.getString(R.string.midstr), activity.getString(R.string.maxstr)};
        alert.setItems(actionitems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A change closes the TV menu, applies the new level, then restarts the
                        // activity.
                        if (which != activity.transparency) {
                            activity.transparency = which;
                            SharedPreferences.Editor editor = activity.settings.edit();
                            editor.putString("transparency",String.valueOf(which));
                            editor.apply();
                            tvMenuOpened = false;
                            Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
                            tvMenuHolder.setAnimation(anim);
                            tvMenuHolder.setVisibility(LinearLayout.GONE);
                            activity.settransparency(activity.transparency);
                            activity.restartMainActivity();
                        }
                    }
                });

        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = dialog.getWindow();
                if (window == null) return;
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.dimAmount = 0.0f;
                window.setAttributes(wlp);
            }
        });
        dialog.show();
        dialog.getListView().setSelection(activity.transparency);
        dialog.getListView().setSelector(R.color.itemselectedleftlight);
    }

    private void raiseaudiodialog()
    {
        // Only for modes other than 2 with a MediaPlayer, and only when isTracksPresent reports
        // both tracks present and selectable.
        if (activity.opermode == 2) return;
        if (videoViewMCast.player == null) return;
        final boolean[] ret = videoViewMCast.isTracksPresent();
        if (!ret[0] || !ret[1]) return;

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View dialogTitle = inflater.inflate(R.layout.alert_general_title, null);
        TextView titletv = dialogTitle.findViewById(R.id.title);
        titletv.setText(R.string.selectaudio1);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_17);
        if (activity.fontSize == 1) {titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);}
        alert.setCustomTitle(dialogTitle);

        final MediaPlayer.TrackInfo[] trackInfoArray = videoViewMCast.player.getTrackInfo();
        int selectedidx = 0;
        final ArrayList<String> trackids = new ArrayList<>();
        final ArrayList<Integer> trackidsint = new ArrayList<>();
        // Row 0 is the default choice with id "65535"; audio rows follow, and trackidsint keeps
        // each one's index in trackInfoArray for selectTrack.
        String mediaid = "65535";
        trackids.add(mediaid);
        trackidsint.add(65535);

        for (int ii = 0;ii<trackInfoArray.length;ii++){
            if (trackInfoArray[ii].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                // The language is cut out of the track description between "language=" and the
                // next "}": "...language=eng}..." gives "eng". An audio track with "und" or an
                // empty language cancels the whole dialog.
                mediaid = trackInfoArray[ii].toString().replaceAll(".*language=", "").replaceAll("\\}.*", "");
                if (mediaid.equals("und")|| mediaid.equals("")) return;
                trackids.add(mediaid);
                trackidsint.add(ii);
            }
        }
        CharSequence[] actionitems = new CharSequence[trackids.size()];
        actionitems[0] = activity.getString(R.string.defaultstr);
        int ii = 1;
        while (ii < trackids.size()) {
            actionitems[ii] = activity.getString(R.string.track)+" "+trackids.get(ii);
            ii++;
        }
        ii = 0;
        while (ii < trackids.size()) {
            // Preselects the row whose id matches the channel's stored selectedTrack, or row 0
            // when none matches.
            if (trackids.get(ii).equals(billConnection.channelList.get(billConnection.currentChannel).selectedTrack)) selectedidx = ii; //select list item
            ii++;
        }
        alert.setItems(actionitems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String selTrack = trackids.get(which);
                        // A new choice is stored on the channel and trackslistCHanged is set; the
                        // player switches only for a real track, not for the default row.
                        if (!selTrack.equals(billConnection.channelList.get(billConnection.currentChannel).selectedTrack)) {
                            billConnection.channelList.get(billConnection.currentChannel).selectedTrack = selTrack; //tmp memory
                            billConnection.trackslistCHanged = true;//tmp memory
                            if (!selTrack.equals("65535")) videoViewMCast.player.selectTrack(trackidsint.get(which));
                        }
                    }
                });

        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = dialog.getWindow();
                if (window == null) return;
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.dimAmount = 0.0f;
                window.setAttributes(wlp);
            }
        });
        dialog.show();
        dialog.getListView().setSelection(selectedidx);
        dialog.getListView().setSelector(R.color.itemselectedleftlight);
    }

    private void raisehiddendialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View dialogTitle = inflater.inflate(R.layout.alert_general_title, null);
        View dialogMessage = inflater.inflate(R.layout.alert_general, null);
        TextView titletv = dialogTitle.findViewById(R.id.title);
        TextView messagetv = dialogMessage.findViewById(R.id.message);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_17);
        messagetv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_15);
        titletv.setText(R.string.closedchannels);
        messagetv.setText(R.string.closedchannelsfull);
        if (activity.fontSize == 1) {titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);messagetv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);}
        alert.setCustomTitle(dialogTitle);
        alert.setView(dialogMessage);
        alert.setCancelable(true);

        alert.setPositiveButton(R.string.окstr,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // OK shows blocked channels and No hides them; each restarts the activity only
                // when the setting actually changes.
                if (activity.showBlockedChannels == 0) {
                    SharedPreferences.Editor editor = activity.settings.edit();
                    activity.showBlockedChannels = 1;
                    editor.putString("showBlockedChannels","1");
                    editor.apply();
                    activity.restartMainActivity();
                }
            }
        });
        alert.setNegativeButton(R.string.nostr,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (activity.showBlockedChannels == 1) {
                    SharedPreferences.Editor editor = activity.settings.edit();
                    activity.showBlockedChannels = 0;
                    editor.putString("showBlockedChannels","0");
                    editor.apply();
                    activity.restartMainActivity();
                }
            }
        });

        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = dialog.getWindow();
                if (window == null) return;
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.dimAmount = 0.0f;
                window.setAttributes(wlp);
            }
        });
        dialog.show();

        final Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button cancelBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        int dpToPixels = (int)activity.getResources().getDimension(R.dimen.alertdialog_margin);
        ((LinearLayout.LayoutParams)cancelBtn.getLayoutParams()).setMarginEnd(dpToPixels);
        cancelBtn.setPadding(dpToPixels, 0, dpToPixels, 0);
        okBtn.setPadding(dpToPixels, 0, dpToPixels, 0);

        cancelBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus){
                    cancelBtn.setBackgroundResource(android.R.color.white);okBtn.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        okBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus){
                    okBtn.setBackgroundResource(android.R.color.white);cancelBtn.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        // Focus and highlight start on the button matching the current setting.
        if (activity.showBlockedChannels==1){
            okBtn.requestFocus();
            okBtn.setBackgroundResource(R.color.itemselectedleftlight);
        } else {
            cancelBtn.requestFocus();
            cancelBtn.setBackgroundResource(R.color.itemselectedleftlight);
        }
    }

    private void raiseudpdialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View dialogTitle = inflater.inflate(R.layout.alert_general_title, null);
        TextView titletv = dialogTitle.findViewById(R.id.title);
        titletv.setText(R.string.udpproxyselect);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.fontsize_17);
        alert.setCustomTitle(dialogTitle);

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_15);
        input.setText(activity.udpProxyUrl);
        if (activity.fontSize == 1) {titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_26);input.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.fontsize_24);}
        alert.setView(input);
        alert.setCancelable(true);

        alert.setPositiveButton(R.string.use,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences.Editor editor = activity.settings.edit();
                boolean changeoccured = false;
                // Use stores the edited address when it differs and turns the proxy on; the
                // activity restarts when either changed.
                if (!input.getText().toString().equals(activity.udpProxyUrl)) {
                    activity.udpProxyUrl = input.getText().toString();
                    editor.putString("udpProxyUrl",activity.udpProxyUrl);
                    changeoccured = true;
                }
                if (activity.udpProxyUsed == 0){
                    activity.udpProxyUsed = 1;
                    editor.putString("udpProxyUsed","1");
                    changeoccured = true;
                }
                if (changeoccured) activity.restartMainActivity();
                editor.apply();
            }
        });
        alert.setNegativeButton(R.string.nouse,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences.Editor editor = activity.settings.edit();
                // Not use also stores an edited address, but restarts only when the proxy was on
                // and is now turned off.
                if (!input.getText().toString().equals(activity.udpProxyUrl)) {
                    activity.udpProxyUrl = input.getText().toString();
                    editor.putString("udpProxyUrl",activity.udpProxyUrl);
                }
                if (activity.udpProxyUsed == 1) {
                    activity.udpProxyUsed = 0;
                    editor.putString("udpProxyUsed","0");
                    activity.restartMainActivity();
                }
                editor.apply();
            }
        });

        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = dialog.getWindow();
                if (window == null) return;
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.dimAmount = 0.0f;
                window.setAttributes(wlp);
            }
        });
        dialog.show();

        final Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button cancelBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        int dpToPixels = (int)activity.getResources().getDimension(R.dimen.alertdialog_margin);
        ((LinearLayout.LayoutParams)cancelBtn.getLayoutParams()).setMarginEnd(dpToPixels);
        cancelBtn.setPadding(dpToPixels, 0, dpToPixels, 0);
        okBtn.setPadding(dpToPixels, 0, dpToPixels, 0);

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus){
                    okBtn.requestFocus();
                } else {
                    cancelBtn.setBackgroundResource(android.R.color.white);okBtn.setBackgroundResource(android.R.color.white);
                }
            }
        });
        cancelBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus){
                    cancelBtn.setBackgroundResource(android.R.color.white);okBtn.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        okBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus){
                    okBtn.setBackgroundResource(android.R.color.white);cancelBtn.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        if (activity.udpProxyUsed==1){
            okBtn.requestFocus();
            okBtn.setBackgroundResource(R.color.itemselectedleftlight);
        } else {
            cancelBtn.requestFocus();
            cancelBtn.setBackgroundResource(R.color.itemselectedleftlight);
        }

        //show keyboard on center press
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
                    if (event.getAction() != KeyEvent.ACTION_UP){
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                return false;
            }
        });

    }

    /**
     * Always closes the TV menu first. A new mode, or force, resets currentChannel to 0, stores
     * the mode and restarts the activity; the same mode only reloads the channels when
     * changechannels is set.
     */
    void saveopermode(int value, boolean changechannels, boolean force) {
        tvMenuOpened = false;
        Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        tvMenuHolder.setAnimation(anim);
        tvMenuHolder.setVisibility(LinearLayout.GONE);
        if (activity.opermode != value || force) {
            billConnection.currentChannel = 0;
            SharedPreferences.Editor editor = activity.settings.edit();
            activity.opermode = value;
            editor.putString("operMode",String.valueOf(value));
            editor.apply();
            activity.restartMainActivity();
        } else if (changechannels) activity.loadChannels();
    }

    /**
     * Closing first shuts the channel menus and the short EPG, and opening draws the short EPG for
     * currentChannel; all three drawer methods do nothing while the drawer is locked closed.
     */
    void toggleLeftDrawer() {
        //drawer locked
        if (mDrawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED)return;

        if(mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            if (channelsMenuOpened) closeChannelsMenu();
            if (channelsTopMenuOpened) closeChannelsTopMenu();
            if(getVideoView().getEpgshortmenuholderstarted())getVideoView().drawEpgShort(false,0);
            mDrawerLayout.closeDrawer(GravityCompat.START);//start is left
        } else {
            getVideoView().drawEpgShort(true,billConnection.currentChannel);
            mDrawerLayout.openDrawer(GravityCompat.START); //start is left
        }
    }
    /**
     * Unlike toggleLeftDrawer, this also hides the nav bar, even when the drawer was already
     * closed.
     */
    private void closeLeftDrawer() {
        //drawer locked
        if (mDrawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED)return;

        if(mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            if (channelsMenuOpened) closeChannelsMenu();
            if (channelsTopMenuOpened) closeChannelsTopMenu();
            if(getVideoView().getEpgshortmenuholderstarted())getVideoView().drawEpgShort(false,0);
            mDrawerLayout.closeDrawer(GravityCompat.START); //start is left
        }
        getVideoView().showNavMenu(false, true);
    }
    /**
     * Opens only a closed drawer, redrawing the short EPG only when its holder was already
     * started.
     */
    private void openLeftDrawer() {
        //drawer locked
        if (mDrawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED)return;

        if(!mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            if(getVideoView().getEpgshortmenuholderstarted())getVideoView().drawEpgShort(true,0);
            mDrawerLayout.openDrawer(GravityCompat.START); //start is left
        }

    }

    /**
     * A new ChannsAdapter over the current channelList, with the click listener attached again;
     * the player then relays out for the current orientation.
     */
    void setLeftAdapter(){
        mDrawerList.setAdapter(new ChannsAdapter(activity, billConnection.channelList,billConnection));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        getVideoView().orientationChange(activity.getResources().getConfiguration());
    }

    /**
     * Button ii-1 is marked selected when ii equals navMenuPosition, so position 0 clears every
     * button and 3 marks only the last-channel button.
     */
    void drawNavMenu(){
        int ii = 1;
        while (ii <= navbuttons.length) {
            if (navbuttons[ii-1] != null) navbuttons[ii-1].setSelected(ii == navMenuPosition);
            ii++;
        }
    }
}
