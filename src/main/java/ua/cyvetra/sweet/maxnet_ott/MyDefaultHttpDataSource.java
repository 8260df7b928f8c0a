/*
 * Extends the player's default HTTP data source so that, after the base class has opened a
 * request, a follow-up step runs on the connection.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.os.Build;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Predicate;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP data source for the player that runs setSslFactory after each open.
 */
class MyDefaultHttpDataSource extends DefaultHttpDataSource {
    MyDefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate) {
        super(userAgent, contentTypePredicate);
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
        // The base open runs first so a connection exists for setSslFactory. Its return value is
        // passed back unchanged.
        long openRes = super.open(dataSpec);
        setSslFactory();
        return openRes;
    }

    private void setSslFactory() {
        // Runs only below API 21. Any exception from fetching or casting the connection, for
        // example a plain HTTP connection, is ignored, so open still succeeds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) getConnection();
            } catch (Exception ex) {
            }
        }
    }
}
