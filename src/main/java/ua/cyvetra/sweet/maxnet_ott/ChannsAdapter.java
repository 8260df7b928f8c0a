/*
 * Builds the rows of the drawer's channel list and handles taps on each row's favourite or
 * parental marker. Favourites sit at the front of the connection's channel list, counted by
 * favcount, and channel numbering restarts at 1 after them. A tap opens either a confirm dialog or
 * a PIN dialog. The confirm dialog moves the channel into or out of the favourite block and shifts
 * currentChannel, lastchannel and the video view's last-played index to match. The PIN dialog is
 * used for parental channels when company is 100 or more; it saves the PIN on a worker thread and
 * applies the result on the UI thread. After any change, this adapter and the drawer's two menu
 * adapters are refreshed.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Row adapter over values. The constructor computes the divider position once, and getView reads
 * shared connection state (favcount, currentChannel, the scrolling flag) on every bind.
 */
public class ChannsAdapter extends ArrayAdapter<TBillConnection.TChannelList> {
    private final Context context;
    /**
     * Background for the last row of a group when it is not selected. It draws only a divider line
     * at mheight.
     */
    private Drawable bottomLine;
    /**
     * Background for the last row of a group when it is selected. It fills the row with the
     * selection colour and then draws the same divider.
     */
    private Drawable bottomLineSelected;
    /**
     * Y position, in pixels, of the divider drawn by both custom drawables: the item height,
     * scaled when fontSize is 1, minus one border width.
     */
    private int mheight;
    /**
     * End margin given to the row holder and the header text while the channel list is scrolling.
     */
    private int marginend;
    private ArrayList<TBillConnection.TChannelList> values;
    private TBillConnection billconnection;
    /**
     * When true, getView paints no row as selected, whatever currentChannel holds.
     */
    private boolean hideSelection = false;

