package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import billingstub.BillingStub;

/**
 * Base of the tests: each starts the billing stand-in from its data file and launches
 * MainActivity as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BillingStub stub;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startStub() {
        stub = BillingStub.start(18443);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Maxnet_ott", 0);
    }

    /** A phone past the device-type question and the agreement. */
    protected void phone() {
        prefs().edit().putString("isstb", "1").putString("notFirstStart", "1").commit();
    }

    /** A TV box past the first questions, in the given work mode (0, 1 IPTV; 2 OTT). */
    protected void tvBox(int operMode) {
        prefs().edit().putString("isstb", "2").putString("notFirstStart", "1")
                .putString("operMode", String.valueOf(operMode)).commit();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launches and waits until the channel list is in and a channel plays. */
    protected MainActivity launchWithChannels() {
        launch();
        waitFor("channel list", () -> bill().channelList.size() > 0 && bill().getVideoView().getIsPlaying());
        return activity;
    }

    protected TBillConnection bill() {
        return ((CustomApp) RuntimeEnvironment.getApplication()).getBillConnection();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock run on by the given time, running what falls due. */
    protected void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Like later, but draws the window every 16 ms, so animations that run in draw (the
     * DrawerLayout opening and closing) go on with the clock.
     */
    protected void laterDrawing(long millis) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < millis; t += 16) {
            decor.draw(new Canvas(bitmap));
            later(Math.min(16, millis - t));
        }
    }

    /** A TV box in OTT mode with Pershyi and Kyiv Live as favourites, the drawer opened. */
    protected void openDrawerWithTwoFavourites() {
        prefs().edit().putString("favList", "[[\"101\",\"0\"],[\"102\",\"1\"]]").commit();
        tvBox(2);
        launchWithChannels();
        waitFor("favourites restored", () -> bill().favcount == 2);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        laterDrawing(1000);
    }

    /**
     * Runs the main looper, its clock going on with the real one, while the app's background
     * tasks work, until the condition holds.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            later(10);
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The alert dialog on screen, or null. */
    protected AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog instanceof AlertDialog && dialog.isShowing()) ? (AlertDialog) dialog : null;
    }

    protected AlertDialog waitForDialog(int stringId) {
        String text = activity.getString(stringId);
        waitFor("dialog " + text, () -> dialog() != null && text(dialog()).contains(text));
        return dialog();
    }

    /** Every visible text of the dialog, list items included. */
    static String text(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        texts(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                out.append(list.getAdapter().getItem(i)).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** A key of the remote: down then up, as the activity receives it. */
    protected void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** A key pressed while a dialog has the focus. */
    protected static void press(Dialog dialog, int keyCode) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
