/*
 * Tests the device-type dialog on a first launch. Item 1 (phone) saves "isstb" = "1" and starts
 * MainActivity again. Item 0 (TV box) asks for confirmation, and once the centre key confirms it,
 * saves "2" and relaunches. Back on the first dialog finishes the activity.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;

/** The device-type dialog of a first launch. */
public class StartupTest extends AppTest {

    @Test
    public void phoneChoiceSavesAndRelaunches() {
        launch();
        ListView items = waitForDialog(R.string.vibtipustrstr).getListView();
        // getChildAt works here because the dialog's short list is fully laid out on screen.
        items.performItemClick(items.getChildAt(1), 1, 1);
        // peek leaves the intent in the queue, so getNextStartedActivity can still take it below.
        waitFor("relaunch", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("1", prefs().getString("isstb", null));
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void tvBoxIsConfirmedWithTheCentreKey() {
        launch();
        ListView items = waitForDialog(R.string.vibtipustrstr).getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        // The TV box choice needs a second dialog to confirm it, unlike the phone choice.
        press(waitForDialog(R.string.tonfirmstr), KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor("relaunch", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("2", prefs().getString("isstb", null));
    }

    @Test
    public void backOnTheFirstDialogExits() {
        launch();
        press(waitForDialog(R.string.vibtipustrstr), KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }
}
