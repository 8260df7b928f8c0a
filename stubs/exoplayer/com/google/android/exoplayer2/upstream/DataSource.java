// Stand-in for ExoPlayer 2, which no registry here serves: only what this app calls.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /** Returns the length of the data, or -1 when it is unknown. */
    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;
}
