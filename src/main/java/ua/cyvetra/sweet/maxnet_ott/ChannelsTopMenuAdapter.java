/*
 * Builds the rows of the top channel menu and measures the widest label, in the same way as the
 * per-channel menu. The constructor inflates a tv_menu_item row with the row font size, takes the
 * largest text bounds and adds menu_add_width and paddings to give maxWidth. getView inflates a
 * new channel_top_menu_item on every call. Row 1 shows add or remove text based on the favourite
 * flag of the last played channel, and the row matching channelsTopMenuListSelPos is highlighted.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ChannelsTopMenuAdapter  extends ArrayAdapter<String> {
    /**
     * Pixel width for the menu, or 0 if the inflater service is missing and the constructor
     * returns early.
     */
    int maxWidth = 0;
    private final Context context;
    private String[] values;
    private TLeftDrawer leftDrawer;

    ChannelsTopMenuAdapter(TLeftDrawer leftDrawer, String[] values) {
        super(leftDrawer.activity, R.layout.channel_top_menu_item, values);
        this.context = leftDrawer.activity;
        int menu_add_width =  (int)context.getResources().getDimension(R.dimen.menu_add_width);
        this.leftDrawer = leftDrawer;
        this.values = values;
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater==null) return;
        LinearLayout linear= (LinearLayout)inflater.inflate(R.layout.tv_menu_item, null);

        TextViewPlus child = (TextViewPlus) linear.getChildAt(0);
        child.setTextSize(COMPLEX_UNIT_PX,leftDrawer.activity.fontsize_22);
        if (leftDrawer.activity.fontSize==1)
            child.setTextSize(COMPLEX_UNIT_PX,(int)(child.getTextSize()*TBillConnection.fontscale));

        for(String item:values){
            Rect result = new Rect();
            child.getPaint().getTextBounds(item, 0, item.length(),result);
            if (maxWidth<result.width()) maxWidth = result.width();
        }

        //add margins
        if (child!=null) maxWidth+=menu_add_width + linear.getPaddingLeft() + linear.getPaddingRight() +  child.getPaddingStart() + child.getPaddingEnd();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout relativeLayout = (RelativeLayout)convertView;
        // convertView is replaced by a new inflation, so rows are never recycled.
        relativeLayout = (RelativeLayout)inflater.inflate(R.layout.channel_top_menu_item, null);
        TextViewPlus textView = relativeLayout.findViewById(R.id.text1);
        textView.setTextSize(COMPLEX_UNIT_PX,leftDrawer.activity.fontsize_22);
        if (leftDrawer.activity.fontSize==1)
            textView.setTextSize(COMPLEX_UNIT_PX,(int)(textView.getTextSize()*TBillConnection.fontscale));

        String value ="";
        if (position==1) {
            // Uses the video view's last played channel instead of billConnection.currentChannel.
            // That index must lie inside channelList.
            int playedChannel = leftDrawer.getVideoView().getLastPlayedChannel();
            if (leftDrawer.billConnection.channelList.get(playedChannel).isFav) value=context.getString(R.string.removefromfav);
            else value=context.getString(R.string.dobavitvizbr);
        }
        else {
            value = values[position];
        }

        textView.setText(value);

        // The highlight colour depends on isStb. Other rows keep the default background of the new
        // layout.
        if (position == leftDrawer.channelsTopMenuListSelPos) {
            if (leftDrawer.activity.isStb)
                relativeLayout.setBackgroundResource(R.color.itemselectedlefttv);
            else
                relativeLayout.setBackgroundResource(R.color.itemselectedleft);
        }
        return relativeLayout;
    }

}
