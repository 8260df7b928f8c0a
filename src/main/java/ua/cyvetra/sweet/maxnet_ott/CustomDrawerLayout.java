package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Root of the main screen. A tap on the video, with the drawer closed, shows the player's
 * controls. The nav bar beside the open drawer takes its own taps.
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
            VideoViewInterface player = (videoView != null) ? videoView : videoViewMCast;
            if (player != null)
                player.toggleMediaControl(true, false, true);
        }
        return super.dispatchTouchEvent(ev);
    }

    /** A tap outside the open drawer closes it, as in DrawerLayout, unless it is on the nav bar. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View navMenu = findViewById(R.id.navmenu);
        if (navMenu != null && navMenu.isShown()) {
            Rect bar = new Rect();
            navMenu.getDrawingRect(bar);
            offsetDescendantRectToMyCoords(navMenu, bar);
            if (bar.contains((int) ev.getX(), (int) ev.getY())) return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
