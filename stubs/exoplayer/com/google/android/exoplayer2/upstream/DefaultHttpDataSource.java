// Stand-in for ExoPlayer 2, which no registry here serves: only what this app calls.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.util.Predicate;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the URL of the DataSpec with HttpURLConnection, as the real one does; nothing is read.
 */
public class DefaultHttpDataSource implements HttpDataSource {
    private final String userAgent;
    private final Predicate<String> contentTypePredicate;
    private HttpURLConnection connection;

    public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate) {
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        try {
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("Response code: " + code);
            String contentType = connection.getContentType();
            if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType))
                throw new IOException("Invalid content type: " + contentType);
            return connection.getContentLengthLong();
        } catch (IOException e) {
            close();
            // Bad response codes and rejected content types both surface as plain
            // HttpDataSourceException in this stub, whereas ExoPlayer throws its
            // InvalidResponseCodeException and InvalidContentTypeException subclasses.
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
    }

    @Override
    public void close() {
        if (connection != null) connection.disconnect();
        connection = null;
    }

    protected final HttpURLConnection getConnection() {
        return connection;
    }
}
