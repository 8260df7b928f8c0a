package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Switching channels. The stand-in's list, as the app orders it: 0 City Info (501), 1 Pershyi
 * (101), 2 Kyiv Live (102), 3 Sport Arena (103), 4 News 24 (201), 5 World Report (202, blocked),
 * 6 Kids Club (301), 7 Night Cinema (401, parent), 8 Cinema Hall (402).
 */
public class SwitchingTest extends AppTest {

    /** The id of the channel the player was last told to play. */
    private int playing() {
        return bill().getVideoView().getLastPlayedChannelId();
    }

    /** The number in the top bar over the video. */
    private String shownNumber() {
        return bill().getVideoView().getChannelindex().getText().toString();
    }

    private boolean drawerOpen() {
        return activity.leftDrawer.mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /** A phone user taps the hamburger in the top bar. */
    private void openDrawerByTap() {
        View menuButton = activity.findViewById(R.id.menubutton);
        assertTrue(menuButton.isShown());
        menuButton.performClick();
        laterDrawing(1000);
        assertTrue(drawerOpen());
    }

    /** A phone user scrolls the drawer list to the row and taps it. */
    private void tapRow(int position) {
        ListView list = activity.leftDrawer.mDrawerList;
        list.setSelection(position);
        laterDrawing(100);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    @Test
    public void arrowAndMediaKeysSwitchWithWrapPastSkippedChannels() {
        tvBox(2);
        prefs().edit().putString("curChannel", "4").commit();
        launchWithChannels();
        int[][] steps = {
                {KeyEvent.KEYCODE_DPAD_UP, 301, 7},         // past the blocked World Report
                {KeyEvent.KEYCODE_DPAD_RIGHT, 402, 9},      // past the parent Night Cinema
                {KeyEvent.KEYCODE_MEDIA_NEXT, 501, 1},      // wraps to the first
                {KeyEvent.KEYCODE_MEDIA_PREVIOUS, 402, 9},  // wraps to the last
                {KeyEvent.KEYCODE_DPAD_LEFT, 301, 7},       // back past the parent
                {KeyEvent.KEYCODE_DPAD_DOWN, 201, 5},       // back past the blocked
        };
        for (int[] step : steps) {
            press(step[0]);
            String key = KeyEvent.keyCodeToString(step[0]);
            assertEquals(key, step[1], playing());
            assertEquals(key, String.valueOf(step[2]), shownNumber());
        }
        waitFor("News 24 playing", () -> bill().getVideoView().getIsPlaying());
    }

    @Test
    public void digitsSwitchTwoSecondsAfterTheLastCountingAfterFavouritesAndDelSwapsBack() {
        tvBox(2);
        prefs().edit().putString("favList", "[[501,0]]").commit();
        launchWithChannels();
        assertEquals(501, playing());
        press(KeyEvent.KEYCODE_0);
        later(1500);
        press(KeyEvent.KEYCODE_3);
        assertEquals("03", shownNumber());
        // The clock moves in frames, so the check is some frames before the 2 s are up.
        later(1800);
        assertEquals(501, playing());
        later(200);
        // Number 3 counts after the one favourite row: Kyiv Live.
        assertEquals(102, playing());
        assertEquals("3", shownNumber());
        press(KeyEvent.KEYCODE_DEL);
        assertEquals(501, playing());
        press(KeyEvent.KEYCODE_DEL);
        assertEquals(102, playing());
    }

    @Test
    public void tapInTheDrawerPlaysAndABlockedChannelGivesAToast() {
        phone();
        launchWithChannels();
        openDrawerByTap();
        tapRow(2);
        laterDrawing(1000);
        assertEquals(102, playing());
        assertFalse(drawerOpen());
        waitFor("Kyiv Live playing", () -> bill().getVideoView().getIsPlaying());

        openDrawerByTap();
        tapRow(5);
        assertEquals(activity.getString(R.string.kanalnedostupen), ShadowToast.getTextOfLatestToast());
        assertEquals(102, playing());
    }

    @Test
    public void parentChannelPlaysOnlyWithThePin() {
        phone();
        launchWithChannels();
        openDrawerByTap();
        tapRow(7);
        AlertDialog pinDialog = waitForDialog(R.string.koddostupa);
        EditText pin = findEditText(pinDialog.getWindow().getDecorView());

        pin.setText("1111");
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.kodvvedenneverno), ShadowToast.getTextOfLatestToast());
        assertTrue(pinDialog.isShowing());
        assertEquals(501, playing());

        pin.setText("2580");
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(pinDialog.isShowing());
        assertEquals(401, playing());
        waitFor("Night Cinema playing", () -> bill().getVideoView().getIsPlaying());
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
