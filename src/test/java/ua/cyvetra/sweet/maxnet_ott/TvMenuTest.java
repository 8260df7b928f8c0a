package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** The TV menu (MENU key), and the channel menu and the top menu of the drawer. */
public class TvMenuTest extends AppTest {

    private void pick(AlertDialog dialog, int item) {
        ListView items = dialog.getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        idle();
    }

    private void presses(int keyCode, int times) {
        for (int i = 0; i < times; i++)
            press(keyCode);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean drawerOpen() {
        return activity.leftDrawer.mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void menuKeyOpensTheMenuWhoseKeysReachEveryRow() {
        tvBox(2);
        launchWithChannels();
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(shown(R.id.tvmenuholder));
        presses(KeyEvent.KEYCODE_DPAD_DOWN, 7);     // the account row (6) is not skipped for company 2
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown(R.id.manualmenu));
        Spanned manual = (Spanned) ((TextView) activity.findViewById(R.id.manualtext)).getText();
        ImageSpan[] icons = manual.getSpans(0, manual.length(), ImageSpan.class);
        assertTrue(icons.length > 0);
        int iconSize = (int) activity.getResources().getDimension(R.dimen.fontsize_20);
        for (ImageSpan icon : icons)
            assertEquals(iconSize, icon.getDrawable().getBounds().width());
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.manualmenu));

        press(KeyEvent.KEYCODE_MENU);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);         // exit, the last row
        press(KeyEvent.KEYCODE_DPAD_UP);            // close
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(shown(R.id.tvmenuholder));
        press(KeyEvent.KEYCODE_MENU);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void languageIsSavedAndRestartsOnlyWhenChanged() {
        tvBox(2);
        launchWithChannels();
        press(KeyEvent.KEYCODE_MENU);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        pick(waitForDialog(R.string.select_lang), 2);   // English, the language of the system
        assertNull(prefs().getString("curLocale", null));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        pick(waitForDialog(R.string.select_lang), 1);   // Ukrainian
        assertEquals("1", prefs().getString("curLocale", null));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hiddenChannelsAndAutostartAreSaved() {
        tvBox(2);
        launchWithChannels();
        press(KeyEvent.KEYCODE_MENU);
        presses(KeyEvent.KEYCODE_DPAD_DOWN, 3);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog hidden = waitForDialog(R.string.closedchannels);
        hidden.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // shown, as they are
        idle();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        hidden = waitForDialog(R.string.closedchannels);
        hidden.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // hidden
        idle();
        assertEquals("0", prefs().getString("showBlockedChannels", null));
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        pick(waitForDialog(R.string.autostart), 1);     // on
        assertEquals("1", prefs().getString("autoStart", null));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void workModeIsSavedAndRestartsOnlyWhenChanged() {
        tvBox(1);
        launch();
        waitFor("channel list", () -> bill().channelList.size() > 0);
        press(KeyEvent.KEYCODE_MENU);
        presses(KeyEvent.KEYCODE_DPAD_DOWN, 8);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        pick(waitForDialog(R.string.select_workmode), 0);   // IPTV, the mode in use
        assertNull(shadowOf(activity).peekNextStartedActivity());
        press(KeyEvent.KEYCODE_MENU);
        presses(KeyEvent.KEYCODE_DPAD_DOWN, 8);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        pick(waitForDialog(R.string.select_workmode), 1);   // OTT
        assertEquals("2", prefs().getString("operMode", null));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void menuInTheDrawerOpensTheChannelMenuAndTheTopMenu() {
        openDrawerWithTwoFavourites();
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(shown(R.id.channelmenu));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);        // EPG of the highlighted channel
        laterDrawing(1000);
        assertTrue(shown(R.id.content));
        assertEquals(activity.getString(R.string.progchan) + " Pershyi",
                ((TextView) activity.findViewById(R.id.programname)).getText().toString());
        assertFalse(drawerOpen());
        press(KeyEvent.KEYCODE_DPAD_CENTER);        // closing the EPG goes back to the drawer
        laterDrawing(1000);
        assertTrue(drawerOpen());

        press(KeyEvent.KEYCODE_MENU);
        presses(KeyEvent.KEYCODE_DPAD_DOWN, 2);
        press(KeyEvent.KEYCODE_DPAD_CENTER);        // favourite
        AlertDialog confirm = waitForDialog(R.string.confirmation);
        assertTrue(text(confirm).contains("Pershyi"));
        confirm.cancel();
        idle();
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);        // close
        laterDrawing(1000);
        assertFalse(shown(R.id.channelmenu));
        assertFalse(drawerOpen());

        // The top menu: the favourite button of the nav bar while a favourite plays.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        laterDrawing(1000);
        press(KeyEvent.KEYCODE_DPAD_UP);            // from the first channel up to the nav bar
        presses(KeyEvent.KEYCODE_DPAD_RIGHT, 3);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown(R.id.channeltopmenu));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);        // favourite of the playing channel
        confirm = waitForDialog(R.string.confirmation);
        assertTrue(text(confirm).contains("Pershyi"));
        confirm.cancel();
        idle();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);        // move in the favourites
        waitForDialog(R.string.moveinfav).cancel();
        idle();
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);        // close
        laterDrawing(1000);
        assertFalse(shown(R.id.channeltopmenu));
        assertFalse(drawerOpen());
    }
}