    ChannsAdapter(Context context, ArrayList<TBillConnection.TChannelList> values, TBillConnection billconnection) {
        super(context, R.layout.left_menu_item, values);
        this.context = context;
        this.values = values;
        this.billconnection = billconnection;
        // One dp in pixels; it is used as the divider's stroke width and subtracted from the row
        // height.
        int borderw = (int) context.getResources().getDimension(R.dimen.onedp);
        marginend = (int) context.getResources().getDimension(R.dimen.menu_right_margin);
        mheight = (int) context.getResources().getDimension(R.dimen.left_menu_item_height);
        // Large-font mode scales the row height. For example, a 60px item with fontscale 1.5
        // becomes 90px, and with a 2px border mheight ends at 88.
        if (billconnection.leftDrawer.activity.fontSize == 1)
            mheight = (int) (mheight * TBillConnection.fontscale);
        // Pulls the divider up by one border width so the line stays inside the bottom edge of the
        // row's canvas.
        mheight = mheight - borderw;
        // Minimal Drawable: alpha and colour filters are ignored, and only draw() has an effect.
        bottomLine = new Drawable() {

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter colorfilter) {

            }

            @Override
            public int getOpacity() {
                return PixelFormat.UNKNOWN;
            }

            @Override
            public void draw(Canvas canvas) {
                // A new Paint is built and the colour and stroke width are read from resources on
                // every draw.
                Paint p = new Paint();
                p.setColor(context.getResources().getColor(R.color.bordercolor));
                p.setStrokeWidth(context.getResources().getDimension(R.dimen.onedp));
                p.setStyle(Paint.Style.FILL);
                canvas.drawLine(0, mheight, canvas.getWidth(), mheight, p);
            }
        };
        // The fill is painted before the divider so that a selected group-end row still shows its
        // bottom line.
        bottomLineSelected = new Drawable() {

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter colorfilter) {

            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            public void draw(Canvas canvas) {
                Paint p = new Paint();
                p.setColor(context.getResources().getColor(R.color.itemselectedleft));
                p.setStrokeWidth(context.getResources().getDimension(R.dimen.onedp));
                p.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), p);
                p.setColor(context.getResources().getColor(R.color.bordercolor));
                canvas.drawLine(0, mheight, canvas.getWidth(), mheight, p);
            }
        };
    }

    /**
     * The early return skips a redundant full refresh when the flag is unchanged.
     */
    void disableSelection(boolean hide) {
        if (hideSelection == hide) return;
        hideSelection = hide;
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater;
        LinearLayout rowView = (LinearLayout) convertView;
        // reuse views
        if (rowView == null) {
            // Inflated with no parent, so the layout params come from the item layout itself.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = (LinearLayout) inflater.inflate(R.layout.left_menu_item, null);
            // configure view holder
            holder = new ViewHolder();
            holder.textView1 = rowView.findViewById(R.id.channelname);
            // Text sizes are set in raw pixels from values the activity has already computed.
            holder.textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, billconnection.activity.fontsize_22);
            holder.textView2 = rowView.findViewById(R.id.chgroup);
            holder.textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, billconnection.activity.fontsize_22);
            holder.leftline = rowView.findViewById(R.id.leftline);
            holder.rightline = rowView.findViewById(R.id.rightline);
            holder.channholder = rowView.findViewById(R.id.channholder);
            holder.icon = rowView.findViewById(R.id.channelicon);
            holder.favicon = rowView.findViewById(R.id.favicon);
            // The original typeface is kept so that the later bold or normal switch always starts
            // from the same face instead of the last one applied.
            holder.defaultTypeface = holder.textView1.getTypeface();
            rowView.setTag(holder);
            // Scaling happens only here, at inflation. getTextSize() is multiplied by fontscale,
            // so repeating this on a recycled view would grow the text each time.
            if (billconnection.leftDrawer.activity.fontSize == 1) {
                // This local height uses the unscaled dimension times fontscale and has no border
                // subtracted, unlike the field of the same name.
                int mheight = (int) (context.getResources().getDimension(R.dimen.left_menu_item_height) * TBillConnection.fontscale);
                int imgdim = (int) (context.getResources().getDimension(R.dimen.left_menu_image_dimen) * TBillConnection.fontscale);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
                lp.width = imgdim;
                lp.height = imgdim;
                holder.icon.setLayoutParams(lp);
                holder.leftline.getLayoutParams().height = mheight;
                holder.rightline.getLayoutParams().height = mheight;
                holder.channholder.getLayoutParams().height = mheight;
                // Scales the size that was just set. For example, 22px with fontscale 1.5 becomes
                // 33px.
                holder.textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (holder.textView2.getTextSize() * TBillConnection.fontscale));
                holder.textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (holder.textView1.getTextSize() * TBillConnection.fontscale));
            }
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Both branches run on every bind so that a recycled row never keeps the margin state of
        // its previous use.
        if (!billconnection.leftDrawer.chListIsScrolling) {
            ((LinearLayout.LayoutParams) (holder.channholder.getLayoutParams())).setMarginEnd(0);
            ((LinearLayout.LayoutParams) (holder.textView2.getLayoutParams())).setMarginEnd(0);
        } else {
            ((LinearLayout.LayoutParams) (holder.channholder.getLayoutParams())).setMarginEnd(marginend);
            ((LinearLayout.LayoutParams) (holder.textView2.getLayoutParams())).setMarginEnd(marginend);
        }
        TBillConnection.TChannelList crow = values.get(position);
        String formtext;
        // favourites are listed first and are not numbered
        if (billconnection.favcount <= position) {
            // Numbering of regular channels starts after the favourite block. With favcount 3,
            // position 3 shows "1. " and position 5 shows "3. ".
            formtext = position - billconnection.favcount + 1 + ". " + crow.channelName;
        } else {
            formtext = crow.channelName;
        }
        holder.textView1.setText(formtext);
        // Only on an STB is the row of the last played channel index drawn in bold; every other
        // row is reset to normal.
        if (billconnection.activity.isStb && billconnection.getVideoView().getLastPlayedChannel() == position)
            holder.textView1.setTypeface(holder.defaultTypeface, Typeface.BOLD);
        else
            holder.textView1.setTypeface(holder.defaultTypeface, Typeface.NORMAL);
        // A placeholder image is shown until the channel's icon has been loaded.
        if (!crow.iconLoaded)
            holder.icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.tv_tab_small));
        else
            holder.icon.setImageBitmap(crow.chanIcon);
        // A fresh listener bound to this row's channel is set on every bind, so a recycled marker
        // never acts on the channel it showed before.
        holder.favicon.setOnClickListener(new FavIconClickListener(crow));
        // Icon loading is triggered only from rows below the favourite block, and only while
        // imgUrlTrys is above 0. A favourite row shows the icon once the same channel object has
        // loaded it.
        if (!crow.iconLoaded) {
            if (billconnection.favcount <= position && crow.imgUrlTrys > 0)
                crow.loadicon();
        }
        // Marker precedence: blocked first; then parental (favourite, then PIN state when company
        // is 100 or more, then plain); then the yellow or grey star.
        if (crow.blocked)
            holder.favicon.setImageResource(R.drawable.lock_red);
        else if (crow.isParent) {
            if (crow.isFav) {
                holder.favicon.setImageResource(R.drawable.parent16fav);
            } else if (billconnection.activity.company >= 100) {
                if (crow.pinsetted)
                    holder.favicon.setImageResource(R.drawable.parent16green);
                else
                    holder.favicon.setImageResource(R.drawable.parent16red);
            } else {
                holder.favicon.setImageResource(R.drawable.parent16);
            }
        } else if (crow.isFav)
            holder.favicon.setImageResource(R.drawable.staryellow);
        else
            holder.favicon.setImageResource(R.drawable.stargrey);
        // Header text: position 0 gets the favourites header when there is at least one favourite.
        // Below the block, a row flagged firstGroup shows its group name. With favcount 2,
        // position 1 has no header and position 2 shows its group name if flagged.
        if (billconnection.favcount > 0 && position == 0) {
            holder.textView2.setText(context.getResources().getString(R.string.favstr).toUpperCase());
            holder.textView2.setVisibility(View.VISIBLE);
        } else if (crow.firstGroup && billconnection.favcount <= position) {
            holder.textView2.setText(crow.chanGroupName);
            holder.textView2.setVisibility(View.VISIBLE);
        } else
            holder.textView2.setVisibility(View.GONE);
        // && binds tighter than ||, so this reads as "last favourite row" or "group-end row below
        // the block". With favcount 3, position 2 receives a divider.
        if (billconnection.favcount > 0 && position == billconnection.favcount - 1 || crow.lastGroup && billconnection.favcount <= position) {
            // The drawable backgrounds carry the divider, so selection on a group-end row has to
            // use the combined drawable.
            if (billconnection.currentChannel == position && !hideSelection) {
                holder.channholder.setBackground(bottomLineSelected);
            } else
                holder.channholder.setBackground(bottomLine);
        } else {
            // Rows without a divider use plain colour resources; STB uses its own selection
            // colour. Resource 0 clears any background left over from a recycled row.
            if (billconnection.currentChannel == position && !hideSelection)
                if (billconnection.activity.isStb)
                    holder.channholder.setBackgroundResource(R.color.itemselectedlefttv);
                else
                    holder.channholder.setBackgroundResource(R.color.itemselectedleft);
            else
                holder.channholder.setBackgroundResource(0);
        }
        return rowView;
    }

    /**
     * Holds the channel of the row it was created for, so a tap acts on that channel.
     */
    private class FavIconClickListener implements View.OnClickListener {
        TBillConnection.TChannelList crow;

        FavIconClickListener(TBillConnection.TChannelList crow) {
            this.crow = crow;
        }

        @Override
        public void onClick(View view) {
            onFavTap(view, crow);
        }
    }

    /**
     * Blocked channels ignore taps. Parental channels with company at 100 or more toggle their PIN
     * instead. All other channels get a confirm dialog whose positive button adds or removes the
     * favourite, depending on the current isFav.
     */
    void onFavTap(View view, TBillConnection.TChannelList crow) {
        if (crow.blocked) return;
        if (billconnection.activity.company >= 100 && crow.isParent) {
            serRemParentPin(crow, !crow.pinsetted);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If no inflater is available, nothing is shown and no state changes.
        if (inflater == null) return;
        View vtitle = inflater.inflate(R.layout.alert_general_title, null);
        View v = inflater.inflate(R.layout.alert_general, null);
        TextView titletv = vtitle.findViewById(R.id.title);
        TextView tv = v.findViewById(R.id.message);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, billconnection.activity.fontsize_17);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, billconnection.activity.fontsize_15);
        String msg;
        titletv.setText(R.string.confirmation);
        // The cast requires the adapter's context to be a MainActivity; any other context throws
        // ClassCastException here.
        if (((MainActivity) context).fontSize == 1) {
            titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, billconnection.activity.fontsize_26);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, billconnection.activity.fontsize_24);
        }
        builder.setCustomTitle(vtitle);
        builder.setCancelable(true);
        // The listener is attached only to favicon, so the tapped view is that image; its star is
        // switched immediately when the user confirms.
        final AppCompatImageView icon = (AppCompatImageView) view;
        if (crow.isFav) {
            msg = context.getString(R.string.removechannel) + crow.channelName + context.getString(R.string.fromfav);
            builder.setPositiveButton(R.string.removestr, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Searches only the favourite block, indices 0 to favcount-1, for the channel
                    // id. It removes the first match, then decrements favcount, and decrements
                    // currentChannel and lastchannel when they are above 0. It then refreshes all
                    // three adapters.
                    int i;
                    int channelid;
                    icon.setImageResource(R.drawable.stargrey);
                    channelid = crow.channelId;
                    i = 0;
                    // The index advances only on a miss, and the loop stops with break once a
                    // removal is made.
                    while (i < billconnection.favcount) {
                        if (channelid == billconnection.channelList.get(i).channelId) {
                            billconnection.channelList.remove(i);
                            crow.isFav = false;
                            billconnection.favcount--;
                            if (billconnection.currentChannel > 0)
                                billconnection.currentChannel--;
                            if (billconnection.lastchannel > 0) {
                                billconnection.lastchannel--;
                                billconnection.getVideoView().decrementLastPlayedChannel();
                            }
                            billconnection.favlistChanged = true;
                            billconnection.getVideoView().handleUpDownMargins();
                            billconnection.leftDrawer.checkistrackpresent();
                            notifyDataSetChanged();
                            billconnection.leftDrawer.channelmenuadapter.notifyDataSetChanged();
                            billconnection.leftDrawer.channeltopmenuadapter.notifyDataSetChanged();
                            // In non-portrait orientation, and only while the list is not
                            // scrolling, the drawer list is resized to the summed height of all
                            // rows.
                            if (!billconnection.leftDrawer.chListIsScrolling && billconnection.getVideoView().getCurOrientation() != Configuration.ORIENTATION_PORTRAIT)
                                billconnection.leftDrawer.mDrawerList.getLayoutParams().height = getItemsHeight();
                            break;
                        } else i++;
                    }
                    // After removal, the channel's remaining entry below the block becomes the
                    // last played channel. For example, with favcount now 2 and the channel found
                    // at index 7, lastchannel becomes 7.
                    for (i = billconnection.favcount; i < billconnection.channelList.size(); i++) {
                        if (channelid == billconnection.channelList.get(i).channelId) {
                            billconnection.lastchannel = i;
                            billconnection.getVideoView().setLastPlayedChannel(i);
                            break;
                        }
                    }
                }
            });
        } else {
            msg = context.getString(R.string.addchannel) + crow.channelName + context.getString(R.string.intofav);
            builder.setPositiveButton(R.string.addstr, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Rebuilds the favourite block. It strips the old favcount entries from the
                    // front, collects every remaining isFav entry (including this channel, just
                    // flagged) in list order, and inserts them back at the front with favPos set
                    // to their new index.
                    icon.setImageResource(R.drawable.staryellow);
                    crow.isFav = true;
                    int oldfavcount = billconnection.favcount;
                    int i;
                    // Removes index 0 repeatedly, because each removal shifts the next favourite
                    // entry to the front.
                    for (i = 0; i < oldfavcount; i++)
                        billconnection.channelList.remove(0);
                    billconnection.favlist.clear();
                    // Example: [A,B,c,A,d,B] with favcount 2 and d tapped. Stripping gives
                    // [c,A,d,B], favlist becomes [A,d,B], and the result is [A,d,B,c,A,d,B].
                    for (TBillConnection.TChannelList tc : billconnection.channelList) {
                        if (tc.isFav) {
                            billconnection.favlist.add(tc);
                        }
                    }
                    // The block grows by one, so the selected and last-played indexes move down
                    // one place to keep pointing at the same rows.
                    billconnection.favcount++;
                    billconnection.currentChannel++;
                    billconnection.lastchannel++;
                    billconnection.getVideoView().incrementLastPlayedChannel();
                    int pos = 0;
                    // Reads favcount entries from favlist, so favlist must hold at least the new
                    // favcount entries.
                    for (i = 0; i < billconnection.favcount; i++) {
                        TBillConnection.TChannelList tc = billconnection.favlist.get(i);
                        tc.favPos = pos;
                        billconnection.channelList.add(i, tc);
                        pos++;
                    }
                    billconnection.favlistChanged = true;
                    billconnection.getVideoView().handleUpDownMargins();
                    billconnection.leftDrawer.checkistrackpresent();
                    notifyDataSetChanged();
                    billconnection.leftDrawer.channelmenuadapter.notifyDataSetChanged();
                    billconnection.leftDrawer.channeltopmenuadapter.notifyDataSetChanged();
                    if (!billconnection.leftDrawer.chListIsScrolling && billconnection.getVideoView().getCurOrientation() != Configuration.ORIENTATION_PORTRAIT)
                        billconnection.leftDrawer.mDrawerList.getLayoutParams().height = getItemsHeight();
                }
            });
        }
        builder.setNegativeButton(R.string.cancelstr, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        tv.setText(msg);
        builder.setView(v);
        final AlertDialog ad = builder.create();
        // Sets the window's dim amount to 0 when shown, so the screen behind the dialog stays
        // undimmed.
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                WindowManager.LayoutParams params;
                params = ad.getWindow().getAttributes();
                params.dimAmount = 0;
                ad.getWindow().setAttributes(params);
            }
        });
        // getButton returns the buttons only after the dialog exists, so all button lookups come
        // after show().
        ad.show();
        final Button button = ad.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button negbutton = ad.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Spacing between and inside the two buttons, taken from a dimension resource.
        int addspace = (int) context.getResources().getDimension(R.dimen.alertdialog_margin);
        ((LinearLayout.LayoutParams) negbutton.getLayoutParams()).setMarginEnd(addspace);
        negbutton.setPadding(addspace, 0, addspace, 0);
        button.setPadding(addspace, 0, addspace, 0);
        // When a button loses focus, the other button gets the highlight colour, which gives D-pad
        // users a visible focused button.
        negbutton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    negbutton.setBackgroundResource(android.R.color.white);
                    button.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    button.setBackgroundResource(android.R.color.white);
                    negbutton.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        // The dialog opens with the positive button focused and highlighted.
        button.requestFocus();
        button.setBackgroundResource(R.color.itemselectedleftlight);
    }

    /**
     * Inflates a new row for every item (convertView is null), measures it unconstrained (spec 0
     * is UNSPECIFIED) and sums the heights. For example, 40 rows of 60px give 2400. The cost grows
     * with the list size.
     */
    int getItemsHeight() {
        int height = 0;
        for (int i = 0; i < values.size(); i++) {
            View listItem = getView(i, null, billconnection.leftDrawer.mDrawerList);
            listItem.measure(0, 0);
            height += listItem.getMeasuredHeight();
        }
        return height;
    }

    /**
     * Builds a PIN dialog. When isSetPin is true it shows an entry field and a confirm field;
     * otherwise the confirm field is hidden and one PIN is checked.
     */
    void serRemParentPin(TBillConnection.TChannelList crow, final boolean isSetPin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View vtitle = inflater.inflate(R.layout.alert_general_title, null);
        TextView titletv = vtitle.findViewById(R.id.title);
        titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, billconnection.activity.fontsize_17);
        builder.setCustomTitle(vtitle);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.splash_dialog_pin, null);
        EditText inputPin = layout.findViewById(R.id.input);
        EditText inputPin1 = layout.findViewById(R.id.input1);
        if (isSetPin)
            titletv.setText(R.string.koddostupaset);
        else {
            titletv.setText(R.string.koddostuparem);
            inputPin1.setVisibility(View.GONE);
        }
        inputPin.setTextSize(TypedValue.COMPLEX_UNIT_PX, billconnection.activity.fontsize_15);
        inputPin1.setTextSize(TypedValue.COMPLEX_UNIT_PX, billconnection.activity.fontsize_15);
        if (((MainActivity) context).fontSize == 1) {
            titletv.setTextSize(TypedValue.COMPLEX_UNIT_PX, billconnection.activity.fontsize_26);
            inputPin.setTextSize(TypedValue.COMPLEX_UNIT_PX, billconnection.activity.fontsize_24);
            inputPin1.setTextSize(TypedValue.COMPLEX_UNIT_PX, billconnection.activity.fontsize_24);
        }
        builder.setView(layout);

        // Not cancelable, so back or an outside touch does not close it; only cancel or a
        // successful save does.
        builder.setCancelable(false);
        // The positive listener is left null here and set on the button after show(), so a click
        // does not dismiss the dialog automatically and it stays open on invalid input.
        builder.setPositiveButton(R.string.profolgit, null);
        builder.setNegativeButton(R.string.cancelstr, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog ad = builder.create();
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                WindowManager.LayoutParams params;
                Window w = ad.getWindow();
                if (w == null) return;
                params = w.getAttributes();
                params.dimAmount = 0;
                w.setAttributes(params);
            }
        });
        ad.show();
        final Button button = ad.getButton(DialogInterface.BUTTON_POSITIVE);
        // Submits with the current mode.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serRemParentPinAction(isSetPin, crow, inputPin, inputPin1, ad);
            }
        });
        final Button negbutton = ad.getButton(DialogInterface.BUTTON_NEGATIVE);
        inputPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    button.requestFocus();
                }
            }
        });
        // In set mode the keyboard's action key moves to the confirm field; in remove mode it
        // submits the single PIN.
        inputPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (isSetPin) {
                    inputPin1.requestFocus();
                } else {
                    serRemParentPinAction(false, crow, inputPin, inputPin1, ad);
                }
                return true;
            }
        });
        // The action key on the confirm field always submits.
        inputPin1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                serRemParentPinAction(isSetPin, crow, inputPin, inputPin1, ad);
                return true;
            }
        });
        // Button spacing here comes from the application's resources rather than the context.
        int addspace = (int) billconnection.customApp.getResources().getDimension(R.dimen.alertdialog_margin);
        ((LinearLayout.LayoutParams) negbutton.getLayoutParams()).setMarginEnd(addspace);
        negbutton.setPadding(addspace, 0, addspace, 0);
        button.setPadding(addspace, 0, addspace, 0);
        // Focus leaving the first field moves to the confirm field. Gaining focus clears both
        // button highlights to white.
        inputPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    inputPin1.requestFocus();
                } else {
                    negbutton.setBackgroundResource(android.R.color.white);
                    button.setBackgroundResource(android.R.color.white);
                }
            }
        });
        // Focus leaving the confirm field moves to the positive button.
        inputPin1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    button.requestFocus();
                } else {
                    negbutton.setBackgroundResource(android.R.color.white);
                    button.setBackgroundResource(android.R.color.white);
                }
            }
        });
        // The same highlight swap as the confirm dialog: whichever button loses focus passes the
        // highlight to the other.
        negbutton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    negbutton.setBackgroundResource(android.R.color.white);
                    button.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    button.setBackgroundResource(android.R.color.white);
                    negbutton.setBackgroundResource(R.color.itemselectedleftlight);
                }
            }
        });
        // On D-pad centre, for any action except key-up, the soft keyboard is requested for the
        // field. Returning false lets normal key handling continue.
        View.OnKeyListener okl = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        InputMethodManager imm =
                                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                return false;
            }
        };
        inputPin.setOnKeyListener(okl);
        inputPin1.setOnKeyListener(okl);
    }

    /**
     * Validates the input on the UI thread and then calls saveremparentpin on a new thread. The
     * channel, the adapters and the dialog are updated only when that call returns 0; any other
     * result leaves everything as it was, with the dialog still open.
     */
    private void serRemParentPinAction(final boolean isSetPin, final TBillConnection.TChannelList crow, final EditText inputPin, final EditText inputPin1, final AlertDialog ad) {
        final String pin = inputPin.getText().toString();
        final String pin1 = inputPin1.getText().toString();
        if (isSetPin) {
            // The match is checked before the length. "1234" and "1235" produce the mismatch
            // toast, while "123" and "123" produce the length toast.
            if (!pin.equals(pin1)) {
                Toast.makeText(context, R.string.koddostupapinsame, Toast.LENGTH_LONG).show();
                return;
            }
            if (pin.length() != 4 || pin1.length() != 4) {
                Toast.makeText(context, R.string.koddostupapin4s, Toast.LENGTH_LONG).show();
                return;
            }
            // The save runs off the UI thread; the channel fields and views are then changed
            // through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (billconnection.saveremparentpin(crow.channelId, billconnection.activity.id_user, pin) == 0)
                        billconnection.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                crow.pinsetted = true;
                                crow.pincode = pin;
                                notifyDataSetChanged();
                                billconnection.leftDrawer.channelmenuadapter.notifyDataSetChanged();
                                billconnection.leftDrawer.channeltopmenuadapter.notifyDataSetChanged();
                                ad.dismiss();
                                // After a successful save, any open channel menu or top menu is
                                // closed.
                                if (billconnection.leftDrawer.channelsMenuOpened)
                                    billconnection.leftDrawer.closeChannelsMenu();
                                if (billconnection.leftDrawer.channelsTopMenuOpened)
                                    billconnection.leftDrawer.closeChannelsTopMenu();
                            }
                        });
                }
            }).start();
        } else {
            // Removal needs exactly 4 characters that equal the stored pincode; both failures show
            // the same toast.
            if (pin.length() != 4) {
                Toast.makeText(context, R.string.kodvvedenneverno, Toast.LENGTH_LONG).show();
                return;
            }
            if (!pin.equals(crow.pincode)) {
                Toast.makeText(context, R.string.kodvvedenneverno, Toast.LENGTH_LONG).show();
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (billconnection.saveremparentpin(crow.channelId, billconnection.activity.id_user, "") == 0)
                        billconnection.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                crow.pinsetted = false;
                                crow.pincode = pin;
                                notifyDataSetChanged();
                                billconnection.leftDrawer.channelmenuadapter.notifyDataSetChanged();
                                billconnection.leftDrawer.channeltopmenuadapter.notifyDataSetChanged();
                                ad.dismiss();
                                if (billconnection.leftDrawer.channelsMenuOpened)
                                    billconnection.leftDrawer.closeChannelsMenu();
                                if (billconnection.leftDrawer.channelsTopMenuOpened)
                                    billconnection.leftDrawer.closeChannelsTopMenu();
                            }
                        });
                }
            }).start();
        }
    }

    /**
     * Caches the row views found once at inflation so that binds avoid repeated findViewById
     * calls, plus the typeface used for the bold toggle.
     */
    public class ViewHolder {
        TextViewPlus textView1;
        TextViewPlus textView2;
        Typeface defaultTypeface;
        View leftline, rightline;
        RelativeLayout channholder;
        AppCompatImageView icon;
        AppCompatImageView favicon;
        public View leftlineepg, rightlineepg;
        public TextViewPlus epgname;
        public RelativeLayout epgholder;
        public LinearLayout epgprogress;
        public TextViewPlus epgprogressstart;
        public View epgprogressline;
        public TextViewPlus epgprogressend;
    }
}
