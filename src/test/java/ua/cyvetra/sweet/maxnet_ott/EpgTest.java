package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The EPG in the top bar and the EPG panel. */
public class EpgTest extends AppTest {

    /** The rows of the EPG panel as shown: "(date)" headers, "HH:mm title" programmes. */
    private List<String> epgRows() {
        ListView list = activity.findViewById(R.id.epglist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView header = row.findViewById(R.id.epgdateheader);
            if (header.getVisibility() == View.VISIBLE)
                rows.add(header.getText().toString());
            else
                rows.add(((TextView) row.findViewById(R.id.epgtime)).getText() + ""
                        + ((TextView) row.findViewById(R.id.epgname)).getText());
        }
        return rows;
    }

    private long getcurepgCount(String prefix) {
        synchronized (stub.requestLog) {
            return stub.requestLog.stream().filter(r -> r.startsWith(prefix)).count();
        }
    }

    @Test
    public void topBarShowsTheCurrentProgrammeAndExpiredOnesAreRefreshed() {
        tvBox(2);
        launchWithChannels();
        long now = bill().ettTimeByServer;
        long start = now - now % (15 * 60);         // City Info: 15-minute programmes
        SimpleDateFormat time = new SimpleDateFormat("HH:mm ", Locale.UK);
        assertEquals("City Info", bill().getVideoView().getCurEpg().getText().toString());
        assertEquals(time.format(start * 1000), bill().getVideoView().getEpgprogressstart().getText().toString());
        assertEquals(time.format((start + 15 * 60) * 1000), bill().getVideoView().getEpgprogressend().getText().toString());

        TBillConnection.TChannelList kyiv = bill().channelList.get(2);
        assertEquals("Kyiv Live", kyiv.channelName);
        kyiv.epgEnd = String.valueOf(now - 60);     // its programme ended a minute ago
        // A tick of the 60 s timer (a java.util.Timer on real time, so it is not waited for).
        activity.leftDrawer.new RefreshEpgTimerTask().run();
        waitFor("refresh request", () -> stub.requestLog.contains("action=getcurepg&channelid=102"));
        waitFor("current programme", () -> Long.parseLong(kyiv.epgEnd) > now);
    }

    @Test
    public void guideKeyListsProgrammesUnderDateHeadersOrNoEpg() {
        tvBox(2);
        launchWithChannels();
        waitFor("programmes", () -> bill().channelList.get(0).epgList.size() > 10);
        press(KeyEvent.KEYCODE_GUIDE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());
        List<String> rows = epgRows();
        assertTrue(rows.get(0), rows.get(0).matches("\\(\\d\\d\\.\\d\\d\\.\\d\\d\\)"));
        assertTrue(rows.get(1), rows.get(1).endsWith("City Info"));
        // A day of programmes: the next day starts under its own header at midnight.
        List<Integer> headers = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith("(")) headers.add(i);
        assertEquals(rows.toString(), 2, headers.size());
        assertTrue(rows.get(headers.get(1) + 1).startsWith("00:00"));

        press(KeyEvent.KEYCODE_GUIDE);              // closes the panel
        press(KeyEvent.KEYCODE_9);                  // Cinema Hall, which has no programmes
        later(2_000);
        assertEquals("Cinema Hall", bill().channelList.get(bill().getVideoView().getLastPlayedChannel()).channelName);
        press(KeyEvent.KEYCODE_GUIDE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());
        assertEquals(List.of(activity.getString(R.string.epgnoavaible)), epgRows());
    }

    @Test
    public void moreProgrammesAreFetchedWhenFewerThanTenAreAhead() {
        tvBox(2);
        launchWithChannels();
        TBillConnection.TChannelList city = bill().channelList.get(0);
        waitFor("programmes", () -> city.epgList.size() > 10);
        // Opening the drawer loads the short EPG of the channel: a day is ahead, so nothing is asked.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        laterDrawing(1000);
        press(KeyEvent.KEYCODE_BACK);
        laterDrawing(1000);
        // As if hours had passed: five programmes are left ahead.
        city.epgList.subList(5, city.epgList.size()).clear();
        String lastEnd = city.epgList.get(4).epgEnd;
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor("more programmes", () -> stub.requestLog.contains("action=getcurepg&channelid=501&timefrom=" + lastEnd));
        assertEquals(2, getcurepgCount("action=getcurepg&channelid=501&timefrom="));
        waitFor("programmes added", () -> city.epgList.size() > 10);
    }
}
