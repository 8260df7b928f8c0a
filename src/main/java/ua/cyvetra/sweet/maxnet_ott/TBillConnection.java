/*
 * Talks to a billing server over HTTPS POST and keeps the in-memory channel list that the player
 * and the side drawer read. Every request goes through dosendop, which returns JSON-array text;
 * getchannellist parses it into TChannelList objects, sorts and group-labels them, and starts a
 * chain of icon downloads. channelsLoadfinished then applies stored favourites, audio tracks and
 * pins before starting playback. Per-channel EPG comes later, through EpgDownloadTask and
 * getcurepg. The server-time baseline in ettTimeByServer and ettTimeByPhone is shared with
 * TChannelList, which uses it to work out the server's current time.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

public class TBillConnection {

    /**
     * Static scale factor kept with this class; nothing in this class reads it.
     */
    static  double fontscale= 1.25d;

    MainActivity activity;

    TLeftDrawer leftDrawer;
    /**
     * Host plus path of the last URL dosendop built, kept for error reporting elsewhere.
     */
    String globalurl="";
    /**
     * Text of the last exception caught in doAuth or getchannellist, prefixed with where it
     * happened.
     */
    String globalexception="";

    /**
     * Devices attached to the account, rebuilt by getAccountInfo from element 4 of the server
     * reply.
     */
    ArrayList<TStbList> stbList =new ArrayList<>();

    /**
     * One attached device, parsed from a four-element JSON array: type flag, name, IP and MAC, in
     * that order.
     */
    class TStbList {
        String devType,devName,devIp,devMac;
        TStbList (JSONArray stbJson) throws JSONException {
            // A type of "1" selects one label resource; any other value selects the other.
            if (stbJson.getString(0).equals("1")){
                devType = customApp.getString(R.string.osnovnoestr);
            }else {
                devType = customApp.getString(R.string.dopolnitelnoestr);
            }
            String tmprd = stbJson.getString(1);
            // An empty name is replaced by a resource string, so devName is never empty.
            if (!tmprd.isEmpty()){
                devName = tmprd;
            }else {
                devName =customApp.getString(R.string.neopredelenostr);
            }
            devIp = stbJson.getString(2);
            devMac = stbJson.getString(3);
        }
    }


    public CustomApp customApp;

    ArrayList<TChannelList> channelList;
    /**
     * Favourite channels sorted by favPos. loadFavs also inserts these same objects at the head of
     * channelList, so favcount is the length of that leading favourite block.
     */
    ArrayList<TChannelList> favlist =new ArrayList<>();
    /**
     * Set when the stored favourites differ from what should be persisted; saveFavs rewrites the
     * stored list only when this is true.
     */
    boolean favlistChanged=false;
    boolean trackslistCHanged=false;
    private boolean favmode=false;
    private int epgStartDay;

    /**
     * Channel whose short EPG should be printed when an EPG download finishes; loadFullEpg sets
     * it.
     */
    private TChannelList toRefreshShortEpg;

    /**
     * Group id to upper-cased group name, in server order. TChannelList reads it while parsing, so
     * it must be filled before the channels are parsed.
     */
    private Map<Integer, String> channelGroups = new LinkedHashMap<>();

    public TBillConnection(CustomApp app) {
        customApp=app;
        channelList =new ArrayList<>();
        // The MAC is looked up once here and later sent in the authmac header, and it gates
        // channel-switch logging.
        mac=getMacAddr();
    }

    /**
     * Rebuilds favourites from the "favList" preference, a JSON array of [channelId, position]
     * pairs; org.json's getInt also accepts the quoted numbers that saveFavs writes. If the stored
     * value is empty or fails to parse, the method returns before favlist is built, leaving
     * favcount at 0. Otherwise the matched channels are sorted by stored position and renumbered
     * from 0: stored positions 3 and 7 become 0 and 1. They are then inserted at indices 0 and 1
     * of channelList, so each favourite appears both at the top and in its group.
     */
    private void loadFavs(){
        favlistChanged=false;
        favcount=0;

        favmode=false;
        favlist.clear();

        // Only the exact string "1" turns favourite mode on; a missing value or any other value
        // leaves it off.
        String favmodestr=activity.settings.getString("favMode",null);
        if ((favmodestr!=null)&&(favmodestr.equals("1"))){
            favmode=true;
        }

        String copyString=activity.settings.getString("favList",null);
        if (copyString!=null){
            if (copyString.equals("")){
                return;
            }
            try {
                JSONArray jar= new JSONArray(copyString);
                for (int i=0;i<jar.length();i++){
                    JSONArray jar1 = jar.getJSONArray(i);
                    int channelId=jar1.getInt(0);
                    int favpos=jar1.getInt(1);
                    boolean found=false;
                    for (TChannelList chan : channelList) {
                        if (chan.channelId==channelId) {
                            chan.isFav = true;
                            chan.favPos=favpos;
                            found=true;
                            break;
                        }
                    }
                    // stored favourite no longer exists in the channel list
                    if (!found) {
                        favlistChanged = true;
                    }
                }
            }catch (Exception e){
                return;
            }
        }

        for (TChannelList chan : channelList) {
            if (chan.isFav) {
                favlist.add(chan);
            }
        }

        favcount = favlist.size();
        if (favcount > 0) {
            Collections.sort(favlist, new Comparator<TChannelList>() {
                public int compare(TChannelList a, TChannelList b) {
                    if (a.favPos < b.favPos) {
                        return -1;
                    } else if (a.favPos == b.favPos) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }
        // Positions are compacted to 0..favcount-1 so gaps left by removed favourites disappear
        // before the next save.
        int fplace=0;
        for (int j = 0; j < favcount; j++) {
            TChannelList fav = favlist.get(j);
            fav.favPos=fplace;
            channelList.add(j, fav);

            fplace++;
        }
    }

    /**
     * Always stores favMode, but rebuilds favList only when favlistChanged is set. It walks the
     * first favcount entries of channelList, the favourite block that loadFavs placed at the
     * front, and builds text such as [["12","0"],["40","1"]]. When the list changed but no
     * favourite remains, an empty string is stored; when nothing changed, the stored favList is
     * left as it was.
     */
    void saveFavs(){
        SharedPreferences.Editor editor = activity.settings.edit();
        editor.putString("favMode", favmode?"1":"0");

        boolean bl=true;
        String copyString="[";
        if (favlistChanged) {
            for (int j = 0; j < favcount; j++) {
                TChannelList chan=channelList.get(j);
                if (chan.isFav) {
                    if (!bl) {
                        copyString = copyString + ",";
                    } else {
                        bl=false;
                    }
                    copyString = copyString + "[\"" + String.valueOf(chan.channelId) + "\",\"" +String.valueOf(chan.favPos)+"\"]";
                }
            }
        }
        copyString+="]";
        // bl stays true when no entry was written, whether the list was empty or favlistChanged
        // was false.
        if (!bl) {
            editor.putString("favList", copyString);
        }else {
            if (favlistChanged){
                editor.putString("favList", "");
            }
        }
        favlistChanged = false;
        editor.apply();

    }

    /**
     * Applies the "trackList" preference, pairs of [channelId, track], to matching channels.
     * Entries equal to the default selectedTrack value "65535" are ignored. A stored channel that
     * is no longer listed sets trackslistCHanged, so the next saveTracks rewrites the list without
     * it. A parse failure is swallowed and leaves earlier matches applied.
     */
    private void loadTracks() {
        trackslistCHanged = false;
        String copyString = activity.settings.getString("trackList", null);
        if (copyString != null) {
            if (copyString.equals("")) {
                return;
            }
            try {
                JSONArray jar = new JSONArray(copyString);
                for (int i = 0; i < jar.length(); i++) {
                    JSONArray jar1 = jar.getJSONArray(i);
                    int channelId = jar1.getInt(0);
                    String selectedTrack = jar1.getString(1);
                    if (!selectedTrack.equals("65535")) {
                        boolean found = false;
                        for (TChannelList chan : channelList) {
                            if (chan.channelId == channelId) {
                                chan.selectedTrack = selectedTrack;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            trackslistCHanged = true;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Mirror of saveFavs for audio tracks, but it scans the whole channelList and writes every
     * channel whose track differs from the default "65535". Because favourites appear twice in
     * channelList, such a channel can be written twice.
     */
    void saveTracks(){
        SharedPreferences.Editor editor = activity.settings.edit();

        boolean bl=true;
        StringBuilder copyString=new StringBuilder("[");
        if (trackslistCHanged) {
            for (int j = 0; j < channelList.size(); j++) {
                TChannelList chan=channelList.get(j);
                if (!chan.selectedTrack.equals("65535")) {
                    if (!bl) {
                        copyString.append(",");
                    } else {
                        bl=false;
                    }
                    copyString.append("[\"").append(String.valueOf(chan.channelId)).append("\",\"").append(chan.selectedTrack).append("\"]");
                }
            }
        }
        copyString.append("]");
        if (!bl) {
            editor.putString("trackList", copyString.toString());
        }else {
            if (trackslistCHanged){
                editor.putString("trackList", "");
            }
        }
        trackslistCHanged = false;
        editor.apply();
    }

    /**
     * Sends the checkauth request and returns {code, payDate, errMess}. The code stays "1" when
     * the request or parse fails. Codes 0 and 3 can set isReview from element 1. Code 7 carries a
     * date and a message. Code 5 carries two arrays joined with commas: [5,["A","B"],["C"]] gives
     * {"5","A,B","C"}. The id is posted in the password field, and any payConfirmed other than "1"
     * leaves out the confirmation flag.
     */
    String[] doAuth(String id_user, String macToRemove, String payConfirmed){
        String payDate = "";
        String errMess = "";

        String retStr="1";
        String postData = "";
        postData+="password="+id_user+"&mactoremove="+macToRemove+"&isstb="+(activity.isStb?1:0);
        // A missing second or third element for codes 0, 3 and 7 is tolerated by the inner
        // catches; for code 5 a missing element 1 falls to the outer catch.
        if (payConfirmed.equals("1")){
            postData+="&payconfirmed=ok";
        }
        try {
            JSONArray jar= new JSONArray(dosendop("checkauth", postData));
            retStr=jar.getString(0);
            if (retStr.equals("0")){
                try {
                    if (jar.getString(1).equals("11")) {
                        isReview = true;
                    }
                }catch (Exception ignored){
                }
            }
            if (retStr.equals("3")){
                try {
                    if (jar.getString(1).equals("1")) {
                        isReview = true;
                    }
                }catch (Exception ignored){
                }
            }
            if (retStr.equals("7")){
                try {
                    payDate = jar.getString(1);
                    errMess = jar.getString(2);
                }catch (Exception ignored){
                }
            }
            if (retStr.equals("5")){
                JSONArray jar2 = jar.getJSONArray(1);
                String macDev="";
                for (int i=0; i<jar2.length(); i++) {
                    if (!macDev.isEmpty()) {
                        macDev = macDev + ",";
                    }
                    macDev += jar2.getString(i);
                }
                payDate = macDev;
                errMess = "";
                try {
                    jar2 = jar.getJSONArray(2);
                    macDev = "";
                    for (int i = 0; i < jar2.length(); i++) {
                        if (!macDev.isEmpty()) {
                            macDev = macDev + ",";
                        }
                        macDev += jar2.getString(i);
                    }
                    errMess = macDev;
                }catch (Exception ignored){
                }
            }
        } catch (Exception e) {
            globalexception="onauth: "+e.getMessage();
        }
        return new String[]{retStr,payDate,errMess};
    }

    /**
     * Number of favourites at the head of channelList; also read by orderChannelList and saveFavs.
     */
    int favcount=0;

    /**
     * Parses [code, id, name, balance, devices] into the account fields and stbList and returns
     * the code. Any network or parse error returns 1. If parsing fails after stbList.clear, the
     * device list is left partly filled.
     */
    Integer getAccountInfo(){
        try {
            String retStr= dosendop("getaccountinfo", "");

            JSONArray jar= new JSONArray(retStr);
            retStr=jar.getString(0);
            id_user = jar.getString(1);
            fio = jar.getString(2);
            balans = jar.getString(3);
            JSONArray jar2 = jar.getJSONArray(4);
            stbList.clear();
            for (int i=0; i<jar2.length(); i++) {
                stbList.add(new TStbList(jar2.getJSONArray(i)));
            }
            return Integer.valueOf(retStr);
        } catch (Exception e) {
            return  1;
        }
    }

    /**
     * Random id for this object's lifetime, sent with every channel-switch log so the server can
     * group one viewing session.
     */
    private int sessiontolog=new Random().nextInt(2000000000);

    boolean isReview=false;
    int currentChannel=0;
    int lastchannel=0;

    /**
     * Parental PIN, left-padded with zeros to at least four characters by getchannellist.
     */
    String parentpin="";

    /**
     * 2 selects the ExoPlayer-based view. In mode 1 parsed channel URLs are rewritten to UDP
     * multicast form.
     */
    private int opermode;

    Exoplayer videoView=null;
    StretchVideoView videoViewMCast=null;

    LoginDialogActivity loginDialogActivity =null;
    /**
     * Passed to the login dialog through raiseDialogActivity: 0 after an HTTP 401, 1 when the
     * server failed but an external host is reachable, 2 when it is not.
     */
    int dialogActivityMode =0;

    <T extends VideoViewInterface> T getVideoView(){
        // Unchecked cast: the caller's target type decides T, and both views are expected to
        // implement VideoViewInterface.
        return (opermode==2)?(T) videoView:(T) videoViewMCast;
    }

    /**
     * opermode is set before parsing because the TChannelList constructor reads it to build UDP
     * URLs in mode 1. The retry path passes activity.opermode, not omode.
     */
    Integer getchannellist(int omode, boolean callevent){
        // The return codes are: 0 or another server code on success; 40, 16, 17 or 1 returned
        // as-is before anything is cleared; 666 when a dialog, alert or retry has taken over; 2
        // for other failures.
        opermode=omode;
        String strReq="";
        if (opermode==1){
            strReq+="isiptv=1";
        }else {
            strReq+="isiptv=0";
        }
        // getVerinfo appends "&ver=<versionCode>", giving e.g. "isiptv=0&ver=42"; it appends
        // nothing if the package lookup fails.
        strReq+=getVerinfo();

        try {
            String retStr = dosendop("getchannellist", strReq);
            JSONArray jar = new JSONArray(retStr);
            // Any parseable reply resets the retry counter, so the one-second retry budget applies
            // only to consecutive failures.
            inputCodeTrys=0;
            int returnValue = jar.getInt(0);
            if ((returnValue == 40)||(returnValue == 16)||(returnValue == 17)|(returnValue==1)) {
                return returnValue;
            }
            channelList.clear();

            // Reply layout: [code, channels, serverTime, groups, pin, ...], plus login, password,
            // shutdown timer and version for companies 0 and 2.
            ettTimeByServer=jar.getInt(2);
            ettTimeByPhone=System.currentTimeMillis()/1000;
            boolean needRef=false;
            // When the server clock has passed the stored refresh date, cached icons are skipped
            // for this load so they are downloaded again. The next date is set three days ahead:
            // server time 1000000 stores "1259200".
            if (ettTimeByServer>activity.dateToRefreshImages){
                needRef=true;
            }

            if (needRef){
                SharedPreferences.Editor editor = activity.settings.edit();
                editor.putString("refreshdate", String.valueOf(ettTimeByServer+ TimeUnit.DAYS.toSeconds(3)));
                editor.apply();
            }

            // Groups must be loaded before channels, because the TChannelList constructor reads
            // chanGroupId only when channelGroups is non-empty and looks up the group name there.
            channelGroups.clear();
            JSONArray jar2 = jar.getJSONArray(3);
            for (int i=0; i<jar2.length(); i++) {
                JSONArray jar4 = jar2.getJSONArray(i);
                // Each group entry is [id, name per locale...]; currentLocale+1 selects the name
                // column, so locale 0 reads index 1.
                channelGroups.put(jar4.getInt(0),jar4.getString(activity.currentLocale+1).toUpperCase());
            }
            jar2 = jar.getJSONArray(1);
            for (int i=0; i<jar2.length(); i++) {
                JSONArray jar3 = jar2.getJSONArray(i);
                TChannelList channel = new TChannelList( this, jar3);
                // Blocked channels are dropped here unless showBlockedChannels is non-zero; kept
                // blocked channels are sorted after the unblocked ones in their group.
                if (!channel.blocked || activity.showBlockedChannels!=0) {
                    if (!needRef)loadCachedImage(channel);
                    channelList.add(channel);
                }
            }

            parentpin = jar.getString(4);
            // Pads short PINs with zeros on the left: "7" becomes "0007"; a PIN of four or more
            // characters is kept unchanged.
            if (parentpin.length()<4){
                int addZer=4-parentpin.length();
                String strInsert="";
                for (int k=0;k<addZer;k++){
                    strInsert=strInsert+"0";
                }
                parentpin =strInsert+ parentpin;
            }
            orderChannelList();

            // unlock the drawer
            leftDrawer.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            // Restarts the sequential icon chain at index 0; each finished download starts the
            // next index in onPostExecute.
            currentImageIndex=0;
            downloadImageTask =new DownloadImageTask(this);
            downloadImageTask.execute(currentImageIndex);

            if ((activity.company==2)||(activity.company==0)) {
                m3uLogin=jar.getString(5);
                m3uPassword=jar.getString(6);
                shutdownTimer=jar.getInt(7);
                curVersionDb=jar.getString(8);
            }else{
                curVersionDb=getVerName();
            }

            // channelsLoadfinished must run on the UI thread because it starts playback and sets
            // the drawer adapter; callers that pass false must call it themselves.
            if (callevent){
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        channelsLoadfinished();
                    }
                });
            }
            return returnValue;
        } catch (Exception e) {
            globalexception="ongetchlist:"+e.getMessage();

            // For company 1, an HTTP 401 opens the login dialog once. Any other failure is retried
            // once after one second on a new thread. A second failure probes an external host and
            // opens the dialog in mode 1 or 2. A 401 after the dialog was already raised falls
            // through and returns 2.
            if (activity.company==1){
                if ((!inputCodeRaised) && (lastErrorCode == 401)){
                    raiseDialogActivity(0);
                    return 666;
                }else {
                    if(lastErrorCode != 401) {
                        inputCodeTrys++;
                        if (inputCodeTrys < 2) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                public void run() {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            getchannellist(activity.opermode, true);
                                        }
                                    }).start();
                                }
                            };
                            mainHandler.postDelayed(myRunnable, 1000);
                            return 666;
                        }else{
                            inputCodeTrys=0;

                            // Reachability of a public host on port 80 separates a server problem
                            // (mode 1) from no connectivity at all (mode 2).
                            if (hostAvailable("www.google.com", 80)) {
                                raiseDialogActivity(1);
                            }else{
                                raiseDialogActivity(2);
                            }
                            return 666;
                        }
                    }
                }
            }else if (lastErrorCode == 401) {
                // The unauthorised-access alert is shown at most once per instance because
                // wrongIpRaised is never reset here.
                if (wrongIpRaised==false) {
                    wrongIpRaised = true;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            leftDrawer.showAlertDialog(customApp.getString(R.string.oshibkazagruzkispiska1),customApp.getString(R.string.тneavtdostup));
                        }
                    });
                }
                return 666;
            }

            return 2;
        }
    }

    /**
     * Opens a plain TCP socket with a two-second connect timeout and closes it at once; this
     * blocks, so it must not run on the UI thread.
     */
    private boolean hostAvailable(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (IOException e) {
            return false; // Either timeout or unreachable or failed DNS lookup.
        }
    }

    /**
     * Sets inputCodeRaised before showing the dialog so that later 401 failures in getchannellist
     * take the non-dialog path instead of stacking dialogs.
     */
    private void raiseDialogActivity(int inDialogActivityMode){
        inputCodeRaised=true;
        this.dialogActivityMode=inDialogActivityMode;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(activity, LoginDialogActivity.class);
                activity.startActivity(intent);
            }
        });

    }

    /**
     * An empty list shows error 1. Otherwise loadFavs and loadTracks run first on the calling
     * thread, so the pins thread walks a list that no longer changes. Pins are loaded on that
     * background thread before the UI work, so checkChannelIsNoParent already sees pinsetted.
     */
    void channelsLoadfinished(){
        if (channelList.size()==0){
            raiseError(activity, 1);
        }else{
            // Favourites are inserted at the front of channelList here, after orderChannelList
            // already ran, so the group flags set there do not cover this leading block.
            loadFavs();
            loadTracks();
            new Thread(new Runnable() {
                public void run() {
                    if (activity.company>=100) {
                        loadpins(activity.id_user);
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            String curVerName=getVerName();
                            // An update dialog is offered only for builds not installed from a
                            // store and only when the versions differ. The versions are compared
                            // as decimals: "1.5" against "1.7" asks for an update. If either
                            // string does not parse as a number, the update is also offered.
                            if ((!curVerName.isEmpty())&&(!curVerName.equals(curVersionDb))){
                                if (!activity.isFromMarket) {
                                    boolean needUpdate=false;
                                    try {
                                        if (Double.valueOf(curVerName)<Double.valueOf(curVersionDb)){
                                            needUpdate=true;
                                        }
                                    }catch (Exception e){
                                        needUpdate=true;
                                    }
                                    if (needUpdate) {
                                        leftDrawer.showUpdateDialog(curVerName, curVersionDb);
                                    }
                                }

                            }

                            // The previously selected index may point past a shorter new list;
                            // resetting to 0 keeps the later get calls in range.
                            if (channelList.size() <= currentChannel){
                                currentChannel = 0;
                            }
                            // Runs before playback so the start channel moves forward past
                            // parental-locked or blocked channels.
                            checkChannelIsNoParent(true);
                            getVideoView().setFirstStarted(true);
                            getVideoView().setSurface();
                            getVideoView().playCurrentChannel();
                            leftDrawer.setLeftAdapter();
                        }
                    });
                }
            }).start();
        }
    }
    int lastErrorCode=0;
    int shutdownTimer=0;
    private boolean inputCodeRaised=false;
    int inputCodeTrys=0;
    public String addUserErrStr="";

    private boolean wrongIpRaised=false;

    /**
     * Produces the "&ver=" suffix for getchannellist, or an empty string when the package lookup
     * fails.
     */
    private String getVerinfo() {
        try {
            int versionCode = customApp.getPackageManager().getPackageInfo(customApp.getPackageName(), 0).versionCode;
            return "&ver=" + versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Returns the installed versionName, or an empty string on failure, which makes
     * channelsLoadfinished skip the update check.
     */
    private String getVerName() {
        try {
            return customApp.getPackageManager().getPackageInfo(customApp.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    String updateurl="";

    /**
     * Sorts by group id, then unblocked before blocked, then by the server order value. It then
     * marks the first and last channel of each group for the drawer. Example: group ids 1,1,2 flag
     * index 0 and index 2 as firstGroup, and index 1 and index 2 as lastGroup.
     */
    private void orderChannelList() {
        if (null == this.channelList) // List must be valid
            return;

        Collections.sort(this.channelList, new Comparator<TChannelList>() {
            public int compare(TChannelList a, TChannelList b) {
                int a_num = a.chanGroupId;
                int b_num = b.chanGroupId;
                int a_ord = a.order;
                int b_ord = b.order;
                int a_bld = a.blocked?1:0;
                int b_bld = b.blocked?1:0;

                if (a_num < b_num) {
                    return -1;
                } else if (a_num == b_num) {
                    if (a_bld < b_bld) {
                        return -1;
                    } else if (a_bld == b_bld) {
                        if (a_ord < b_ord) {
                            return -1;
                        } else if (a_ord == b_ord) {
                            return 0;
                        } else {
                            return 1;
                        }
                    } else {
                        return 1;
                    }
                } else {
                    return 1;
                }
            }
        });

        if (channelGroups.size()>0){
            // Label first index of each group
            int channelSubGroup=65535;
            TChannelList last = null;
            for (TChannelList c2 : this.channelList) {
                int curSubGroup = c2.chanGroupId;
                // Entries inside the leading favourite block count as group 0, so the favourites
                // form one labelled section of their own.
                if (this.channelList.indexOf(c2)<favcount){
                    curSubGroup=0;
                }
                if (curSubGroup != channelSubGroup) {
                    c2.firstGroup = true;
                    channelSubGroup = curSubGroup;

                    if (last != null) {
                        last.lastGroup=true;
                    }
                }else{
                    c2.firstGroup = false;
                }
                last=c2;
            }
            if (last!=null){
                last.lastGroup=true;
            }
        }
    }

    private int lastchanneltolog=0;
    private Timer logSwChTimer=null;
    /**
     * Only set-top boxes log switches. Each call cancels the pending timer and starts a new one,
     * so only a channel that stays selected for 30 seconds is reported.
     */
    void logswitchchannel(){
        if (activity.isStb){
            if (logSwChTimer!=null){
                logSwChTimer.cancel();
            }
            logSwChTimer= new Timer();
            logSwChTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getlogswitchchannel();
                }
            }, 30000);
        }
    }

    /**
     * Posts a PIN for one channel and user and returns the server code, or 1 on any failure. A
     * toast is shown for every positive code, so callers only need to check for 0.
     */
    int saveremparentpin(int chanid, int iduser, String pin){
        int returnValue = 1;
        try {
            String retStr = dosendop("setpin", "chanid="+chanid+"&iduser="+iduser+"&pin="+pin);
            JSONArray jar= new JSONArray(retStr);
            returnValue = jar.getInt(0);
        } catch (Exception ignored) {
        }
        if (returnValue>0) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(customApp, R.string.saveerrorstr, Toast.LENGTH_LONG).show();
                }
            });

        }
        return returnValue;
    }
    private String curVersionDb="";
    /**
     * Stores the update URL from element 1 and returns the server code; any error returns 1 and
     * leaves updateurl unchanged.
     */
    int getupdateurl(){
        int returnValue = 1;
        try {
            String retStr = dosendop("getupdateurl", "");
            JSONArray jar= new JSONArray(retStr);
            returnValue = jar.getInt(0);
            updateurl=jar.getString(1);
        } catch (Exception ignored) {
            returnValue = 1;
        }
        return returnValue;
    }

    /**
     * Runs on a background thread from channelsLoadfinished. It marks each channel named in the
     * reply as pinsetted and stores its PIN. returnValue takes the server code only if the whole
     * reply parses, so a partial parse still shows the load-error toast.
     */
    private void loadpins(int iduser){

        int returnValue = 1;
        try {
            String retStr = dosendop("getpins", "iduser="+iduser);
            JSONArray jar= new JSONArray(retStr);
            int resultCode = jar.getInt(0);
            JSONArray jar2 = jar.getJSONArray(1);
            for (int i=0; i<jar2.length(); i++) {
                JSONArray jar3 = jar2.getJSONArray(i);
                int chanid=jar3.getInt(0);
                String pincode=jar3.getString(1);
                // The loop stops at the first match; with favourites inserted at the front, that
                // match is the favourite copy, which is the same object as the one in its group.
                for (TChannelList tc : this.channelList) {
                    if (tc.channelId == chanid) {
                        tc.pinsetted=true;
                        tc.pincode=pincode;
                        break;
                    }
                }

            }
            returnValue = resultCode;
        } catch (Exception ignored) {
        }
        if (returnValue>0) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(customApp, R.string.loaderrorstr, Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    private String mac ="";
    /**
     * Searches interfaces in four passes and returns the first hardware address found. The order
     * is: up real interfaces, up virtual ones, down real ones, then down virtual ones. Loopback is
     * always skipped, and interfaces without an address are passed over. Returns "" when nothing
     * qualifies or enumeration throws.
     */
    private static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.isUp() || nif.isLoopback() || nif.isVirtual()) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    continue;
                }

                return prepareMac(macBytes);
            }
            for (NetworkInterface nif : all) {
                if (!nif.isUp() || nif.isLoopback() || !nif.isVirtual()) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    continue;
                }

                return prepareMac(macBytes);
            }
            for (NetworkInterface nif : all) {
                if (nif.isUp() || nif.isLoopback() || nif.isVirtual()) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    continue;
                }

                return prepareMac(macBytes);
            }
            for (NetworkInterface nif : all) {
                if (nif.isUp() || nif.isLoopback() || !nif.isVirtual()) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    continue;
                }

                return prepareMac(macBytes);
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Formats bytes as upper-case hex pairs joined by colons: {0x0A, 0x1B} gives "0A:1B". The
     * trailing colon is removed, and an empty array gives "".
     */
    private static String prepareMac(byte[] macBytes){
        StringBuilder retStr= new StringBuilder();
        for (byte b : macBytes) {
            retStr.append(String.format("%02X:", b));
        }
        if (retStr.length() > 0) {
            retStr.deleteCharAt(retStr.length() - 1);
        }
        return retStr.toString();
    }

    /**
     * Runs on the Timer thread. It sends the current and previously logged channel ids with the
     * session id, and skips when the channel matches the last one logged or no MAC is known. The
     * reply is parsed but its contents are not used.
     */
    private void getlogswitchchannel() {
        String jbString="";
        if (lastchanneltolog != channelList.get(currentChannel).channelId) {
            if (!mac.equals("")) {
                jbString = "curchannel=" + String.valueOf(channelList.get(currentChannel).channelId) + "&lastchannel=" + String.valueOf(lastchanneltolog) + "&sess=" + String.valueOf(sessiontolog);
                lastchanneltolog = channelList.get(currentChannel).channelId;
                try {
                    String retStr = dosendop("logswitchchannel", jbString);
                    JSONArray jar = new JSONArray(retStr);

                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Has two modes. With timefrom 0 it refreshes the current-programme fields of every channel
     * listed in the reply. Otherwise it appends to one channel's epgList the programmes whose
     * start time is not already present, the channel being taken from the reply's first entry.
     * Both modes update the server-time baseline and return the server code, or 2 on any failure.
     */
    Integer getcurepg(String channelId, long timefrom) {

        String jbString="";
        if (!channelId.equals("")) {
            jbString+= "channelid=" + channelId;
        }

        if (timefrom!=0) {
            if (!jbString.equals("")) {
                jbString+= "&";
            }
            jbString+= "timefrom=" + timefrom;
        }

        try {
            String retStr= dosendop("getcurepg", jbString);

            JSONArray jar= new JSONArray(retStr);
            int returnValue = jar.getInt(0);
            JSONArray jar2 = jar.getJSONArray(1);
            if (timefrom==0) {
                for (int i=0; i<jar2.length(); i++) {
                    JSONArray jar3 = jar2.getJSONArray(i);
                    int chanid=jar3.getInt(0);
                    // Iterates over a copy so a concurrent replacement of channelList during a
                    // reload does not disturb this loop.
                    for (TChannelList tc : new ArrayList<TChannelList>(channelList)) {
                        if (tc.channelId == chanid) {
                            tc.epgStart=jar3.getString(1);
                            tc.epgEnd=jar3.getString(2);
                            tc.epgShort=jar3.getString(3);
                            // Times arrive as Unix seconds and are shown in the device time zone:
                            // 1700000000 becomes 1700000000000 ms before formatting.
                            SimpleDateFormat format = new SimpleDateFormat("HH:mm ", Locale.UK);
                            format.setTimeZone(TimeZone.getDefault());
                            if (!tc.epgStart.equals("null")) {
                                tc.epgStartStr = format.format(Long.valueOf(tc.epgStart) * 1000L);
                            }
                            if (!tc.epgEnd.equals("null")) {
                                tc.epgEndStr = format.format(Long.valueOf(tc.epgEnd) * 1000L);
                            }
                            break;
                        }
                    }
                }
            }else{
                JSONArray jar3 = jar2.getJSONArray(0);
                int chanid=jar3.getInt(0);
                for (TChannelList tc : new ArrayList<TChannelList>(channelList)) {
                    if (tc.channelId == chanid) {
                        for (int i = 0; i < jar2.length(); i++) {
                            JSONArray jar5 = jar2.getJSONArray(i);
                            if (chanid == jar5.getInt(0)){
                                String trdate=jar5.getString(1);
                                boolean needAdd=true;
                                // Duplicate detection compares start strings, so a programme
                                // already fetched by an earlier window is not added twice.
                                for (TChannelList.TEpgList te : new ArrayList<TChannelList.TEpgList>(tc.epgList)) {
                                    if (trdate.equals(te.epgStart)){
                                        needAdd=false;
                                        break;
                                    }
                                }
                                if (needAdd){
                                    TChannelList.TEpgList newtl=tc.new TEpgList(trdate,jar5.getString(2),jar5.getString(3));
                                    tc.epgList.add(newtl);
                                }


                            }
                        }
                    }
                }
            }

            // Re-anchors the server clock on every successful reply, which keeps loadFullEpg's
            // estimate of server time from drifting.
            ettTimeByServer=jar.getInt(2);
            ettTimeByPhone=System.currentTimeMillis()/1000;

            return returnValue;
        } catch (Exception e) {
            return 2;
        }
    }

    /**
     * One channel from the server: identity, stream URL, icon state, current programme and the
     * full EPG list. Each object reaches back to its TBillConnection for group names, opermode,
     * the server clock and the player view.
     */
    static class TChannelList {

        TBillConnection billConnection=null;

        /**
         * Expects the array [id, name, url, band, icon url, epg start, epg end, epg text, group,
         * parent flag, blocked flag, optional order]. Index 8 is read only when groups exist, and
         * a missing index 11 keeps order equal to the channel id. If the parent reference is null
         * the constructor returns early, leaving epgList null.
         */
        TChannelList(TBillConnection mParent, JSONArray jar3) throws JSONException {
            billConnection=new WeakReference<>(mParent).get();
            if (billConnection==null) {
                return;
            }
            epgList = new ArrayList<>();

            channelId=jar3.getInt(0);
            channelName=jar3.getString(1);
            channelUrl=jar3.getString(2);
            channelBand=jar3.getInt(3);
            imgUrl=jar3.getString(4);
            // Two download attempts per icon; each failed download decrements this, and at 0 no
            // further attempt is made.
            imgUrlTrys=2;
            epgStart=jar3.getString(5);
            epgEnd=jar3.getString(6);
            epgShort=jar3.getString(7);
            if (billConnection.channelGroups.size()>0){
                chanGroupId=jar3.getInt(8);
            }else {
                chanGroupId=0;
            }
            String tmpStr=jar3.getString(9);
            if ((tmpStr!=null) && (tmpStr.equals("1"))){
                isParent=true;
            }
            if (jar3.getInt(10)==0){
                blocked = false;
            }else{
                blocked = true;
            }
            order = channelId;
            try {
                order=jar3.getInt(11);
            } catch (Exception ignored) {
            }

            if (chanGroupId!=0){
                chanGroupName=billConnection.channelGroups.get(chanGroupId);
            }else{
                chanGroupName=billConnection.customApp.getString(R.string.raznoe).toUpperCase();
            }
            if (billConnection.opermode==1){
                channelUrl="udp://@"+channelUrl+":1234";
            }

            SimpleDateFormat format = new SimpleDateFormat("HH:mm ", Locale.UK);
            format.setTimeZone(TimeZone.getDefault());
            // The start and end fields can hold the text "null" when there is no programme;
            // formatting is skipped then and the display strings stay empty.
            if (!epgStart.equals("null")) {
                epgStartStr = format.format(Long.valueOf(epgStart) * 1000L);
            }
            if (!epgEnd.equals("null")) {
                epgEndStr = format.format(Long.valueOf(epgEnd) * 1000L);
            }


            chanIcon=null;
        }

        int channelId;
        String channelName;
        String channelUrl;
        int channelBand;
        String imgUrl;
        int imgUrlTrys;
        int order=0;
        String epgStartStr="";
        String epgEndStr="";
        String epgShort;
        int chanGroupId;
        String chanGroupName;
        String epgStart;
        String epgEnd;
        /**
         * Default track value; channels still holding it are neither restored from nor written to
         * the track preference.
         */
        String selectedTrack="65535";
        public ArrayList<TEpgList> epgList;

        boolean epgToRefresh=false;

        boolean blocked =true;
        int favPos=0;

        boolean firstGroup=false;
        boolean lastGroup=false;
        boolean pinsetted=false;
        String pincode="";

        /**
         * One programme. Start and end are Unix-second strings; the formatted time, date and day
         * of month are filled only when the start is neither "null" nor empty.
         */
        class TEpgList {
            TEpgList(String epgStart1, String epgEnd1,String epgshort1){
                epgStart=epgStart1;
                epgEnd=epgEnd1;
                epgShort=epgshort1;
                if (!((epgStart.equals("null")||(epgStart.equals("")))))
                {
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm ", Locale.UK);
                    format.setTimeZone(TimeZone.getDefault());

                    epgStartStr = format.format(Long.valueOf(epgStart) * 1000L);
                    epgEndStr = format.format(Long.valueOf(epgEnd) * 1000L);

                    format.applyPattern("dd.MM.yy");
                    epgStartDate = format.format(Long.valueOf(epgStart) * 1000L);

                    format.applyPattern("dd");
                    // Day of month as a number: a start on the 5th gives 5. EpgDownloadTask copies
                    // it into the parent's epgStartDay.
                    epgStartDay= Integer.valueOf(format.format(Long.valueOf(epgStart) * 1000L));
                }
            }
            String epgStart;
            String epgEnd;
            String epgShort;
            int epgStartDay;
            String epgStartStr="";
            String epgEndStr="";
            String epgStartDate="";
            boolean firstRecord=false;
        }

        boolean iconLoaded=false;
        Bitmap chanIcon;
        boolean isFav=false;
        boolean isParent=false;

        private DownloadImageTaskSingle downloadImageTaskSingle=null;

        /**
         * Downloads one channel's icon, independent of the sequential DownloadImageTask chain. It
         * uses the same steps: make near-white transparent, scale to 64x64, cache to a file.
         */
        private static class DownloadImageTaskSingle extends AsyncTask<TChannelList, Void, Integer> {

            TChannelList chanelList=null;

            DownloadImageTaskSingle(TChannelList mParent){
                chanelList =new WeakReference<>(mParent).get();
            }

            @Override
            protected Integer doInBackground(TChannelList... channels) {

                if (chanelList==null) {
                    return 1;
                }

                String urldisplay = channels[0].imgUrl;
                // An icon that is already loaded, or one with no tries left, returns 1 without any
                // network access.
                if (((channels[0].imgUrlTrys==0)||(channels[0].iconLoaded)))
                    return 1;
                try {
                    InputStream in = new URL(urldisplay).openStream();
                    Bitmap prombmap = BitmapFactory.decodeStream(in);
                    in.close();
                    prombmap = chanelList.billConnection.createTransparentBitmapFromBitmap(prombmap, Color.WHITE, 20);
                    // A null decode becomes null after the transparency pass, and scaling it
                    // throws, so an undecodable image uses up one try like a network error.
                    channels[0].chanIcon=Bitmap.createScaledBitmap(prombmap, 64, 64, false);
                    channels[0].iconLoaded=true;
                } catch (Exception e) {
                    if (channels[0].imgUrlTrys>0){
                        channels[0].imgUrlTrys--;
                    }
                    return 1;
                }
                chanelList.billConnection.chacheImage(channels[0]);

                return 0;
            }
            @Override
            protected void onPostExecute(Integer result) {

                if (chanelList==null) {
                    return;
                }
                // Clearing the field lets loadicon start a new download if this one failed and
                // tries remain.
                chanelList.downloadImageTaskSingle = null;
                if (result==0){
                    try {
                        ((ChannsAdapter) chanelList.billConnection.leftDrawer.mDrawerList.getAdapter()).notifyDataSetChanged();
                    }catch (Exception ignored){
                    }
                }

            }
        }

        /**
         * Starts a single-icon download only if no icon is loaded, a try is left, the URL is
         * neither "null" nor empty, and no download for this channel is running.
         */
        void loadicon(){
            if (iconLoaded){
                return;
            }

            if ((imgUrlTrys==0) || (imgUrl.equals("null")) || (imgUrl.length()==0)){
                return;
            }

            if (downloadImageTaskSingle!=null){
                return;
            }
            downloadImageTaskSingle=new DownloadImageTaskSingle(this);
            downloadImageTaskSingle.execute(this);

        }

        private EpgDownloadTask epgDownloadTask=null;

        /**
         * Fetches EPG from params[1] onward for the channel id in params[0] through getcurepg.
         * When the fetch succeeds it sorts the list by start time and, if this is the playing
         * channel, copies the first programme into the current-programme fields.
         */
        public static class EpgDownloadTask extends AsyncTask<Long, Void, Long> {

            TChannelList chanelList=null;

            EpgDownloadTask(TChannelList mParent){
                chanelList =new WeakReference<>(mParent).get();
            }

            @Override
            protected Long doInBackground(Long... params) {

                if (chanelList==null) {
                    return 1L;
                }
                int retcour= chanelList.billConnection.getcurepg(String.valueOf(params[0]),params[1]);
                return (long) retcour;
            }

            @Override
            protected void onPostExecute(Long result) {
                if (chanelList==null) {
                    return ;
                }
                chanelList.epgDownloadTask=null;
                if (result==0) {

                    // Start times are compared as numbers; comparing the strings would order "999"
                    // after "1000".
                    Collections.sort(chanelList.epgList, new Comparator<TEpgList>() {
                        public int compare(TEpgList a, TEpgList b) {
                            long a_num = Long.valueOf(a.epgStart);
                            long b_num = Long.valueOf(b.epgStart);
                            if (a_num < b_num) {
                                return -1;
                            } else if (a_num == b_num) {
                                return 0;
                            } else {
                                return 1;

                            }
                        }
                    });

                    // The list may have shrunk during the download, so currentChannel is checked
                    // before it is used as an index.
                    if (chanelList.billConnection.channelList.size()<=chanelList.billConnection.currentChannel){
                        return;
                    }

                    if (chanelList.channelId == chanelList.billConnection.channelList.get(chanelList.billConnection.currentChannel).channelId) {
                        if (chanelList.epgList.size() > 0) {
                            TEpgList firsttec = chanelList.epgList.get(0);

                            chanelList.epgStart = firsttec.epgStart;
                            chanelList.epgEnd = firsttec.epgEnd;
                            chanelList.epgShort = firsttec.epgShort;
                            chanelList.epgStartStr = firsttec.epgStartStr;
                            chanelList.epgEndStr = firsttec.epgEndStr;
                            chanelList.billConnection.epgStartDay=firsttec.epgStartDay;
                        }
                        chanelList.billConnection.getVideoView().drawtopbar(false);
                    }
                    // The short EPG printed is toRefreshShortEpg, the channel of the latest
                    // loadFullEpg call, which may not be this channel.
                    if (chanelList.billConnection.getVideoView().getNeedPrintShortStb())
                        chanelList.billConnection.getVideoView().printShortEpg(chanelList.billConnection.toRefreshShortEpg);
                }
            }

            @Override
            protected void onCancelled() {
                if (chanelList==null) {
                    return ;
                }
                chanelList.epgDownloadTask=null;
            }
        }

        /**
         * Keeps at least ten upcoming programmes for this channel. Example: server time 1000
         * recorded at phone time 5000, phone now at 5060, gives refTime 1060. Programmes ending at
         * or before 1060 are removed. If fewer than ten remain, fetching continues from the latest
         * remaining end time. Otherwise no request is made and the UI is refreshed from the list
         * already held.
         */
        void loadFullEpg() {
            billConnection.toRefreshShortEpg=this;

            // With no current programme there is nothing to fetch; only the UI is redrawn.
            if (epgStart.equals("null")){
                billConnection.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (billConnection.getVideoView().getNeedPrintShortStb())
                            billConnection.getVideoView().printShortEpg(billConnection.toRefreshShortEpg);
                        billConnection.getVideoView().drawtopbar(false);
                    }
                });
                return;
            }

            // A fetch already running for this channel will redraw when it finishes, so a second
            // one is not started.
            if (epgDownloadTask!=null){
                return;
            }

            Long refTime=System.currentTimeMillis()/1000-billConnection.ettTimeByPhone+billConnection.ettTimeByServer;
            if (epgList.size() ==0){
                epgDownloadTask = new EpgDownloadTask(this);
                epgDownloadTask.execute((long) channelId, refTime);
            }else{
                int ecount=0;
                Long newdatefrom=refTime;
                for (TEpgList te : new ArrayList<>(epgList)) {
                    Long epend=Long.valueOf(te.epgEnd);
                    if (epend<=refTime){
                        epgList.remove(te);
                    }else{
                        ecount++;
                        if (epend>newdatefrom){
                            newdatefrom=epend;
                        }
                    }
                }
                if (ecount < 10) {
                    epgDownloadTask = new EpgDownloadTask(this);
                    epgDownloadTask.execute((long) channelId, newdatefrom);
                }else{
                    billConnection.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // This branch refreshes from the playing channel's list, not from this
                            // channel's.
                            TChannelList ChannelListloc=billConnection.channelList.get(billConnection.currentChannel);
                            if (ChannelListloc.epgList.size()>0) {
                                TEpgList firsttec = ChannelListloc.epgList.get(0);

                                ChannelListloc.epgStart = firsttec.epgStart;
                                ChannelListloc.epgEnd = firsttec.epgEnd;
                                ChannelListloc.epgShort = firsttec.epgShort;
                                ChannelListloc.epgStartStr = firsttec.epgStartStr;
                                ChannelListloc.epgEndStr = firsttec.epgEndStr;
                                ChannelListloc.billConnection.epgStartDay=firsttec.epgStartDay;
                            }
                            if (billConnection.getVideoView().getNeedPrintShortStb())
                                billConnection.getVideoView().printShortEpg(billConnection.toRefreshShortEpg);
                            billConnection.getVideoView().drawtopbar(false);
                        }
                    });
                }
            }
        }

    }

    /**
     * Makes every pixel transparent when each of its red, green and blue values is within
     * threshold of the colour to replace. With white and a threshold of 20, blue 236 (a difference
     * of 19) is cleared, while 235 (a difference of exactly 20) is kept. A null input returns
     * null.
     */
    private Bitmap createTransparentBitmapFromBitmap(Bitmap bitmap, int replaceThis, int threshold) {
        if (bitmap!=null) {
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            int[] rgbValues = new int[imageWidth * imageHeight];

            int sourceR = (replaceThis >> 16) & 0xFF;
            int sourceG = (replaceThis >> 8) & 0xFF;
            int sourceB = replaceThis & 0xFF;

            bitmap.getPixels(rgbValues, 0, imageWidth, 0, 0, imageWidth, imageHeight);

            for (int y = 0; y < imageHeight; ++y) {
                for (int x = 0; x < imageWidth; ++x) {
                    int index = y * imageWidth + x;

                    int destR = (rgbValues[index] >> 16) & 0xFF;
                    int destG = (rgbValues[index] >> 8) & 0xFF;
                    int destB = rgbValues[index] & 0xFF;

                    if ((Math.abs(sourceR - destR) < threshold) &&
                            (Math.abs(sourceG - destG) < threshold) &&
                            (Math.abs(sourceB - destB) < threshold)) {
                        rgbValues[index] = Color.TRANSPARENT;
                    }
                }
            }
            // The result uses ARGB_4444, four bits per channel, so colour depth is reduced along
            // with the alpha change.
            return Bitmap.createBitmap(rgbValues, imageWidth, imageHeight, Bitmap.Config.ARGB_4444);
        }else {
            return null;
        }
    }

    /**
     * Posts "action=<name>&<params>" and returns the reply body with a newline after every line.
     * Companies numbered 100 and above also send company=<company-99>, so company 105 sends 6.
     * Company 0 uses the second server URL for mode 2 and for checkauth; everything else uses the
     * first.
     */
    private String dosendop(String actionstr, String poststr) throws NoSuchAlgorithmException, IOException {
        HttpsURLConnection conn = null;
        String retstr="";
        String jbString="";
        if (activity.company>=100) {
            if (!TextUtils.isEmpty(poststr)){
                poststr+="&";
            }
            poststr+="company="+String.valueOf(activity.company-99);
        }

        jbString += actionstr + (!TextUtils.isEmpty(poststr) ? "&" + poststr : poststr);
        jbString= "action="+jbString;

        byte[] requestBody;
        requestBody=jbString.getBytes();
        URL url;
        if ((activity.company==0)&&((activity.opermode==2)||(actionstr.equals("checkauth")))) {
            url = new URL(customApp.getString(R.string.serverurlott));
        }else{
            url = new URL(customApp.getString(R.string.serverurl));
        }
        globalurl = url.getHost() + url.getPath();

        conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(10000);
        conn.setDoOutput(true);

        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        // Redirects are not followed, so a redirect response returns its own body rather than the
        // target's.
        conn.setRequestProperty("Content-Length", String.valueOf(requestBody.length));

        // Company 1 requests carry no authmac header; every other company sends the MAC found at
        // construction time.
        if (activity.company!=1) {
            conn.setRequestProperty("authmac", mac);
        }

        conn.getOutputStream().write(requestBody);

        // The status is stored before the body is read because getInputStream throws for error
        // statuses such as 401. getchannellist's catch block then reads lastErrorCode to choose
        // its dialog.
        lastErrorCode= conn.getResponseCode();

        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        String line;
        StringBuilder content = new StringBuilder();

        while ((line = reader.readLine()) != null) {
            content.append(line + "\n");
        }
        retstr = content.toString();
        return retstr;
    }


    /**
     * Writes the loaded icon as PNG to private app storage. The file name is the URL text after
     * the last slash with the first "?" removed: "a/b/logo.png?v=2" becomes "logo.pngv=2".
     * loadCachedImage derives the same name to read it back.
     */
    private void chacheImage(TChannelList tch)
    {
        if(!tch.iconLoaded)
            return;
        try
        {
            if(tch.imgUrl==null || tch.imgUrl.equals(""))
            {
                return;
            }

            String filename = tch.imgUrl.replaceAll(".*/", "").replaceFirst("\\?", "");
            if(filename==null || filename.equals(""))
                return;

            FileOutputStream outputStream = customApp.openFileOutput(filename, Context.MODE_PRIVATE);
            tch.chanIcon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads an icon saved by chacheImage and marks it loaded, which makes the download tasks skip
     * that channel. A missing file throws, is caught, and leaves the icon for download.
     */
    private void loadCachedImage(TChannelList tch)
    {
        if(tch.iconLoaded)
            return;
        try
        {
            if(tch.imgUrl==null || tch.imgUrl.equals(""))
            {
                return ;
            }
            String filename = tch.imgUrl.replaceAll(".*/", "").replaceFirst("\\?", "");

            if(filename==null || filename.equals(""))
                return;

            FileInputStream inputStream = customApp.openFileInput(filename);
            tch.chanIcon = BitmapFactory.decodeStream(inputStream);
            tch.iconLoaded = true;
            inputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Index of the channel the sequential icon chain is currently working on.
     */
    private int currentImageIndex=0;

    private DownloadImageTask downloadImageTask=null;
    /**
     * Downloads icons one channel at a time. Each onPostExecute starts the task for the next
     * index, so only one chain download runs at a time.
     */
    private static class DownloadImageTask extends AsyncTask<Integer, Void, Integer> {

        TBillConnection billConnection=null;

        DownloadImageTask(TBillConnection mParent){
            billConnection=new WeakReference<>(mParent).get();
        }

        @Override
        protected Integer doInBackground(Integer... indexes) {

            if (billConnection==null) {
                return 1;
            }

            // The list can be cleared and refilled by a reload while the chain runs, so the index
            // is checked against the current size.
            if (billConnection.channelList.size()<=indexes[0]){
                return 1;
            }
            TChannelList tch=billConnection.channelList.get(indexes[0]);

            // Cached or exhausted channels return 1 at once; onPostExecute still moves to the next
            // index, so they do not end the chain.
            if ((tch.imgUrlTrys==0)||(tch.iconLoaded))
                return 1;

            String urldisplay = tch.imgUrl;
            try {
                InputStream in = new URL(urldisplay).openStream();
                Bitmap prombmap = BitmapFactory.decodeStream(in);
                in.close();
                prombmap = billConnection.createTransparentBitmapFromBitmap(prombmap, Color.WHITE, 20);
                tch.chanIcon=Bitmap.createScaledBitmap(prombmap, 64, 64, false);
                tch.iconLoaded=true;
            } catch (Exception e) {
                if (tch.imgUrlTrys > 0) {
                    tch.imgUrlTrys--;
                }
                return 1;
            }

            billConnection.chacheImage(tch);

            return 0;
        }
        @Override
        protected void onPostExecute(Integer result) {

            if (billConnection==null) {
                return;
            }
            billConnection.downloadImageTask = null;

            if (result==0){
                try {
                    ((ChannsAdapter) billConnection.leftDrawer.mDrawerList.getAdapter()).notifyDataSetChanged();
                }catch (Exception ignored){
                }
            }

            // The chain advances only when the next channel still has tries left; reaching a
            // channel with none, or the end of the list, stops it until getchannellist starts a
            // new chain.
            int lavc=billConnection.channelList.size()-1;
            if (lavc>billConnection.currentImageIndex){
                billConnection.currentImageIndex++;
                if (billConnection.channelList.get(billConnection.currentImageIndex).imgUrlTrys>0) {
                    billConnection.downloadImageTask = new DownloadImageTask(billConnection);
                    billConnection.downloadImageTask.execute(billConnection.currentImageIndex);
                }
            }
        }
    }

    /**
     * Shows a toast for a result code: 1, 2, 3 and 40 have their own messages, and any other code
     * is shown as a number after a generic message.
     */
    void raiseError(Activity activity, int messageNum)
    {
        if (messageNum==1) {
            Toast.makeText(activity, R.string.incorrctrequest, Toast.LENGTH_LONG).show();
        } else if (messageNum==2) {
            Toast.makeText(activity, R.string.nointernet, Toast.LENGTH_LONG).show();
        } else if (messageNum==3) {
            Toast.makeText(activity, R.string.servunavaiblestr, Toast.LENGTH_LONG).show();
        } else if (messageNum==40) {
            Toast.makeText(activity, R.string.autherrorstr, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, activity.getString(R.string.oshibkaobrabotkistr) + " " + messageNum + '.', Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves currentChannel off a restricted channel, forward when forvar is true and backward
     * otherwise, wrapping at both ends. Restricted means blocked, or parental with company below
     * 100, or parental with a PIN set for company 100 and above. Example: five channels, index 4
     * blocked, moving forward wraps to 0 and keeps going while that one is also restricted.
     */
    void checkChannelIsNoParent(boolean forvar){
        if (channelList.size()<=currentChannel){
            return;
        }
        if ((((channelList.get(currentChannel).isParent)&&(activity.company<100))
                ||((channelList.get(currentChannel).isParent)&&(channelList.get(currentChannel).pinsetted)&&(activity.company>=100))
                )||(channelList.get(currentChannel).blocked)) {
            if (forvar){
                do {
                    currentChannel++;
                    if (currentChannel >= channelList.size()) {
                        currentChannel = 0;
                    }
                }while (((channelList.get(currentChannel).isParent)&&(activity.company<100))
                        ||((channelList.get(currentChannel).isParent)&&(channelList.get(currentChannel).pinsetted)&&(activity.company>=100))
                        || (channelList.get(currentChannel).blocked));
            }else{
                do {
                    currentChannel--;
                    if (currentChannel < 0) {
                        currentChannel = channelList.size()-1;
                    }
                }while (((channelList.get(currentChannel).isParent)&&(activity.company<100))
                        ||((channelList.get(currentChannel).isParent)&&(channelList.get(currentChannel).pinsetted)&&(activity.company>=100))
                        || (channelList.get(currentChannel).blocked));
            }
        }
    }


    /**
     * Phone and server clocks in Unix seconds, captured together; loadFullEpg adds the phone time
     * elapsed since capture to the server value to estimate server time now.
     */
    long ettTimeByPhone;
    long ettTimeByServer;

    String balans="";
    String id_user="";
    String fio="";


    String m3uLogin="";
    String m3uPassword="";
}
