// Stand-in for ExoPlayer 2, which no registry here serves: only what this app calls.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    /**
     * Stand-in only, not ExoPlayer API: opens the media's data source once and closes it again,
     * where the real player would load and render the media. Runs off the main thread.
     */
    void load() throws IOException;
}
