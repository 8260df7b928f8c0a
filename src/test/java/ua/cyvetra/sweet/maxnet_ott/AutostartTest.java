/*
 * Sends the boot broadcast through the test application and reads the next activity start that the
 * shadow application recorded, once with autostart off and once with it on. First it checks that
 * the manifest requests the boot permission.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The boot broadcast starts the app only with the autostart setting on. */
public class AutostartTest extends AppTest {

    private void boot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    @Test
    public void bootStartsTheAppOnlyWithAutostartOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions)
                .contains("android.permission.RECEIVE_BOOT_COMPLETED"));

        prefs().edit().putString("autoStart", "0").commit();
        boot();
        // getNextStartedActivity removes the intent it returns, so the check after the second boot
        // sees only that boot's start.
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs().edit().putString("autoStart", "1").commit();
        boot();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A start from a receiver's context has no task of its own, so FLAG_ACTIVITY_NEW_TASK must
        // be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
