/*
 * Tests three jobs that talk to the server: the account panel of the TV menu, the update offer and
 * download, and the log of watched channels. The helpers read the text of a view by id, and join
 * the cells of a table row with "|", for example "label|name|ip|mac". The update test seeds the
 * "delfile" preference, then follows the offer to the rejected download. The log test reads the
 * private session id through reflection. It then keeps only this launch's entries from
 * stub.switchLog, because timers left over from earlier tests can add entries too.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import billingstub.BillingStub;

/** The account info, the update up to the signature check, and the channel log. */
public class ServerJobsTest extends AppTest {

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Every child of the row is expected to be a TextView.
     */
    private static String cells(View row) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
            cells.add(((TextView) ((ViewGroup) row).getChildAt(i)).getText().toString());
        return String.join("|", cells);
    }

    @Test
    public void tvMenuAccountInfoShowsTheAccountAndItsDevices() {
        tvBox(2);
        launchWithChannels();
        press(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvmenuholder).getVisibility());
        // Six steps down from the top of the TV menu reach the account info row.
        for (int i = 0; i < 6; i++)
            press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor("info panel", () -> activity.findViewById(R.id.infomenu).getVisibility() == View.VISIBLE);

        assertEquals("1001", text(R.id.iduser));
        assertEquals("Petrenko Ivan", text(R.id.fiouser));
        assertEquals("180.00", text(R.id.balansuser));
        TableLayout table = activity.findViewById(R.id.accounttable);
        // One row precedes the two device rows, so there are three children: the main device comes
        // first, then the additional one.
        assertEquals(3, table.getChildCount());
        // The main device's MAC is the host's own, so the expected value is built from
        // BillingStub.hostMac().
        assertEquals(activity.getString(R.string.osnovnoestr) + "|Living room|192.168.10.21|" + BillingStub.hostMac(),
                cells(table.getChildAt(1)));
        assertEquals(activity.getString(R.string.dopolnitelnoestr) + "|Kitchen TV|192.168.10.22|AA:BB:CC:00:11:22",
                cells(table.getChildAt(2)));
        // Opening the info panel hides the TV menu.
        assertEquals(View.GONE, activity.findViewById(R.id.tvmenuholder).getVisibility());
    }

    @Test
    public void newerServerVersionOffersTheUpdateAndAForeignApkIsDeleted() throws Exception {
        // The APK of an earlier update is deleted at the next start.
        File leftover = File.createTempFile("old", ".apk");
        phone();
        // "delfile" holds the path of an APK to delete at the next start; once that is done it is
        // set to "".
        prefs().edit().putString("delfile", leftover.getPath()).commit();
        stub.setServerVersion("1.40");
        launchWithChannels();
        assertFalse(leftover.exists());
        assertEquals("", prefs().getString("delfile", null));

        AlertDialog offer = waitForDialog(R.string.newversionstr);
        // The running version 1.39 and the server's 1.40 are both shown, and the offer depends on
        // the server's version being the newer one.
        assertTrue(text(offer), text(offer).contains(activity.getString(R.string.currentverstr) + " 1.39"));
        assertTrue(text(offer), text(offer).contains(activity.getString(R.string.actualver) + " 1.40"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The stand-in's update file is not signed like the app: the download is rejected.
        String failed = activity.getString(R.string.incorrctrequest);
        waitFor("update rejected", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(stub.requestLog.contains("action=getupdateurl"));
        // A rejected download leaves no APK in the external cache.
        File[] apks = activity.getExternalCacheDir().listFiles((dir, name) -> name.endsWith(".apk"));
        assertEquals(0, apks.length);
        Intent started;
        // Drains every started intent, so an install request anywhere in the queue fails the test.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null)
            assertFalse(Intent.ACTION_INSTALL_PACKAGE.equals(started.getAction()));
        assertEquals("", prefs().getString("delfile", null));
        // A failed update leaves the app running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void channelWatchedThirtySecondsOnTvBoxIsLogged() throws Exception {
        tvBox(2);
        launchWithChannels();
        long start = System.currentTimeMillis();
        int first = bill().channelList.get(bill().currentChannel).channelId;
        // Switched before 30 s: only the next channel counts as watched.
        press(KeyEvent.KEYCODE_DPAD_UP);
        int next = bill().channelList.get(bill().currentChannel).channelId;
        assertFalse(first == next);
        later(30_000);
        // later() only moves the looper's clock; the sleep makes sure 30.5 s of wall-clock time
        // have also passed since launch.
        Thread.sleep(Math.max(0, start + 30_500 - System.currentTimeMillis()));
        // Timers of apps launched by earlier tests may log too: only this launch's session counts.
        String sess = " sess=" + ReflectionHelpers.getField(bill(), "sessiontolog") + " ";
        waitFor("switch log", () -> logged(sess).size() > 0);
        // The extra second gives a second entry time to appear, so the count of one below shows
        // the first channel was never logged.
        later(1000);
        List<String> log = logged(sess);
        assertEquals(1, log.size());
        assertTrue(log.get(0), log.get(0).startsWith("curchannel=" + next + " lastchannel=0 sess="));
    }

    private List<String> logged(String sess) {
        List<String> log = new ArrayList<>();
        // The loop reads a copy, because timers may append to the log while it runs.
        for (String entry : new ArrayList<>(stub.switchLog))
            if ((entry + " ").contains(sess)) log.add(entry);
        return log;
    }
}
