/*
 * Drives the channel drawer with remote keys on a TV box and with taps on a landscape phone, then
 * checks whether the drawer is open, which panels are shown and which channel plays. laterDrawing
 * follows every step that moves the drawer, since its slide advances only while the window is
 * drawn. pressNavButton opens the drawer, climbs onto the nav bar and walks right to the button
 * wanted.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The channel drawer and its nav bar, Back and exit, on a TV box in OTT mode. The
 * stand-in's list starts: 0 City Info (501), 1 Pershyi (101), 2 Kyiv Live (102).
 */
public class DrawerTest extends AppTest {

    /**
     * pressNavButton relies on this order being the nav bar's left-to-right order: button n is
     * reached with n − 1 presses of right from the first.
     */
    private static final int[] NAV_BUTTONS = {R.id.epgbutton, R.id.playpausebutton, R.id.lastchanbutton,
            R.id.favbutton, R.id.exitbutton, R.id.navmenubutton};

    private boolean drawerOpen() {
        return activity.leftDrawer.mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * isShown is true only when the view and every ancestor are visible and the view is attached
     * to a window.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private void openDrawer() {
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        laterDrawing(1000);
        assertTrue(drawerOpen());
    }

    /** Opens the drawer, goes up past the first channel onto the nav bar and presses button n. */
    private void pressNavButton(int n) {
        openDrawer();
        // Up is pressed at most ten times; if the first button never gets selected, the assertion
        // below fails instead of the loop running forever.
        for (int i = 0; i < 10 && !activity.findViewById(NAV_BUTTONS[0]).isSelected(); i++)
            press(KeyEvent.KEYCODE_DPAD_UP);
        for (int i = 1; i < n; i++)
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(activity.findViewById(NAV_BUTTONS[n - 1]).isSelected());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        laterDrawing(1000);
    }

    /** The texts of every row of the list. */
    private static String rows(ListView list) {
        // Walks each row view the adapter builds, nested text views included, and skips hidden
        // views together with their children.
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            texts(adapter.getView(i, null, list), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void centreKeyOpensTheDrawerWhereKeysBrowseBesideTheShortEpg() {
        tvBox(2);
        launchWithChannels();
        openDrawer();
        ListView shortEpg = activity.findViewById(R.id.epgshortlist);
        assertTrue(shortEpg.isShown());
        waitFor("short EPG of City Info", () -> rows(shortEpg).contains("City Info"));

        // Down only moves the highlight to Pershyi and its short EPG; the playing channel stays
        // 501. The centre key then plays 101, shown as number 2 because it is at position 1.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor("short EPG of Pershyi", () -> rows(shortEpg).contains("Morning Show"));
        assertEquals(501, bill().getVideoView().getLastPlayedChannelId());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(101, bill().getVideoView().getLastPlayedChannelId());
        assertEquals("2", bill().getVideoView().getChannelindex().getText().toString());
    }

    @Test
    public void navButtonsOpenTheEpgPanelAndTheTvMenu() {
        tvBox(2);
        launchWithChannels();
        pressNavButton(1);
        assertFalse(drawerOpen());
        assertTrue(shown(R.id.content));
        // The panel opens on the playing channel, City Info, so its title is progchan followed by
        // that name.
        assertEquals(activity.getString(R.string.progchan) + " City Info",
                ((TextView) activity.findViewById(R.id.programname)).getText().toString());
        waitFor("EPG panel list", () -> rows(activity.findViewById(R.id.epglist)).contains("City Info"));
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.content));

        pressNavButton(6);
        assertFalse(drawerOpen());
        assertTrue(shown(R.id.tvmenuholder));
    }

    @Test
    public void navButtonsSwapToTheLastChannelAndOfferTheFavourite() {
        tvBox(2);
        launchWithChannels();
        // With the drawer closed, up switches from City Info (501) to Pershyi (101); the
        // last-channel button then swaps back to 501.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(101, bill().getVideoView().getLastPlayedChannelId());
        pressNavButton(3);
        assertEquals(501, bill().getVideoView().getLastPlayedChannelId());
        assertFalse(drawerOpen());

        // The nav bar keeps the focus: right to the star.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        String question = text(waitForDialog(R.string.intofav));
        assertTrue(question, question.contains(activity.getString(R.string.addchannel) + "City Info"));
    }

    /** Taps the middle of the view, as a finger on a phone does, and lets the drawer move. */
    private void tap(View view) {
        // Down and up at the centre, 50 ms apart and unmoved, make a tap. Dispatching to the decor
        // view routes it through the view hierarchy as a real touch would.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        laterDrawing(1000);
    }

    private void tap(int id) {
        tap(activity.findViewById(id));
    }

    /** A tap on the video shows the top bar if it is hidden, then its menu button opens the drawer. */
    private void openDrawerByTap() {
        // The top bar may already be hidden, in which case a first tap on the video shows it.
        if (!shown(R.id.menubutton)) tap(R.id.videocabvas);
        tap(R.id.menubutton);
        assertTrue(drawerOpen());
    }

    /**
     * A 640 × 360 dp landscape screen for the phone() device type.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void onAPhoneTappedNavButtonsDoWhatTheCentreKeyDoesOnATvBox() {
        phone();
        launchWithChannels();
        openDrawerByTap();
        tap(R.id.epgbutton);
        assertTrue(shown(R.id.content));
        waitFor("EPG panel list", () -> rows(activity.findViewById(R.id.epglist)).contains("City Info"));
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.content));

        openDrawerByTap();
        tap(R.id.playpausebutton);
        assertFalse(bill().getVideoView().getIsPlaying());

        openDrawerByTap();
        tap(R.id.navmenubutton);
        assertTrue(shown(R.id.tvmenuholder));
        ListView menu = activity.findViewById(R.id.tvmenu);
        // setSelection scrolls row 6 into the laid-out children. Its child index is the position
        // less the first visible one, for example 6 − 3 = 3 when row 3 is at the top.
        menu.setSelection(6);                       // scrolled to the account-info row
        laterDrawing(100);
        tap(menu.getChildAt(6 - menu.getFirstVisiblePosition()));     // account info
        waitFor("info panel", () -> shown(R.id.infomenu));
        // 1001 is the account the stub ties to this device.
        assertEquals("1001", ((TextView) activity.findViewById(R.id.iduser)).getText().toString());

        press(KeyEvent.KEYCODE_BACK);
        openDrawerByTap();
        tap(R.id.exitbutton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesWhatIsOpenFirstThenExitsOnASecondPressWithinASecond() {
        tvBox(2);
        launchWithChannels();
        openDrawer();
        // Back closes what is open, one thing per press: the drawer, then the EPG panel opened by
        // GUIDE, then the menu opened by MENU, without finishing.
        press(KeyEvent.KEYCODE_BACK);
        laterDrawing(1000);
        assertFalse(drawerOpen());
        press(KeyEvent.KEYCODE_GUIDE);
        assertTrue(shown(R.id.content));
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.content));
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(shown(R.id.tvmenuholder));
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.tvmenuholder));
        assertFalse(activity.isFinishing());

        // With nothing open, Back brings no dblclkforexit toast within 900 ms but has brought it
        // by 1100 ms. A second Back 500 ms after a first then finishes.
        press(KeyEvent.KEYCODE_BACK);
        later(900);
        assertNull(ShadowToast.getLatestToast());
        later(200);
        assertEquals(activity.getString(R.string.dblclkforexit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        press(KeyEvent.KEYCODE_BACK);
        later(500);
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitButtonFinishes() {
        tvBox(2);
        launchWithChannels();
        // Button 5 is exitbutton in NAV_BUTTONS.
        pressNavButton(5);
        assertTrue(activity.isFinishing());
    }
}
