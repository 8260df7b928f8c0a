package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Root of the main screen. A tap on the video, with the drawer closed, shows the player's
 * controls.
 */
public class CustomDrawerLayout extends DrawerLayout {

    public Exoplayer videoView = null;
    public StretchVideoView videoViewMCast = null;

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !isDrawerOpen(GravityCompat.START)) {
            VideoVievInterface player = (videoView != null) ? videoView : videoViewMCast;
            if (player != null)
                player.toggleMediaControl(true, false, true);
        }
        return super.dispatchTouchEvent(ev);
    }
}
