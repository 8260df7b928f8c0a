/*
 * Tests favourites through the drawer, its star icons and the move dialog. Three helpers read and
 * drive the UI: row builds a drawer row from the adapter and reads its text, tapStar clicks the
 * star on a row on screen, and pick clicks an item in a list dialog. Persistence is checked
 * through the "favList" preference. That preference is read only after controller.pause(), and a
 * relaunch then shows whether the list comes back. The entries are [channel id, position] pairs
 * kept in the drawer's order.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** Favourites. */
public class FavouritesTest extends AppTest {

    /** The name a drawer row shows, and its header ("" when none). */
    private String row(int position) {
        ListView list = activity.leftDrawer.mDrawerList;
        // Passing null as the convertView makes the adapter build a new row, so this works for
        // positions that are off screen too.
        View row = list.getAdapter().getView(position, null, list);
        TextView header = row.findViewById(R.id.chgroup);
        String name = ((TextView) row.findViewById(R.id.channelname)).getText().toString();
        // A visible header means this row opens a group, so the result reads "HEADER/name".
        return header.getVisibility() == View.VISIBLE ? header.getText() + "/" + name : name;
    }

    private void tapStar(int position) {
        ListView list = activity.leftDrawer.mDrawerList;
        // getChildAt counts only the views on screen, so the adapter position is shifted by the
        // first visible one; a row scrolled out of view has no child here.
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.favicon).performClick();
        idle();
    }

    private void pick(AlertDialog dialog, int item) {
        ListView items = dialog.getListView();
        // The item index is passed as both position and id, and idle() runs whatever the click
        // posts.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        idle();
    }

    @Test
    public void starAddsAFavouriteFirstKeptInANewLaunchAndRemoves() {
        phone();
        launchWithChannels();
        // The group header shows the favourites label in upper case, which is the form row(0)
        // returns.
        String favourites = activity.getString(R.string.favstr).toUpperCase();
        activity.findViewById(R.id.menubutton).performClick();
        laterDrawing(1000);
        // Position 2 is Kyiv Live in the phone drawer, before any favourite exists.
        tapStar(2);
        AlertDialog confirm = waitForDialog(R.string.confirmation);
        assertTrue(text(confirm).contains("Kyiv Live"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(favourites + "/Kyiv Live", row(0));

        controller.pause();
        // A single pair: channel 102 at favourite position 0.
        assertEquals("[[\"102\",\"0\"]]", prefs().getString("favList", null));
        // The activity is destroyed so that the next launch has to rebuild the favourites from the
        // saved preference.
        controller.stop().destroy();
        launchWithChannels();
        waitFor("favourites restored", () -> bill().favcount == 1);
        assertEquals(favourites + "/Kyiv Live", row(0));

        activity.findViewById(R.id.menubutton).performClick();
        laterDrawing(1000);
        // The favourite now sits at row 0, under the favourites header.
        tapStar(0);
        confirm = waitForDialog(R.string.confirmation);
        assertTrue(text(confirm).contains("Kyiv Live"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, bill().favcount);
        // With no favourites the first row is the first channel again, with its own group header
        // and number.
        assertTrue(row(0).endsWith("/1. City Info"));
        controller.pause();
        // An empty list is saved as "", not as "[]".
        assertEquals("", prefs().getString("favList", null));
    }

    @Test
    public void moveDialogSaveKeepsTheOrderAndCancelRestoresIt() {
        openDrawerWithTwoFavourites();
        // The drawer starts on the first favourite, so one step down selects the second.
        press(KeyEvent.KEYCODE_DPAD_DOWN);          // Kyiv Live, the second favourite
        press(KeyEvent.KEYCODE_MENU);
        for (int i = 0; i < 3; i++)
            press(KeyEvent.KEYCODE_DPAD_DOWN);      // the move row (no audio tracks to skip to)
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog move = waitForDialog(R.string.moveinfav);
        // Moving up makes Kyiv Live first; "save" then keeps that order.
        pick(move, 0);                              // up
        pick(move, 2);                              // save
        assertTrue(row(0).endsWith("/Kyiv Live"));
        assertEquals("Pershyi", row(1));

        press(KeyEvent.KEYCODE_DPAD_CENTER);        // the channel menu is still on the move row
        move = waitForDialog(R.string.moveinfav);
        // "Down" reorders the rows at once, before any answer is given.
        pick(move, 1);                              // down
        assertEquals("Kyiv Live", row(1));
        // "Cancel" drops the pending move and puts back the order saved before.
        pick(move, 3);                              // cancel
        assertTrue(row(0).endsWith("/Kyiv Live"));
        assertEquals("Pershyi", row(1));

        controller.pause();
        // The saved positions follow the order that was saved: 102 first, 101 second.
        assertEquals("[[\"102\",\"0\"],[\"101\",\"1\"]]", prefs().getString("favList", null));
    }
}
