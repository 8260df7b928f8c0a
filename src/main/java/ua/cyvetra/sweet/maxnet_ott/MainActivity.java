/*
 * Runs the player's main screen. onCreate reads saved settings from the "Maxnet_ott" preferences,
 * decides whether the device is a set-top box, sizes fonts and menus, and builds either an
 * Exoplayer or a StretchVideoView next to a TLeftDrawer. It then starts authorization or channel
 * loading. AuthTask and ChannelListTask run billConnection calls off the main thread and turn
 * their result codes into dialogs, channel loading, a mode switch or a restart. The counter
 * norefreshchannels gates channel loading: several startup steps raise it, completed steps lower
 * it, and channels load only once it is zero or below. Lifecycle callbacks forward to whichever
 * player exists, save the channel on pause and re-check authorization on each resume after the
 * first, and every key goes to the drawer.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.security.ProviderInstaller;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class MainActivity extends Activity {

    //Auth
    AuthTask authTask = null;
    //channels Loader
    private ChannelListTask channelListTask = null;
    public TLeftDrawer leftDrawer=null;
    /**
     * Built only when opermode is not 2. Otherwise player is built, so onCreate creates exactly
     * one of videoView and player, and the other stays null.
     */
    public StretchVideoView videoView =null;

    public Exoplayer player=null;

    //date to refresh channel images in app
    public long dateToRefreshImages=0;
    /**
     * Compared with 0 and 2 to choose between authorizing first and loading channels directly, and
     * to pick company-specific error texts.
     */
    public int company=0;

    /**
     * Count of startup steps still pending. Some steps increment it (the device-type dialog, the
     * work-mode dialog, auth and first-start requests) and some decrement it (auth code "0",
     * first-start OK). Channels load only when it is zero or below.
     */
    private int norefreshchannels=0;

    /**
     * True when the system uiMode is television or the saved "isstb" value is "2". It selects
     * screen-scaled sizes, the transparency settings and the mode rules.
     */
    boolean isStb=false;
    /**
     * Cleared by a saved "notFirstStart" of "1". It is also forced false when the device-type
     * dialog is raised, so that the first-start agreement does not run alongside it.
     */
    public boolean firstStart=true;
    /**
     * The first onResume follows onCreate, which has already started authorization. This flag
     * skips the re-check on that pass only.
     */
    public boolean firstResume=true;
    //settings
    public int currentLocale=0;
    /**
     * Read from "operMode" as 0, 1 or 2, and forced to 2 on non-STB devices. The value 2 selects
     * the Exoplayer path; any other value selects StretchVideoView.
     */
    public int opermode=0;
    /**
     * A value of 1 switches dialog titles and messages to the larger font sizes.
     */
    public int fontSize=0;
    public int autoStart=0;
    public int udpProxyUsed=0;
    public int transparency=1; //0 - small transparency, 1 - middle transparency, 2 - max transparency
    public int showBlockedChannels=1;
    SharedPreferences settings=null;

    public String udpProxyUrl="";

    public View toolbarheader;
    public String formatuserid="";
    /**
     * Text and menu sizes in pixels. They come from dimension resources on non-STB devices and
     * from the screen size on STB devices.
     */
    int fontsize_20;
    int fontsize_22;
    int fontsize_24;
    int fontsize_26;
    int fontsize_28;
    int fontsize_32;
    int fontsize_12;
    int fontsize_14;
    int fontsize_15;
    int fontsize_17;
    int menu_width_tv;
    int menu_width_smalltv;
    int menu_width_tv_big;
    int left_drawer_width;
    /**
     * Set when a channel load returns 17 outside mode 2. After that, a successful auth saves the
     * mode and restarts, initReview is skipped, and savecurch does not store operMode.
     */
    boolean authFromMulticast=false;
    public String userAgent;
    public int id_user=1;
    public boolean topMenuIsEnabled=true;
    public SimpleExoPlayer exoplayer;
    CustomApp customApp;
    private int currentApiVersion;
    /**
     * Base64 text of the SHA digest of the signing certificate, compared in checkIsFromMarket. It
     * ends in a newline because Base64.DEFAULT output ends with one.
     */
    static String buildSignature="NAoXGQ9uLIcS/X9ACo71yaZMuqc=\n";
    public boolean isFromMarket=false;
    private TBillConnection billConnection;
    /**
     * Holds the device-type dialog once it has been shown.
     */
    AlertDialog selDevDialog=null;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the manifest to name CustomApp as the application class; any other
        // class throws ClassCastException here.
        customApp = (CustomApp)getApplicationContext();
        userAgent=customApp.userAgent;
        isFromMarket=checkIsFromMarket(this);

        // Runs before the first network call so that older devices can use TLS.
        checkTls();
        billConnection=customApp.getBillConnection();
        // Points the shared billing connection back at this activity so its work reaches the
        // current screen.
        billConnection.activity=this;


        // company is chosen by the build's application id
        switch ("ua.cyvetra.sweet.columbus"){
            // With the literal in the switch, company is always 2, so startup and onResume take
            // the authorization branch rather than loading channels directly.
            case "ua.cyvetra.sweet.columbus": company=2; break;
        }
        settings=getSharedPreferences("Maxnet_ott", Context.MODE_PRIVATE);
        //дата для обновления картинок
        String param=settings.getString("refreshdate",null);
        // Every setting is stored as a string. A refresh date that cannot be parsed falls back to
        // 0.
        if (param!=null) {
            try {
                dateToRefreshImages = Long.valueOf(param);
            } catch (Exception e) {
                dateToRefreshImages = 0;
            }
        }
        param=settings.getString("topmenu",null);
        // A stored value above 0 enables the top menu. A parse failure or a missing key leaves it
        // enabled.
        if (param!=null) {
            try {
                topMenuIsEnabled = (Integer.valueOf(param) > 0);
            } catch (Exception e) {
                topMenuIsEnabled =true;
            }
        }



        param=settings.getString("curLocale",null);
        if (param!=null) {
            // "1" gives Ukrainian and "2" English; any other stored value gives 0. setlocale runs
            // before setContentView so that the layout inflates in the chosen language.
            switch (param) {
                case "1":currentLocale = 1;break;
                case "2": currentLocale = 2;break;
                default:currentLocale = 0;
            }
            setlocale(currentLocale);
        } else
            //take user lang
            currentLocale=getCurrentLocale();

        setContentView(R.layout.activity_main);




        // Only "1" turns auto start on; any other value keeps 0.
        param=settings.getString("autoStart",null);
        if (param!=null) {
            if (param.equals("1"))
                autoStart = 1;
        }

        // Only "0" hides blocked channels; any other value keeps them shown.
        param=settings.getString("showBlockedChannels",null);
        if (param!=null) {
            if (param.equals("0"))
                showBlockedChannels =0;
        }

        //прозрачность меню
        param=settings.getString("transparency",null);
        if (param!=null) {
            // An unknown value falls back to the middle level 1.
            switch (param) {
                case "0": transparency = 0;break;
                case "1": transparency = 1;break;
                case "2": transparency = 2;break;
                default:transparency = 1;
            }
        }


        //использование UDP-прокси
        param=settings.getString("udpProxyUsed",null);
        if (param!=null) {
            if (param.equals("1"))
                udpProxyUsed = 1;
        }
        param=settings.getString("udpProxyUrl",null);
        if (param!=null)
            udpProxyUrl=param;

        //размер шрифта меню
        param=settings.getString("fontSize",null);
        if (param!=null) {
            if (param.equals("1"))
                fontSize = 1;
        }


        // Written as "1" when the first-start agreement is accepted.
        param=settings.getString("notFirstStart",null);
        if (param!=null) {
            if (param.equals("1"))
                firstStart = false;
        }

        // "1" and "2" set the mode; anything else leaves 0. Non-STB devices override this to 2
        // below.
        param=settings.getString("operMode",null);
        if (param!=null) {
            if (param.equals("1"))
                opermode = 1;
            else
                if (param.equals("2"))
                    opermode=2;
        }
        // Restores the channel saved by savecurch. Negative values are clamped to 0, and
        // lastchannel starts equal to it.
        param=settings.getString("curChannel",null);
        if (param!=null && param.length()>0) {
            billConnection.currentChannel=Integer.valueOf(param);
            if (billConnection.currentChannel<0)
                billConnection.currentChannel=0;
            billConnection.lastchannel=billConnection.currentChannel;
            billConnection.checkChannelIsNoParent(true);
        }

        toolbarheader=findViewById(R.id.toolbarheader);

        //check is androidTV
        int type = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        // Television devices are STBs without asking. Other devices go through the saved "isstb"
        // choice below.
        if (type==Configuration.UI_MODE_TYPE_TELEVISION)
            isStb=true;

        boolean raisedialog=false; //диалог запущен
        norefreshchannels=0;
        // A saved "2" means the user confirmed an STB, and "1" means a phone, which raises no
        // dialog. A value of "0" or a missing key raises the device-type dialog and counts it as a
        // pending step.
        if (!isStb) {
            param = settings.getString("isstb", null);
            if (param != null) {
                if (param.equals("2")) {
                    isStb = true;
                    raisedialog=false;
                } else {
                    if (param.equals("0")) {
                        raisedialog=true;
                        firstStart=false;
                        norefreshchannels++;
                    }
                }
            } else {
                raisedialog=true;
                firstStart=false;
                norefreshchannels++;
            }
        }

        // Non-STB devices always use mode 2 and take sizes from resources. The big menu width is a
        // fixed 750 px.
        if (!isStb) {
            opermode=2;
            fontsize_22 = (int) getResources().getDimension(R.dimen.fontsize_22);
            fontsize_32 = (int) getResources().getDimension(R.dimen.fontsize_32);
            fontsize_28 = (int) getResources().getDimension(R.dimen.fontsize_28);
            fontsize_15 = (int) getResources().getDimension(R.dimen.fontsize_15);
            fontsize_17 = (int) getResources().getDimension(R.dimen.fontsize_17);
            fontsize_14=(int)getResources().getDimension(R.dimen.fontsize_14);
            fontsize_12=(int)getResources().getDimension(R.dimen.fontsize_12);
            fontsize_20=(int)getResources().getDimension(R.dimen.fontsize_20);
            fontsize_26=(int)getResources().getDimension(R.dimen.fontsize_26);
            fontsize_24=(int)getResources().getDimension(R.dimen.fontsize_24);
            menu_width_tv= (int)getResources().getDimension(R.dimen.menu_width_tv);
            menu_width_smalltv= (int)getResources().getDimension(R.dimen.menu_width_smalltv);
            left_drawer_width=(int)getResources().getDimension(R.dimen.left_drawer_width);
            menu_width_tv_big=750;
        }else {
            // STB sizes scale with the longer screen side in pixels. For 1920 px, fontsize_22 =
            // (int)(1920*0.01719*1.25) = 41 and menu_width_tv = (int)(1920*0.27*1.25) = 648.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            double dpi = Math.max(size.x,size.y);
            fontsize_22 = (int)(dpi*0.01719*1.25);
            fontsize_32 = (int)(dpi*0.025*1.25);
            fontsize_28 = (int)(dpi*0.02188*1.25);
            fontsize_15 = (int)(dpi*0.01172*1.25);
            fontsize_17 = (int)(dpi*0.01328*1.25);
            fontsize_14 = (int)(dpi*0.01094*1.25);
            fontsize_12 = (int)(dpi*0.00938*1.25);
            fontsize_20 = (int)(dpi*0.01563*1.25);
            fontsize_26 = (int)(dpi*0.02031*1.25);
            fontsize_24 = (int)(dpi*0.01875*1.25);
            menu_width_tv = (int)(dpi*0.27*1.25);
            menu_width_smalltv = (int)(dpi*0.25781*1.25);
            left_drawer_width = (int)(dpi*0.23438*1.25);
            menu_width_tv_big = (int)(dpi*0.33*1.25);
        }
        // The device-type dialog is raised once the font sizes it uses are known.
        if (raisedialog)
            raisedialogstb();

        // The drawer layout gets the player. orientationChange is fed the current configuration so
        // the layout matches before any rotation event.
        if (opermode==2) {
            player =new Exoplayer(this, billConnection);
            leftDrawer=new TLeftDrawer(this);
            leftDrawer.mDrawerLayout.videoView = player;
            Configuration newConfig=getResources().getConfiguration();
            player.orientationChange(newConfig);

        }else {
            // Multicast path: the layout's StretchVideoView is bound to its canvas and registered
            // both on billConnection and on the drawer layout as videoViewMCast.
            RelativeLayout videocanvas=findViewById(R.id.videocabvas);
            videoView = findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);

            videoView.setParentActivity(videocanvas,this,billConnection);
            leftDrawer=new TLeftDrawer(this);
            billConnection.videoViewMCast=videoView;
            leftDrawer.mDrawerLayout.videoViewMCast=videoView;
            Configuration newConfig=getResources().getConfiguration();
            leftDrawer.mDrawerLayout.videoViewMCast.orientationChange(newConfig);

        }

        // An STB still in mode 0 must pick a work mode first, which is counted as one more pending
        // step.
        if (opermode==0 && isStb) {
            norefreshchannels++;
            leftDrawer.raiseworkmodedialog();
        }

        // While the device-type dialog is up, auth is not started here. Confirming restarts the
        // activity, and Back in the confirm dialog starts auth itself.
        if (!firstStart){
            if (company==2 || (company==0 && opermode==2)) {
                if (!raisedialog)
                    raiseAuthDialog();
            }
            else
                loadChannels();

        }else {
            // First run: auth mode "6" runs first, and its result then opens the agreement dialog.
            raiseFirstStart(true);
        }

        // Called last because it touches leftDrawer and the player views built above. It does
        // nothing on non-STB devices.
        settransparency(transparency);
    }

    /**
     * Below Lollipop, sets TLSSocketFactory as the default for HTTPS and asks Play services to
     * update the security provider asynchronously. The listener results and any exception are
     * ignored.
     */
    private void checkTls() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
                ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
                    @Override
                    public void onProviderInstalled() {
                    }

                    @Override
                    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                    }
                });
            } catch (Exception e) {
            }
        }
    }


    /**
     * Counts one pending step, then starts auth mode "1" unless a task is already running. Result
     * "0" decrements the count and may load channels.
     */
    private void raiseAuthDialog(){
        norefreshchannels++;
        if (authTask!=null)
            return;
        authTask = new AuthTask(this);
        authTask.execute("1");
    }

     // запрос первого запуска
    private void raiseFirstStart(boolean makeauth){
        norefreshchannels++;
        if (makeauth) {
            if (authTask!=null)
                return;
            authTask = new AuthTask(this);
            authTask.execute("6");
        }
        else {

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.soglashenie);
            String servispredupred= getString(R.string.servispred);
            if (billConnection.isReview)
                servispredupred=servispredupred+"\n"+getString(R.string.somechannelsstr);

            builder.setMessage(servispredupred);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.profolgit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //сохранить что запустили
                    dialog.dismiss();
                    firstStart=false;
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("notFirstStart","1");
                    editor.apply();
                    norefreshchannels--;
                    if (norefreshchannels<=0){
                        if (company==2 || (company==0 && opermode==2))
                            raiseAuthDialog();
                        else
                            loadChannels();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancelstr,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            try{
                                customApp.Release();
                            }catch (Exception e){}
                            finish();
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }


    }



    /**
     * Shown for auth code "7" with the fee and balance from the result. Accepting calls
     * submitPassword with "1" as its third argument; cancelling releases the app and closes it.
     */
    private void raisePayConfirmDialog(String abonentfee,String balance){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.servicewebtvtitlestr);
        String mess=getString(R.string.abonplatasoststr)+" "+abonentfee+ " " +getString(R.string.grnmesstr);
        mess=mess+"\n"+getString(R.string.summazamesstr)+" "+balance+" "+getString(R.string.grnstr);

        builder.setMessage(mess);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.prinimajuusliviastr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            leftDrawer.submitPassword("","","1");
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.otmenitstr,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try{
                            customApp.Release();
                        }catch (Exception e){}
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    //check app is from market: signature differs from the build signature
    public boolean checkIsFromMarket(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            Signature[] signatures = packageInfo.signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest digest = MessageDigest.getInstance("SHA");

                digest.update(signature.toByteArray());

                final String currentSignature = Base64.encodeToString(digest.digest(), Base64.DEFAULT);


                return !currentSignature.equals(buildSignature);
            }
        }
        catch (Exception ex){

        }
        return false;
    }

    //запрос типа устройства
    private void raisedialogstb() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if(inflater == null)
        {
            return;
        }
        View titleView = inflater.inflate(R.layout.alert_general_title, null);
        TextView text1 = titleView.findViewById(R.id.title);
        text1.setText(R.string.vibtipustrstr);
        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsize_17);
        if (fontSize==1)
            text1.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsize_26);
        builder.setCustomTitle(titleView);
        builder.setCancelable(false);


        builder.setSingleChoiceItems(new CharSequence[]{
                        getString(R.string.tvpristavkastr),
                        getString(R.string.phoneplstr)}, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        if (position==1){
                            saveIsStb(1);
                            dialog.dismiss();
                            Handler h = new Handler();
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    restartMainActivity();
                                }
                            }, 1000);
                        }else
                            raisedialogstbconfirm();
                    }
                });
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Window window= alertDialog.getWindow();
                    if(window == null)
                    {
                        return;
                    }
                    // prevent dimming behind dialog
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.dimAmount = 0.0f;
                    window.setAttributes(wlp);
                }
            });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try{
                        customApp.Release();
                    }catch (Exception e){}
                    finish();
                }
            });
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // Only key releases are handled. Back releases the app and finishes, because
                    // the dialog itself is not cancelable.
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        try{
                            customApp.Release();
                        }catch (Exception e){}
                        finish();
                    }
                    return false;
                }
            });
            alertDialog.show();

            ListView listView=alertDialog.getListView();

            listView.setSelector(R.color.itemselectedleftlight);
            selDevDialog = alertDialog;

    }

    /**
     * Has no buttons and reacts only to keys. D-pad center saves 2 (STB) and restarts after one
     * second. Back dismisses the dialog and, under the same company and mode rule as onCreate,
     * starts auth mode "1" unless one is running.
     */
    private void raisedialogstbconfirm() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if(inflater == null)
        {
            return;
        }
        View titleView = inflater.inflate(R.layout.alert_general_title, null);
        View messageView = inflater.inflate(R.layout.alert_general, null);
        TextView title = titleView.findViewById(R.id.title);
        TextView message = messageView.findViewById(R.id.message);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsize_17);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsize_15);
        message.setText(R.string.tonfirmstr);
        title.setText(R.string.confirmation);
        if (fontSize==1){
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsize_26);
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsize_24);
        }
        builder.setCustomTitle(titleView);
        builder.setView(messageView);
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Window window= alertDialog.getWindow();
                if(window == null)
                {
                    return;
                }
                // prevent dimming behind dialog
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.dimAmount = 0.0f;
                window.setAttributes(wlp);
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_UP)
                    return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        saveIsStb(2);
                        dialog.dismiss();
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                restartMainActivity();
                            }
                        }, 1000);
                }else
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        if (company==2 || (company==0 && opermode==2)) {
                            if (authTask!=null)
                                return true;
                            authTask = new AuthTask(MainActivity.this);
                            authTask.execute("1");

                        }
                    }
                return false;
            }
        });
        alertDialog.show();

    }

    /**
     * Stores the device choice read by onCreate: 1 is a phone and 2 an STB.
     */
    private void saveIsStb(int i){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("isstb",String.valueOf(i));
        editor.apply();
    }

    private int getCurrentLocale(){
        String iso=Locale.getDefault().getCountry().toLowerCase();

        // Switches on the country code: "ua" gives 1 and "ru" 0. Elsewhere the English language
        // gives 2 and every other language 0.
        switch (iso){
            case "ua": return 1;
            case "ru" :return 0;
            default:return Locale.getDefault().getLanguage().equals("en") ? 2 : 0;
        }
    }

    /**
     * Does nothing on non-STB devices. Levels 0, 1 and 2 give a drawer background alpha of 229,
     * 204 or 178 out of 255 and a view alpha of 0.9, 0.8 or 0.7. Other values keep 204 and 0.8,
     * and exceptions from absent views are ignored.
     */
    public void settransparency(int i){
        if (!isStb)
            return;
        int settrans=204;
        float aplha=0.8f;
        switch(i){
            case 0: settrans=229;aplha=0.9f;break;
            case 1: settrans=204;aplha=0.8f;break;
            case 2: settrans=178;aplha=0.7f;break;
        }
        try {
            leftDrawer.leftDrawerHolder.getBackground().setAlpha(settrans);
            leftDrawer.channelsMenu.setAlpha(aplha);
            leftDrawer.channelsMenuList.setAlpha(aplha);
            leftDrawer.channelsTopMenu.setAlpha(aplha);
            leftDrawer.channelsTopMenuList.setAlpha(aplha);
            leftDrawer.tvMenuHolder.setAlpha(aplha);
            leftDrawer.tvMenuList.setAlpha(aplha);
            leftDrawer.epgMenuLayout.setAlpha(aplha);
            if (videoView !=null){
                videoView.contentLayout.setAlpha(aplha);
                videoView.epgshortmenuholder.setAlpha(aplha);
                videoView.navmenuholder.setAlpha(aplha);
                videoView.findViewById(R.id.epgshortmenull).setAlpha(aplha);
            }
            if (player !=null){
                player.contentLayout.setAlpha(aplha);
                player.epgshortmenuholder.setAlpha(aplha);
                player.navmenuholder.setAlpha(aplha);
                player.surfaceView.findViewById(R.id.epgshortmenull).setAlpha(aplha);
            }
        }catch (Exception e){}

    }

    /**
     * 1 gives "uk" and 2 gives "en"; any other value leaves lang empty. Both the process default
     * locale and the base context's resources are changed.
     */
    public void setlocale(int i){
        String lang = "";
        switch (i){
            case 1: lang="uk";break;
            case 2: lang="en";break;
        }
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }

    /**
     * Загрузка списка каналов и потом все сопутствующее делаем
     */
    public void loadChannels(){
        // Single-flight: a call made during a running load is dropped, not queued.
        if (channelListTask!=null)
            return;
        channelListTask=new ChannelListTask(this);
        channelListTask.execute((Void) null);
    }
    /**
     * Asynctask загрузка списка каналов
     */
    public static class ChannelListTask extends AsyncTask<Void, Void, Integer>{
        private WeakReference<MainActivity> activityRef;

        ChannelListTask(MainActivity activity){
            activityRef=new WeakReference<>(activity);
        }

        protected Integer doInBackground(Void... params) {
            MainActivity activity=activityRef.get();
            if (activity==null)
                return 1;
            activity.billConnection.inputCodeTrys = 0;
            return activity.billConnection.getchannellist(activity.opermode, false);
        }

        protected void onPostExecute(final Integer success) {
            MainActivity activity=activityRef.get();
            if (activity==null)
                return;

            activity.channelListTask = null;
            // Code 0 finishes loading and starts the shutdown timer, and 666 shows nothing. 40 is
            // an auth error and 16 the no-promo alert for company 0 in mode 2. 17 (company 0
            // outside mode 2) switches to mode 2 and re-authorizes as multicast. Any other code
            // shows the list-load error.
            if(success==0) {
                activity.billConnection.channelsLoadfinished();
                activity.leftDrawer.setShutdownTimer();
            }else
                if (success != 666) {
                    if (success == 40) {
                        activity.leftDrawer.showAlertDialog(activity.getString(R.string.autherrorstr));
                    } else {
                        if (activity.company == 0 && success == 16 && activity.opermode == 2) {
                            String mess=activity.getString(R.string.nopromostr);
                            activity.leftDrawer.showAlertDialog(mess,activity.getString(R.string.alertstring));
                        }else
                        if (activity.company == 0 && success == 17 && activity.opermode != 2) {
                            activity.opermode=2;
                            activity.authFromMulticast=true;
                            if (activity.authTask!=null){
                                activity.authTask.cancel(true);
                            }
                            activity.authTask=new AuthTask(activity);
                            activity.authTask.execute("1");
                        }else{
                            String mess=activity.getString(R.string.oshibkazagruzkispiska);
                            activity.leftDrawer.showAlertDialog(mess);
                        }
                    }
                }
        }
        @Override
        protected void onCancelled() {
            MainActivity activity=activityRef.get();
            if (activity==null)
                return;
            activity.channelListTask = null;
        }
    }

    /**
     * Asynctask авторизации
     */
    public static class AuthTask extends AsyncTask<String, Void, String[]>{
        private WeakReference<MainActivity> activityRef;

        AuthTask(MainActivity activity) {
            activityRef=new WeakReference<>(activity);
        }

        protected String[] doInBackground(String... params) {
            MainActivity activity=activityRef.get();
            // The default result is code "1". An unknown mode, or an activity that is gone, leaves
            // it unchanged.
            String[] result = {params[0],"1", "", ""};

            if (activity==null)
                return result;
            switch(result[0]){
                // Modes 1 and 2 copy three fields of doAuth's result. Mode 3 returns its own
                // params[2] as the extra. Modes 5 and 6 keep only the code.
                case "1":{
                    result=activity.billConnection.doAuth("","",  "0");
                    result=new String[]{params[0], result[0], result[1], result[2]};
                }
                break;
                case "2":{
                    result=activity.billConnection.doAuth(params[1],"",  params[2]);
                    result=new String[]{params[0], result[0], result[1], result[2]};
                }
                break;
                case "3":{
                    result=activity.billConnection.doAuth(params[1],params[2],  "");
                    result=new String[]{params[0], result[0], params[2], ""};
                }
                break;
                case "5":{ // event on resume
                    result=activity.billConnection.doAuth("","",  "");
                    result=new String[]{params[0], result[0], "", ""};
                }
                break;
                case "6":{
                    result=activity.billConnection.doAuth("","",  "");
                    result=new String[]{params[0], result[0], "", ""};
                }
                break;
            }

            return result;
        }

        protected void onPostExecute(final String[] success) {
            MainActivity activity=activityRef.get();
            if (activity==null)
                return;

            // Cleared first so that any follow-up dialog or mode can start a new task.
            activity.authTask = null;
            if (!activity.authFromMulticast)
                activity.leftDrawer.getVideoView().initReview();
            // Mode "5" is the re-check from onResume. Any code other than "0" only shows the
            // disabled-device alert, whose OK closes the app, and the result switches below are
            // skipped.
            if (success[0].equals("5") && !success[1].equals("0")){
                    activity.leftDrawer.showAlertDialog(activity.getString(R.string.devicedisabledstr));
                return;
            }

            // Mode "6" is the first-start check. Codes 0, 3, 5 and 6 go on to the agreement
            // dialog, and anything else only shows the load error.
            if (success[0].equals("6")){
                if (success[1].equals("3") || success[1].equals("0") || success[1].equals("5") || success[1].equals("6")){
                    activity.norefreshchannels--;
                    activity.raiseFirstStart(false);
                }else
                    activity.leftDrawer.showAlertDialog(activity.getString(R.string.oshibkazagruzkispiska));
                return;
            }
            switch(success[1]){
                case "0": {
                    // Example: a phone with saved choices has a count of 0. raiseAuthDialog makes
                    // it 1, and code "0" here brings it to 0, so channels load.
                    activity.norefreshchannels--;
                    if (activity.authFromMulticast){

                        activity.leftDrawer.saveopermode(activity.opermode,false,true);
                        activity.restartMainActivity();
                    }else {
                        if (activity.norefreshchannels <= 0 && !activity.firstStart)
                            activity.loadChannels();
                    }
                    return;
                }
                case "1":{
                    String mess =activity.getString(R.string.oshibkazagruzkispiska);
                    activity.leftDrawer.showAlertDialog(mess);
                    return;
                }
                case "40" : {
                    activity.leftDrawer.showAlertDialog(activity.getString(R.string.autherrorstr));
                    return;
                }
                // Passes the mode and result[2] to the drawer alongside the wrong-code message.
                case "4": {
                    activity.leftDrawer.showAlertDialog(
                            activity.getString(R.string.kodvvedenneverno),
                            success[0],
                            success[2]);
                    return;
                }
                case "5": {
                    activity.leftDrawer.raiseMacRemDialog(success[2],success[3]);
                    return;
                }
                case "60": {
                    if (activity.company==0){
                        String mess=activity.getString(R.string.jurikinivgorystr);
                        activity.leftDrawer.showAlertDialog(mess);
                    }else {
                        String mess =activity.getString(R.string.oshibkazagruzkispiska);
                        activity.leftDrawer.showAlertDialog(mess);
                    }
                    return;
                }
                case "50": {
                    if (activity.company==0){
                        String mess=activity.getString(R.string.nobalancestr);
                        activity.leftDrawer.showAlertDialog(mess);
                    }else {
                        String mess =activity.getString(R.string.oshibkazagruzkispiska);
                        activity.leftDrawer.showAlertDialog(mess);
                    }
                    return;
                }
                // Breaks rather than returns, so control falls to the mode-"1" switch below, which
                // has no case for "7".
                case "7": {
                    activity.raisePayConfirmDialog(success[2],success[3]);
                    break;
                }
            }

            // For mode "1", the remaining codes are 6 for temporarily disabled and 3 for the
            // drawer's own auth dialog. Code 2 makes a company-0 STB switch to mode 1 after two
            // seconds; otherwise it shows a no-IP alert.
            if (success[0].equals("1")) {

                switch (success[1]) {

                    case "5":
                        activity.leftDrawer.raiseMacRemDialog(success[2],success[3]);
                        break;
                    case "6":
                        activity.leftDrawer.showAlertDialog(activity.getString(R.string.temporarydisabled));
                        break;
                    case "3": {
                        activity.leftDrawer.raiseAuthDialog("");
                        break;
                    }
                    case "2":
                        if (activity.company==0 && activity.isStb){
                            Handler handler=new Handler();
                            handler.postDelayed(
                                    new Runnable(){
                                        @Override
                                        public void run(){
                                            activity.leftDrawer.saveopermode(1,false,false);
                                        }
                                    }, 2000);

                        }else {
                            String mess = activity.getString(R.string.nofoundedip);
                            activity.leftDrawer.showAlertDialog(mess);
                        }
                        break;
                }
            }

         }
        @Override
        protected void onCancelled() {
            MainActivity activity=activityRef.get();
            if (activity==null)
                return;

            // A task cancelled for a new one leaves the field to it.
            if (activity.authTask == this) activity.authTask = null;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (player!=null){
            player.onPause();
        }

        if (videoView !=null){
            videoView.onPause();
        }
        savecurch();
           leftDrawer.onPauseListener();
    }
    //save current channel
    private void savecurch()
    {
        // Reads the last played channel from billConnection's video view. Any exception, such as
        // the view not being set, skips saving altogether.
        try {
            SharedPreferences.Editor editor = settings.edit();
            int curChannel = billConnection.getVideoView().getLastPlayedChannel();
            editor.putString("curChannel", String.valueOf(curChannel));
            if (!authFromMulticast)
                editor.putString("operMode", String.valueOf(opermode));
            editor.apply();
        }
        catch(Exception e1){}
    }


    @Override
    protected void onResume() {
        // After the first resume, each resume runs auth mode "5". A result other than "0" shows
        // the disabled-device alert.
        super.onResume();
        if (player != null) {
            player.onResume();
        }
        if (videoView !=null){
            videoView.onResume();
        }

        leftDrawer.onResumeListener();
        if (company==2 || (company==0 && opermode==2)){
            if (!firstResume) {
                if (authTask!=null)
                    return;
                authTask = new AuthTask(this);
                authTask.execute("5");
            }else{
                firstResume=false;
            }
        }
    }


    @Override
    protected void onDestroy() {
        // billConnection comes from the application object and can outlive this activity, so its
        // favorites are cleared here.
        billConnection.favcount=0;
        billConnection.favlist.clear();
        super.onDestroy();
    }


    public void onStart() {
        super.onStart();
        if (player != null) {
            player.onStart();
        }
    }


    public void onStop() {
        super.onStop();
        if (player != null) {
            player.onStop();
        }
    }

    /*
    При смене ориентации
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (videoView !=null) {videoView.orientationChange(newConfig);}
       if (player!=null)
            player.orientationChange(newConfig);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();

        // D-pad arrows act on key down, which also repeats while a key is held; every other key
        // acts on key up, so one press is handled once.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT  || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ) {
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return false;
        }else {
            if (event.getAction()!=KeyEvent.ACTION_UP)
                return false;

        }
        // super is never called, so views get no key events from here, and leftDrawer handles
        // every key.
        if (leftDrawer != null) return leftDrawer.onButtonDown(keyCode);
        return false;
    }

    /**
     * Sleeps 500 ms on the calling thread, which is the main thread when called from the posted
     * runnables. It then relaunches the app's launch intent with CLEAR_TOP. With the default
     * launch mode, the running instance is finished and recreated, and onCreate rereads the newly
     * saved preferences.
     */
    void restartMainActivity()
    {
        try {
            Thread.sleep(500);
        }  catch (Exception ex) {}
        Context context = getBaseContext();
        PackageManager packageManager = context.getPackageManager();

        Intent startMainActivity = packageManager.getLaunchIntentForPackage(
                getBaseContext().getPackageName());

        // A package with no launcher entry returns null, and the restart is then skipped.
        if(startMainActivity == null)
        {
            return;
        }
        startMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMainActivity);
    }

}
