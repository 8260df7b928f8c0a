/*
 * Builds the rows of the main TV menu in the left drawer and measures the widest label as maxWidth
 * for sizing. Rows 6 and 7 may be replaced by an empty nullitem depending on the company value and
 * review mode. Other rows reuse tv_menu_item layouts through a ViewHolder, and the selected row is
 * highlighted.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

public class TvMenuAdapter extends ArrayAdapter<String> {
    /**
     * Largest label width at fontsize_22 plus paddings and a fixed 10 px. Unlike the channel
     * menus, no fontscale is applied when measuring.
     */
    int maxWidth = 0;
    private final Context context;
    private String[] values;
    private TLeftDrawer leftDrawer;

    TvMenuAdapter(TLeftDrawer leftDrawer, String[] values) {
        super(leftDrawer.activity, R.layout.tv_menu_item, values);
        this.context = leftDrawer.activity;
        this.leftDrawer = leftDrawer;
        this.values = values;
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater==null) return;
        LinearLayout linear= (LinearLayout)inflater.inflate(R.layout.tv_menu_item, null);

        TextViewPlus child = (TextViewPlus) linear.getChildAt(0);
        child.setTextSize(COMPLEX_UNIT_PX,leftDrawer.activity.fontsize_22);
        for(String item:values){
            Rect result = new Rect();
            child.getPaint().getTextBounds(item, 0, item.length(),result);
            if (maxWidth<result.width()) maxWidth = result.width();
        }

        //add margins
        if (child!=null) maxWidth+=linear.getPaddingLeft()+10 + linear.getPaddingRight() +  child.getPaddingStart() + child.getPaddingEnd();
    }

    public class ViewHolder {
        TextViewPlus textView1;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Row 6 shows only for company 2. Row 7 is hidden when company is 0 and
        // billConnection.isReview is set.
        if (((leftDrawer.activity.company!=2) && (position==6)) || ((leftDrawer.activity.company==0) && (position==7) && leftDrawer.billConnection.isReview))
            return inflater.inflate(R.layout.nullitem, null);

        ViewHolder holder;

        LinearLayout linearLayout;
        // A recycled view whose class name ends in RelativeLayout is not reused, so the cast below
        // only runs on LinearLayout rows.
        if(convertView==null|| (convertView.getClass().getName().endsWith("RelativeLayout"))){
            linearLayout = (LinearLayout)inflater.inflate(R.layout.tv_menu_item, null);
            holder=new ViewHolder();
            holder.textView1=linearLayout.findViewById(R.id.text1);
            // The font is set once per new row, and no fontscale is applied here.
            holder.textView1.setTextSize(COMPLEX_UNIT_PX,leftDrawer.activity.fontsize_22);

            linearLayout.setTag(holder);
        }

        else {
            linearLayout = (LinearLayout)convertView;
            holder=(ViewHolder)linearLayout.getTag();
        }

        holder.textView1.setText(values[position]);

        // Non-selected rows are reset to white because a recycled row may still carry the
        // highlight from another position.
        if (position == leftDrawer.tvMenuListSelPos) {
            if (leftDrawer.activity.isStb)
                linearLayout.setBackgroundResource(R.color.itemselectedlefttv);
            else
                linearLayout.setBackgroundResource(R.color.itemselectedleft);
        }
        else linearLayout.setBackgroundResource(android.R.color.white);
        return linearLayout;
    }
}
