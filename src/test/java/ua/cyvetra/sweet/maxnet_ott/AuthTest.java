/*
 * Drives device authorisation against the billing stub, then checks the dialogs shown, the stub's
 * request log and its device and account records. Each test seeds the preferences, launches, waits
 * for a dialog by its string resource and answers it with a button click. requests counts log
 * entries per action, so both the order of calls and how many of each kind were made can be
 * checked.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import billingstub.BillingStub;

/** First start and agreement, device authorisation, and the re-check on resume. */
public class AuthTest extends AppTest {

    private static final String HOST = BillingStub.hostMac();

    /**
     * performClick runs the button's listener, and idle then runs whatever it posted to the main
     * looper before the next assertion.
     */
    private void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Types into the password dialog and presses its OK button. */
    private void enterPassword(AlertDialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.input)).setText(password);
        answer(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Counts entries that start with "action=" plus the name, so "checkauth" matches
     * "action=checkauth&password=..." once per request.
     */
    private long requests(String action) {
        return stub.requestLog.stream().filter(r -> r.startsWith("action=" + action)).count();
    }

    @Test
    public void firstStartChecksThenAgreementAcceptLoadsChannels() {
        // Only the device type is set and notFirstStart is left empty, so the launch takes the
        // first-start path with the agreement.
        prefs().edit().putString("isstb", "1").commit();
        launch();
        AlertDialog agreement = waitForDialog(R.string.soglashenie);
        assertTrue(text(agreement).contains(activity.getString(R.string.servispred)));
        assertFalse(text(agreement).contains(activity.getString(R.string.somechannelsstr)));
        // The first-start check (mode "6") came first; nothing is loaded before the answer.
        assertEquals("action=checkauth&password=&mactoremove=&isstb=0", stub.requestLog.get(0));
        assertEquals(0, requests("getchannellist"));

        answer(agreement, AlertDialog.BUTTON_POSITIVE);
        waitFor("channel list", () -> bill().channelList.size() > 0);
        assertEquals("1", prefs().getString("notFirstStart", null));
        // Two checks are expected: the first-start one before the agreement and one after
        // accepting it.
        assertEquals(2, requests("checkauth"));
    }

    @Test
    public void agreementInReviewHasTheNoteAndDeclineExits() {
        stub.setReview(true);
        prefs().edit().putString("isstb", "1").commit();
        launch();
        AlertDialog agreement = waitForDialog(R.string.soglashenie);
        assertTrue(text(agreement).contains(activity.getString(R.string.somechannelsstr)));

        answer(agreement, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Declining finishes the activity without storing notFirstStart and without asking for
        // channels.
        assertEquals(null, prefs().getString("notFirstStart", null));
        assertEquals(0, requests("getchannellist"));
    }

    @Test
    public void unknownDeviceWithPasswordConfirmsTheFeeAndIsAdded() {
        stub.removeDevice(HOST);
        phone();
        launch();
        enterPassword(waitForDialog(R.string.authnewdevice), "12345");

        AlertDialog fee = waitForDialog(R.string.abonplatasoststr);
        // The fee dialog must show both amounts; after consent the balance reads 155.00, which is
        // 180.00 less 25.00.
        assertTrue(text(fee).contains("25.00"));
        assertTrue(text(fee).contains("180.00"));
        assertFalse("not added before the consent", stub.isKnown(HOST));

        answer(fee, AlertDialog.BUTTON_POSITIVE);
        waitFor("channel list", () -> bill().channelList.size() > 0);
        assertEquals(1001, stub.accountOf(HOST));
        assertEquals("155.00", stub.balance(1001));
    }

    @Test
    public void emptyPasswordKeepsTheDialogAndWrongOneLeadsBackToIt() {
        stub.removeDevice(HOST);
        phone();
        launch();
        AlertDialog password = waitForDialog(R.string.authnewdevice);
        enterPassword(password, "");
        // assertSame proves that an empty password neither dismisses nor replaces the dialog.
        assertSame(password, dialog());
        assertTrue(password.isShowing());

        enterPassword(password, "11111");
        AlertDialog wrong = waitForDialog(R.string.kodvvedenneverno);
        answer(wrong, AlertDialog.BUTTON_POSITIVE);
        // After OK on the error, the password dialog comes back, the device stays unknown and the
        // app keeps running.
        waitForDialog(R.string.authnewdevice);
        assertFalse(stub.isKnown(HOST));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deviceLimitOffersTheDevicesToReplace() {
        stub.removeDevice(HOST);
        phone();
        launch();
        enterPassword(waitForDialog(R.string.authnewdevice), "54321");

        AlertDialog limit = waitForDialog(R.string.changedevice);
        String items = text(limit);
        // Rows show the MAC, then " - " and the name when the device has one, and a cancel entry
        // ends the list.
        assertTrue(items, items.contains("00:1A:2B:3C:4D:5E - Bedroom box\n"));
        assertTrue(items, items.contains("00:1A:2B:3C:4D:5F\n"));
        assertTrue(items, items.contains(activity.getString(R.string.cancelstr)));
        ListView list = limit.getListView();
        // Picking row 0 chooses 00:1A:2B:3C:4D:5E for replacement. The password is asked for again
        // and, once accepted, that MAC is gone while the other stays.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();

        enterPassword(waitForDialog(R.string.authnewdevice), "54321");
        waitFor("channel list", () -> bill().channelList.size() > 0);
        assertEquals(1002, stub.accountOf(HOST));
        assertFalse(stub.isKnown("00:1A:2B:3C:4D:5E"));
        assertTrue(stub.isKnown("00:1A:2B:3C:4D:5F"));
    }

    @Test
    public void disabledDeviceGetsTheAlertAndOkCloses() {
        stub.setDeviceDisabled(HOST, true);
        phone();
        launch();
        answer(waitForDialog(R.string.temporarydisabled), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(0, requests("getchannellist"));
    }

    @Test
    public void resumeRechecksAndDisabledDeviceIsClosed() {
        phone();
        launchWithChannels();
        // Each pause and resume re-runs the check. The wait ends only once both request kinds
        // reach two, authTask is cleared and playback has resumed.
        controller.pause().resume();
        waitFor("re-check and reload", () -> requests("checkauth") == 2 && requests("getchannellist") == 2
                && activity.authTask == null && bill().getVideoView().getIsPlaying());
        assertEquals(null, dialog());

        stub.setDeviceDisabled(HOST, true);
        controller.pause().resume();
        // A device disabled after launch gets devicedisabledstr, not the temporarydisabled alert
        // shown when it is disabled before launch.
        answer(waitForDialog(R.string.devicedisabledstr), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
