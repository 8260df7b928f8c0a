/*
 * Sizes the left drawer's channel list against the window height. It switches fast scrolling on
 * when the list fills the space below the drawer header, and otherwise fits the drawer holder to
 * the list.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NoBtnListView extends ListView {
    /**
     * While null, onSizeChanged does nothing beyond the base ListView behaviour.
     */
    public TLeftDrawer leftDrawer = null;

    public NoBtnListView(Context context) {
        super(context);
        oncreate();
    }

    public NoBtnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        oncreate();
    }

    public NoBtnListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        oncreate();
    }

    private void oncreate() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (leftDrawer!=null) {
            int header=leftDrawer.leftDrawerHeader.getHeight();

            int maxheight=leftDrawer.activity.getWindow().getDecorView().getHeight();

            //если размер левой панели совпадает с размером основной панели ( на стб )
            if (maxheight - header<= h) {
                // chListIsScrolling records the last state, so fast-scroll visibility changes only
                // on a real transition.
                if (!leftDrawer.chListIsScrolling) {
                    leftDrawer.chListIsScrolling=true;
                    setFastScrollAlwaysVisible(true);
                }
            }
            else {
                // The holder takes the list height plus the header. A zero height is skipped so
                // the holder does not shrink to the header alone. With a 1080 px window and a 200
                // px header, any h of 880 or more takes the branch above, and h = 600 sets the
                // holder to 800 and the minimum height to 879.
                if (h > 0)
                    leftDrawer.leftDrawerHolder.getLayoutParams().height=h+header;
                this.setMinimumHeight(maxheight-1-header);
                if (leftDrawer.chListIsScrolling) {
                    leftDrawer.chListIsScrolling=false;
                    setFastScrollAlwaysVisible(false);
                }
            }
        }
        // The base class runs after the drawer adjustments, including when leftDrawer is null.
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
