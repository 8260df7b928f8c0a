/*
 * Shows a simple list of text labels and greys out the first two rows when they do not apply to
 * the current channel's position. Rows are recycled through a ViewHolder, and the font size is set
 * once per new row. Each bind sets the text colour again, because a recycled row may still carry
 * bordercolor from another position.
 */
package ua.cyvetra.sweet.maxnet_ott;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class MenuAdapter extends ArrayAdapter<String> {
    private final Context context;
    private String[] values;
    TBillConnection billconnection;

    MenuAdapter(TBillConnection billconnection, String[] values) {
        super(billconnection.customApp, R.layout.list_item, values);
        this.context = billconnection.customApp;
        this.values = values;
        this.billconnection = billconnection;
    }

    public class ViewHolder {
        TextView textView1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;

        // Recycles convertView when given. The tag set here is what the else branch reads back.
        if(convertView==null){
            convertView = inflater.inflate(R.layout.list_item, null);
            holder=new ViewHolder();
            holder.textView1=convertView.findViewById(R.id.title);
            holder.textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX,billconnection.activity.fontsize_12);
            // With fontSize 1 the fontsize_12 size is scaled by fontscale and truncated to int.
            // This is done only on creation, so the scaling never compounds.
            if (billconnection.activity.fontSize==1)
                holder.textView1.setTextSize(COMPLEX_UNIT_PX,(int)(holder.textView1.getTextSize()*TBillConnection.fontscale));

            convertView.setTag(holder);
        }
        else {
            holder=(ViewHolder)convertView.getTag();
        }

        holder.textView1.setText(values[position]);
        // When currentChannel is outside channelList, rows 0 and 1 are drawn black like the others.
        if (billconnection.channelList.size()<=billconnection.currentChannel) holder.textView1.setTextColor(context.getResources().getColor(android.R.color.black));
        if (position == 0) {
            // The early return leaves the black colour set just above, and avoids the index
            // comparisons.
            if (billconnection.channelList.size()<=billconnection.currentChannel) return convertView;
            // Row 0 turns bordercolor when the first channel is current. With currentChannel 0 it
            // is grey, with 2 it is black.
            if (billconnection.currentChannel == 0) holder.textView1.setTextColor(context.getResources().getColor(R.color.bordercolor));
            else holder.textView1.setTextColor(context.getResources().getColor(android.R.color.black));
        }else if (position == 1) {
            if (billconnection.channelList.size()<=billconnection.currentChannel) return convertView;
            // Row 1 turns bordercolor when currentChannel is the last favourite index: with
            // favcount 5, that is channel 4.
            if (billconnection.currentChannel == billconnection.favcount - 1) holder.textView1.setTextColor(context.getResources().getColor(R.color.bordercolor));
            else holder.textView1.setTextColor(context.getResources().getColor(android.R.color.black));
        }
        else holder.textView1.setTextColor(context.getResources().getColor(android.R.color.black));
        return convertView;
    }
}
