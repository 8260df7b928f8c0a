package ua.cyvetra.sweet.maxnet_ott;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app after the device boots when the autostart setting of the TV menu is on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            return;
        String autoStart = context.getSharedPreferences("Maxnet_ott", Context.MODE_PRIVATE).getString("autoStart", null);
        if ("1".equals(autoStart)) {
            Intent start = new Intent(context, MainActivity.class);
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(start);
        }
    }
}
