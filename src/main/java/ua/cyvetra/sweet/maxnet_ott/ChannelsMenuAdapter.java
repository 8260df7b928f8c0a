/*
 * Builds the rows of the per-channel menu in the left drawer from a fixed array of labels, and
 * measures the widest label so the drawer can size the menu. The constructor inflates a throwaway
 * tv_menu_item row, sets the same font size that real rows get, and adds the largest text width to
 * the paddings to give maxWidth. getView reads the current channel from the drawer's
 * billConnection on every call. It then either hides a row by returning an empty nullitem layout,
 * or inflates a new channel_menu_item whose label, icon and colour depend on the row position and
 * on that channel's state.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ChannelsMenuAdapter  extends ArrayAdapter<String> {
    /**
     * Widest label in pixels plus menu_add_width and paddings. It stays 0 if no inflater service
     * is found, because the constructor returns before measuring.
     */
    int maxWidth = 0;
    private final Context context;
    private String[] values;
    private TLeftDrawer leftDrawer;

    ChannelsMenuAdapter(TLeftDrawer leftDrawer, String[] values) {
        super(leftDrawer.activity, R.layout.channel_menu_item, values);
        this.context = leftDrawer.activity;
        int menu_add_width =  (int)context.getResources().getDimension(R.dimen.menu_add_width);
        this.leftDrawer = leftDrawer;
        this.values = values;
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater==null) return;
        LinearLayout linear= (LinearLayout)inflater.inflate(R.layout.tv_menu_item, null);

        TextViewPlus child = (TextViewPlus) linear.getChildAt(0);
        // Measuring must use the font size that getView applies, or the width will not fit the
        // drawn text. With fontSize 1 the size is scaled by fontscale and truncated to int.
        child.setTextSize(COMPLEX_UNIT_PX,leftDrawer.activity.fontsize_22);
        if (leftDrawer.activity.fontSize==1)
            child.setTextSize(COMPLEX_UNIT_PX,(int)(child.getTextSize()*TBillConnection.fontscale));

        for(String item:values){
            Rect result = new Rect();
            // getTextBounds measures the drawn glyphs of each label, and the loop keeps the
            // largest width: labels 120 and 180 px wide give 180 before the margins are added.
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

        // Indexes channelList with currentChannel on every call, so currentChannel must be a valid
        // index or get throws.
        boolean parentSelected = leftDrawer.billConnection.channelList.get(leftDrawer.billConnection.currentChannel).isParent;
        // For company >= 100, rows 2 and 5 are never shown together: a parent channel shows row 5
        // and hides row 2, and any other channel does the opposite. For company < 100 only row 2
        // can show.
        if ((position==2) && (leftDrawer.activity.company>=100) && (parentSelected))
            return inflater.inflate(R.layout.nullitem, null);
        if ((position==3) && (!leftDrawer.showSelTrack))
            return inflater.inflate(R.layout.nullitem, null);
        // Row 4 is hidden once currentChannel reaches favcount. With favcount 3, channels 0 to 2
        // show it and channel 3 does not.
        if ((position==4) && (leftDrawer.billConnection.favcount<=leftDrawer.billConnection.currentChannel) )
            return inflater.inflate(R.layout.nullitem, null);
        if ((position==5) && ((leftDrawer.activity.company<100) || (!parentSelected)) ) {
            return inflater.inflate(R.layout.nullitem, null);
        }

        // convertView is never reused. A new row is inflated on each call, so no state carries
        // over from an earlier position.
        relativeLayout = (RelativeLayout)inflater.inflate(R.layout.channel_menu_item, null);
        TextViewPlus textView = relativeLayout.findViewById(R.id.text1);
        textView.setTextSize(COMPLEX_UNIT_PX,leftDrawer.activity.fontsize_22);
        ImageView favimage = relativeLayout.findViewById(R.id.favimage);

        if (leftDrawer.activity.fontSize==1)
            textView.setTextSize(COMPLEX_UNIT_PX,(int)(textView.getTextSize()*TBillConnection.fontscale));

        // The marker icon is hidden on row 0, blue on row 1 and yellow on row 2, and is hidden on
        // rows 3 to 5.
        if (position==0) favimage.setVisibility(View.GONE);
        if (position==1) {
            favimage.setImageResource(R.drawable.bluecircle);
            favimage.setVisibility(View.VISIBLE);
        }

        String value ;
        // Row 2 ignores its array label and switches between remove and add text using the current
        // channel's isFav.
        if (position==2) {
            if (leftDrawer.billConnection.channelList.get(leftDrawer.billConnection.currentChannel).isFav) value=context.getString(R.string.removefromfav);
            else value=context.getString(R.string.dobavitvizbr);
            favimage.setImageResource(R.drawable.yellowcircle);
            favimage.setVisibility(View.VISIBLE);
        }
        else {
            value = values[position];
        }

        if (position==3) {
            favimage.setVisibility(View.GONE);
            // Row 3 still shows when showSelTrack is set, but is drawn in bordercolor while
            // enableSelTrack is false.
            if (!leftDrawer.enableSelTrack)
                textView.setTextColor(context.getResources().getColor(R.color.bordercolor));
        }

        if (position==4) {
            favimage.setVisibility(View.GONE);
            // Row 4 is drawn in bordercolor when fewer than two favourites exist.
            if (leftDrawer.billConnection.favcount<2)
                textView.setTextColor(context.getResources().getColor(R.color.bordercolor));
        }

        // Row 5's label switches on the channel's pinsetted flag, choosing between the change-code
        // and set-code strings.
        if ((position==5) && (leftDrawer.activity.company>=100)) {
            if (leftDrawer.billConnection.channelList.get(leftDrawer.billConnection.currentChannel).pinsetted)
                value=context.getString(R.string.koddostuparem);
            else value=context.getString(R.string.koddostupaset);
            favimage.setVisibility(View.GONE);
        }
        textView.setText(value);

        // Only the selected row gets a background, with a separate colour on STB devices. Other
        // rows keep the layout default because each row is freshly inflated.
        if (position == leftDrawer.channelsMenuListSelPos) {
            if (leftDrawer.activity.isStb)
                relativeLayout.setBackgroundResource(R.color.itemselectedlefttv);
            else
                relativeLayout.setBackgroundResource(R.color.itemselectedleft);
        }
        return relativeLayout;
    }

}
