package ua.cyvetra.sweet.maxnet_ott;

import android.app.Application;
import android.os.Build;

/**
 * The application. It keeps the one billing connection that every activity of a launch shares.
 */
public class CustomApp extends Application {

    public String userAgent;
    private TBillConnection billConnection = null;

    @Override
    public void onCreate() {
        super.onCreate();
        userAgent = BuildConfig.APPLICATION_ID + "/" + BuildConfig.VERSION_NAME
                + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    public TBillConnection getBillConnection() {
        if (billConnection == null)
            billConnection = new TBillConnection(this);
        return billConnection;
    }

    /**
     * Drops the connection, so the next launch starts with a new one.
     */
    public void Release() {
        billConnection = null;
    }
}
