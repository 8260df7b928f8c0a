/*
 * Tests IPTV mode: the stream address used for a channel, the UDP proxy setting and the
 * per-channel audio track. Stream is a MediaPlayer that reports one video track and two audio
 * tracks and records the index passed to selectTrack. prepare() hands a Stream to the video view's
 * captured onPrepared listener, which is what makes the app query tracks and start playing.
 * relaunch() pauses, stops and destroys the activity before launching again, so saved preferences
 * and the new proxy setting are used by the next launch. Preferences are always checked after a
 * pause.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** IPTV mode, StretchVideoView playing udp://@address:1234, the UDP proxy, audio tracks. */
public class IptvTest extends AppTest {

    /** A stream with a video track and two audio tracks, "ukr" and "eng". */
    static class Stream extends MediaPlayer {
        /**
         * -1 means selectTrack was never called.
         */
        int selected = -1;

        @Override
        public TrackInfo[] getTrackInfo() {
            // Track indexes are 0 video, 1 "ukr", 2 "eng".
            return new TrackInfo[] {track(TrackInfo.MEDIA_TRACK_TYPE_VIDEO, null),
                    track(TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "ukr"), track(TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "eng")};
        }

        @Override
        public void selectTrack(int index) {
            selected = index;
        }

        private static TrackInfo track(int type, String language) {
            MediaFormat format = new MediaFormat();
            if (language != null) format.setString(MediaFormat.KEY_LANGUAGE, language);
            // The TrackInfo constructor is not public, so it is called through reflection.
            return ReflectionHelpers.callConstructor(TrackInfo.class,
                    ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
        }
    }

    private StretchVideoView video() {
        return activity.findViewById(R.id.videoView);
    }

    /** Launches in IPTV mode and waits until the first channel's stream is opened. */
    private void launchIptv() {
        launch();
        // Both conditions are needed: the channel list has loaded and the video view has been
        // given a URI.
        waitFor("stream opened", () -> bill().channelList.size() > 0 && shadowOf(video()).getVideoURIString() != null);
    }

    /** The stream answers as VideoView's MediaPlayer does once prepared. */
    private Stream prepare() {
        Stream stream = new Stream();
        shadowOf(video()).getOnPreparedListener().onPrepared(stream);
        idle();
        return stream;
    }

    private void relaunch() {
        controller.pause().stop().destroy();
        launchIptv();
    }

    /**
     * Searches the view tree depth first and returns the first EditText found, or null when there
     * is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void udpStreamPlaysDirectlyAndThroughTheProxyOnceSet() {
        tvBox(1);
        launchIptv();
        assertEquals("udp://@239.1.5.51:1234", shadowOf(video()).getVideoURIString());
        prepare();
        assertTrue(bill().getVideoView().getIsPlaying());

        press(KeyEvent.KEYCODE_MENU);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_UP);
        // From the right-hand menu column, two steps up select the UDP proxy row.
        press(KeyEvent.KEYCODE_DPAD_UP);            // UDP proxy
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog proxy = waitForDialog(R.string.udpproxyselect);
        editText(proxy.getWindow().getDecorView()).setText("localhost:4022");    // the form the title asks for
        proxy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Saving the proxy also turns it on ("1").
        assertEquals("1", prefs().getString("udpProxyUsed", null));
        assertEquals("localhost:4022", prefs().getString("udpProxyUrl", null));
        // Applying the proxy starts an activity, and the new setting takes effect in the
        // relaunched app.
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        relaunch();
        assertEquals("http://localhost:4022/udp/239.1.5.51:1234", shadowOf(video()).getVideoURIString());
        prepare();
        assertTrue(bill().getVideoView().getIsPlaying());

        // A full URL plays as given.
        prefs().edit().putString("udpProxyUrl", "https://localhost:4022/").commit();
        relaunch();
        // A URL with a scheme keeps that scheme, and its trailing slash does not produce a double
        // slash.
        assertEquals("https://localhost:4022/udp/239.1.5.51:1234", shadowOf(video()).getVideoURIString());
    }

    @Test
    public void audioTrackChosenForAChannelIsSavedAndSelectedAgain() {
        tvBox(1);
        launchIptv();
        Stream stream = prepare();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        laterDrawing(1000);
        press(KeyEvent.KEYCODE_MENU);
        for (int i = 0; i < 3; i++)
            press(KeyEvent.KEYCODE_DPAD_DOWN);      // audio track
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog audio = waitForDialog(R.string.selectaudio1);
        ListView items = audio.getListView();
        // List position 2 and track index 2 both refer to "eng", which is why the selection below
        // is 2.
        assertEquals(activity.getString(R.string.track) + " eng", items.getAdapter().getItem(2).toString());
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        idle();
        assertEquals(2, stream.selected);
        controller.pause();
        // Entries are [channel id, language] pairs.
        assertEquals("[[\"501\",\"eng\"]]", prefs().getString("trackList", null));

        controller.stop().destroy();
        // A track saved for a channel the list no longer has is dropped at the next save.
        prefs().edit().putString("trackList", "[[\"501\",\"eng\"],[\"999\",\"ukr\"]]").commit();
        launchIptv();
        // At prepare the saved language "eng" is matched against the stream's tracks again, giving
        // index 2.
        assertEquals(2, prepare().selected);        // City Info plays with its track again
        press(KeyEvent.KEYCODE_DPAD_UP);            // the next channel has no track saved
        // With nothing saved for this channel no track is selected, so the value stays -1.
        assertEquals(-1, prepare().selected);
        controller.pause();
        // The 999 entry is gone because channel 999 is not in the list.
        assertEquals("[[\"501\",\"eng\"]]", prefs().getString("trackList", null));
    }
}
