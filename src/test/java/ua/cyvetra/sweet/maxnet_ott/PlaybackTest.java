package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.support.v4.view.GravityCompat;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Playback of the current channel, play/pause, and a phone turned. The stand-in's list, as
 * the app orders it: 0 City Info (501), 1 Pershyi (101), 2 Kyiv Live (102), 3 Sport Arena (103),
 * 4 News 24 (201), 5 World Report (202, blocked), 6 Kids Club (301), 7 Night Cinema (401, parent),
 * 8 Cinema Hall (402).
 */
public class PlaybackTest extends AppTest {

    private VideoViewInterface player() {
        return bill().getVideoView();
    }

    @Test
    public void savedChannelIsRestoredAndAParentOneSkipped() {
        phone();
        prefs().edit().putString("curChannel", "7").commit();
        launchWithChannels();
        // Night Cinema is a parent channel: the next one plays, as its stream from the stand-in.
        assertEquals(402, player().getLastPlayedChannelId());
        assertTrue(player().getIsPlaying());
        assertEquals("9", player().getChannelindex().getText().toString());
    }

    @Test
    public void pausingTheActivityStopsTheStreamAndResumingPlaysItAgain() {
        tvBox(2);
        prefs().edit().putString("curChannel", "2").commit();
        launchWithChannels();
        controller.pause();
        idle();
        assertFalse(player().getIsPlaying());
        assertEquals("2", prefs().getString("curChannel", null));
        controller.resume();
        waitFor("Kyiv Live playing again", () -> player().getIsPlaying());
        assertEquals(102, player().getLastPlayedChannelId());
    }

    @Test
    public void playPauseByTheMediaKeyAndTheNavButton() {
        tvBox(2);
        launchWithChannels();
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().getIsPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player().getIsPlaying());

        press(KeyEvent.KEYCODE_DPAD_CENTER);        // the drawer
        laterDrawing(1000);
        press(KeyEvent.KEYCODE_DPAD_UP);            // from the first channel onto the nav bar
        press(KeyEvent.KEYCODE_DPAD_RIGHT);         // the play/pause button
        assertTrue(activity.findViewById(R.id.playpausebutton).isSelected());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        laterDrawing(1000);
        assertFalse(player().getIsPlaying());
        assertFalse(activity.leftDrawer.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        // The nav bar stays with the button chosen, so the centre key presses it again.
        assertTrue(activity.findViewById(R.id.navmenu).isShown());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player().getIsPlaying());
    }

    @Test
    public void aTurnedPhoneLaysTheOverlayAndDrawerOutForTheNewOrientation() {
        phone();
        launchWithChannels();
        assertEquals(Configuration.ORIENTATION_PORTRAIT, player().getCurOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        activity.findViewById(R.id.menubutton).performClick();
        laterDrawing(1000);

        assertEquals(Configuration.ORIENTATION_LANDSCAPE, player().getCurOrientation());
        View overlay = activity.findViewById(R.id.playeroverlay);
        assertTrue(overlay.getWidth() > overlay.getHeight());
        // The short EPG beside the open drawer.
        View drawer = activity.leftDrawer.leftDrawerHolder;
        View shortEpg = activity.findViewById(R.id.epgshortmenuholder);
        assertTrue(shortEpg.isShown());
        assertEquals(drawer.getRight(), shortEpg.getLeft());
    }
}
