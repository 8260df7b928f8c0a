/*
 * Checks how the launched app builds the channel drawer from the stub's data: group headers,
 * numbering after favourites, hidden blocked channels, icon download and cache, and the errors for
 * an empty or refused list. Rows are read by calling the drawer adapter's getView directly and
 * joining the name with the visible group header, so every row is checked as text whatever is on
 * screen.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import billingstub.BillingStub;

/** The channel list, its groups, numbering, icons and errors. */
public class ChannelListTest extends AppTest {

    /** A row of the drawer list as the adapter draws it: "name|group header or -". */
    private String row(int position) {
        ListAdapter adapter = activity.leftDrawer.mDrawerList.getAdapter();
        // A null convertView makes the adapter build a fresh row, so an earlier row cannot leak
        // into this one.
        View view = adapter.getView(position, null, activity.leftDrawer.mDrawerList);
        TextView header = view.findViewById(R.id.chgroup);
        return ((TextView) view.findViewById(R.id.channelname)).getText() + "|"
                + (header.getVisibility() == View.VISIBLE ? header.getText() : "-");
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.leftDrawer.mDrawerList.getAdapter().getCount(); i++)
            rows.add(row(i));
        return rows;
    }

    private File filesDir() {
        return activity.getFilesDir();
    }

    @Test
    public void listIsGroupedInTheChosenLanguageNumberedAfterFavouritesWithIconsCached() {
        phone();
        // Channel 402 as the only favourite puts Cinema Hall first under FAVOURITES, unnumbered.
        // The headers expected below are in the language that curLocale "2" selects.
        prefs().edit().putString("curLocale", "2").putString("favList", "[[\"402\",\"0\"]]").commit();
        launchWithChannels();
        waitFor("list in the drawer", () -> activity.leftDrawer.mDrawerList.getAdapter() != null);

        // A header shows only on the first row of its group, and the other rows read "-".
        // Numbering starts at 1 after the favourites, so Cinema Hall appears again as 9.
        assertEquals(List.of(
                "Cinema Hall|FAVOURITES",
                "1. City Info|OTHER",
                "2. Pershyi|GENERAL",
                "3. Kyiv Live|-",
                "4. Sport Arena|-",
                "5. News 24|NEWS",
                "6. World Report|-",
                "7. Kids Club|KIDS",
                "8. Night Cinema|MOVIES",
                "9. Cinema Hall|-"), rows());

        // Icons: every channel with one is downloaded, its white ground made transparent, and
        // cached in the files dir; the next refresh is 3 days after the server's time.
        // They are fetched one at a time, so the test waits for the whole set.
        List<String> withIcons = List.of("101", "102", "103", "201", "202", "401", "402", "501");
        waitFor("icons", () -> withIcons.stream().allMatch(id -> new File(filesDir(), id + ".png").exists()));
        // Channel 301 is not among those with icons, so no file may be written for it.
        assertFalse(new File(filesDir(), "301.png").exists());
        Bitmap icon = BitmapFactory.decodeFile(new File(filesDir(), "101.png").getPath());
        assertEquals(64, icon.getWidth());
        // The corner pixel is fully transparent where the white ground was, while the pixel at
        // (32, 12) stays opaque.
        assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
        assertEquals(255, Color.alpha(icon.getPixel(32, 12)));
        long refresh = Long.parseLong(prefs().getString("refreshdate", "0"));
        // refreshdate is in seconds and must lie within 60 s of now plus 3 × 24 × 3600 = 259200 s.
        long threeDays = refresh - System.currentTimeMillis() / 1000;
        assertTrue(String.valueOf(threeDays), Math.abs(threeDays - 3 * 24 * 3600) < 60);
    }

    @Test
    public void savedSettingsHideBlockedChannelsAndUseCachedIconsUntilTheRefreshDate() throws Exception {
        phone();
        // A refresh date a day ahead means the cached icons are still current.
        long refresh = System.currentTimeMillis() / 1000 + 24 * 3600;
        prefs().edit().putString("showBlockedChannels", "0").putString("refreshdate", String.valueOf(refresh)).commit();
        // The cached icon is 10 pixels wide against the 64 of a download, so a width of 10 below
        // proves the file cache was read rather than the server.
        Bitmap cached = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        cached.eraseColor(Color.BLUE);
        File cacheFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "101.png");
        try (FileOutputStream out = new FileOutputStream(cacheFile)) {
            cached.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        launchWithChannels();
        waitFor("list in the drawer", () -> activity.leftDrawer.mDrawerList.getAdapter() != null);

        List<String> rows = rows();
        // Nine channels, no favourites and World Report hidden as blocked give 8 rows.
        assertEquals(rows.toString(), 8, rows.size());
        assertFalse(rows.toString(), rows.stream().anyMatch(r -> r.contains("World Report")));
        TBillConnection.TChannelList pershyi = bill().channelList.stream()
                .filter(c -> c.channelId == 101).findFirst().get();
        assertTrue(pershyi.iconLoaded);
        assertEquals(10, pershyi.chanIcon.getWidth());
        // An unchanged refreshdate shows that no refresh happened.
        assertEquals(String.valueOf(refresh), prefs().getString("refreshdate", null));
    }

    @Test
    public void emptyListIsReported() throws Exception {
        Path data = Files.createTempFile("billing-data", ".txt");
        // Copies the stub's data file without its channel and programme lines. The property names
        // the copy only while reset runs; finally then clears it and deletes the file, so later
        // tests get the full data.
        List<String> lines = Files.readAllLines(Paths.get("stubs/billing/billing-data.txt")).stream()
                .filter(l -> !l.startsWith("channel|") && !l.startsWith("programme|"))
                .collect(Collectors.toList());
        Files.write(data, lines);
        System.setProperty("billingstub.data", data.toString());
        try {
            stub.reset();
        } finally {
            System.clearProperty("billingstub.data");
            Files.delete(data);
        }
        phone();
        launch();
        String message = activity.getString(R.string.incorrctrequest);
        waitFor("empty list message", () -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, bill().channelList.size());
    }

    @Test
    public void listRefusedAfterAuthorisationGetsTheAuthErrorAndOkCloses() {
        // AsyncTasks wait in this executor until runAll, so the test can change the stub between
        // the authorisation check and the list request.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        try {
            phone();
            launch();
            // The first runAll runs the check and idle delivers its result. The list request this
            // queues runs in the second runAll, after the device has been removed.
            tasks.runAll();
            idle();
            // The device leaves the account between the check and the list request.
            stub.removeDevice(BillingStub.hostMac());
            tasks.runAll();
            idle();
        } finally {
            tasks.shutdown();
        }
        assertTrue(stub.requestLog.toString(), stub.requestLog.get(1).startsWith("action=getchannellist"));
        AlertDialog alert = dialog();
        assertTrue(text(alert), text(alert).contains(activity.getString(R.string.autherrorstr)));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
