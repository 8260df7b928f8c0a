package ua.cyvetra.sweet.maxnet_ott;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import billingstub.BillingStub;

/**
 * The README's start command (not a test): the host's part only. It starts the billing
 * stand-in, launches MainActivity in Robolectric as a user would, lets its tasks run, then
 * prints what the screen shows and writes it to target/screen.png. No key is pressed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BillingStub stub = BillingStub.start(18443);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(30);
            }
            View screen = activity.getWindow().getDecorView();
            Dialog dialog = ShadowDialog.getLatestDialog();
            StringBuilder out = new StringBuilder();
            if (dialog != null && dialog.isShowing()) {
                out.append("Dialog:\n").append(AppTest.text(dialog));
                screen = dialog.getWindow().getDecorView();
            } else {
                TBillConnection bill = ((CustomApp) activity.getApplication()).getBillConnection();
                out.append("Channels:\n");
                for (int i = 0; i < bill.channelList.size(); i++)
                    out.append("  ").append(i + 1).append(". ").append(bill.channelList.get(i).channelName).append('\n');
                if (!bill.channelList.isEmpty())
                    out.append("Playing: ").append(bill.channelList.get(bill.getVideoView().getLastPlayedChannel()).channelName).append('\n');
            }
            System.out.print(out);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        } finally {
            stub.stop();
        }
    }
}
