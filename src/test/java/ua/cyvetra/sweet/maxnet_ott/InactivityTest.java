/*
 * Tests the inactivity prompt with the server's shutdown timer set to one minute, using simulated
 * time. The prompt appears after 60 s with no key. If nobody answers it, it closes and playback
 * pauses 50 s later. Any key restarts the minute.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Test;

/** The "still watching?" prompt after the server's shutdownTimer minutes. */
public class InactivityTest extends AppTest {

    @Test
    public void unansweredPromptPausesPlayback() {
        stub.setShutdownMinutes(1);
        tvBox(2);
        launchWithChannels();
        // Exactly one minute with no key pressed is enough to raise the prompt.
        later(60_000);
        AlertDialog prompt = waitForDialog(R.string.timerstr);
        // The prompt itself does not stop playback.
        assertTrue(bill().getVideoView().getIsPlaying());
        later(50_000);
        assertFalse(prompt.isShowing());
        assertFalse(bill().getVideoView().getIsPlaying());
    }

    @Test
    public void aKeyRestartsTheCount() {
        stub.setShutdownMinutes(1);
        tvBox(2);
        launchWithChannels();
        later(40_000);
        press(KeyEvent.KEYCODE_INFO);
        // The count restarted at 40 s, so at 70 s only 30 of the 60 seconds have passed.
        later(30_000);                              // 70 s from the start, 30 s from the key
        assertNull(dialog());
        later(30_000);
        // 100 s from the start is 60 s after the key, so the prompt is due.
        AlertDialog prompt = waitForDialog(R.string.timerstr);
        press(prompt, KeyEvent.KEYCODE_DPAD_CENTER); // answered
        assertFalse(prompt.isShowing());
        // 50 s after the answer is still less than a new minute, so no prompt and no pause.
        later(50_000);
        assertNull(dialog());
        assertTrue(bill().getVideoView().getIsPlaying());
    }
}
