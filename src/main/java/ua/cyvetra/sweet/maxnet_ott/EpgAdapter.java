/*
 * Shows a channel's EPG list, where each entry is either a programme row (start time and short
 * title) or a date header row. Rows are recycled through a ViewHolder stored in the layout's tag.
 * Font sizes, STB width and font scaling are applied only when a row is first inflated, and each
 * bind then switches visibility and gravity between the programme and header forms.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class EpgAdapter extends ArrayAdapter<TBillConnection.TChannelList.TEpgList> {
    private final MainActivity context;
    private ArrayList<TBillConnection.TChannelList.TEpgList> values;

    EpgAdapter(MainActivity context, ArrayList<TBillConnection.TChannelList.TEpgList> values) {
        super(context, R.layout.epg_menu_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;

        LinearLayout linearLayout = (LinearLayout) convertView;

        // A new row is built only when there is nothing to recycle. Sizing is done here so that
        // reusing a row never applies the scale twice.
        if (linearLayout == null) {
            linearLayout = (LinearLayout) inflater.inflate(R.layout.epg_menu_item, null);
            holder = new ViewHolder();
            holder.textView1 = linearLayout.findViewById(R.id.epgtime);
            holder.textView2 = linearLayout.findViewById(R.id.epgname);
            holder.textView3 = linearLayout.findViewById(R.id.epgdateheader);

            holder.textView3.setTextSize(COMPLEX_UNIT_PX,context.fontsize_22);
            holder.textView2.setTextSize(COMPLEX_UNIT_PX,context.fontsize_20);
            holder.textView1.setTextSize(COMPLEX_UNIT_PX,context.fontsize_20);

            // On STB devices the time column gets a fixed width from the epgtime_stb_width
            // dimension, and that width is also what gets scaled below.
            if (context.isStb) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.textView1.getLayoutParams();
                layoutParams.width  = (int)( context.getResources().getDimension(R.dimen.epgtime_stb_width));
                holder.textView1.setLayoutParams(layoutParams);
            }

            if (context.fontSize == 1) {
                holder.textView1.setTextSize(COMPLEX_UNIT_PX, (int) (holder.textView1.getTextSize() * TBillConnection.fontscale));
                holder.textView2.setTextSize(COMPLEX_UNIT_PX, (int) (holder.textView2.getTextSize() * TBillConnection.fontscale));
                holder.textView3.setTextSize(COMPLEX_UNIT_PX, (int) (holder.textView3.getTextSize() * TBillConnection.fontscale));

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.textView1.getLayoutParams();
                // The time column width grows with the text: with fontscale 1.2, a 100 px column
                // becomes 120 px.
                layoutParams.width  = (int)( layoutParams.width*TBillConnection.fontscale);
                holder.textView1.setLayoutParams(layoutParams);
            }

            linearLayout.setTag(holder);

        } else {
            holder = (ViewHolder) linearLayout.getTag();
        }
        TBillConnection.TChannelList.TEpgList item = values.get(position);
        // firstRecord marks a header entry. Visibility and gravity are set in both branches,
        // because a recycled row may have shown the other kind.
        if (!item.firstRecord){
            holder.textView1.setText(item.epgStartStr);
            holder.textView2.setText(item.epgShort);
            holder.textView1.setVisibility(View.VISIBLE);
            holder.textView2.setVisibility(View.VISIBLE);
            holder.textView3.setVisibility(View.GONE);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        }
        else{
            String date;
            // An empty start date shows the no-EPG text. Otherwise the date is wrapped in
            // parentheses, so "12.03" shows as "(12.03)".
            if (item.epgStartDate.equals("")) date = context.getString(R.string.epgnoavaible);
            else date = "("+item.epgStartDate+")";
            holder.textView3.setText(date);
            holder.textView1.setVisibility(View.GONE);
            holder.textView2.setVisibility(View.GONE);

            holder.textView3.setVisibility(View.VISIBLE);
            linearLayout.setGravity(Gravity.CENTER);
        }

        return linearLayout;
    }

    /**
     * Holds the time, title and date header views, so lookups run once per inflated row.
     */
    public class ViewHolder {
        TextViewPlus textView1;
        TextViewPlus textView2;
        TextViewPlus textView3;
    }
}
