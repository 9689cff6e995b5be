/*
 * Renders push messages as swipeable list rows. Each call inflates a fresh SwipeLayout row, fills
 * in the subject and a sent-date line, and picks the font weight and background from the message's
 * read state plus event- and client-specific overrides read from ApplicationData. Swiping reveals
 * a delete button whose confirmation dialog deletes the message through PushManager, when that
 * library is initialized, and removes it from the adapter; cancelling closes the swipe. Theme
 * colours from ThemeSettings.Cell are applied before the event-specific colours so those can
 * override them.
 */
package com.raltalix.quavovel.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.util.Date;
import java.util.List;

public class MessaggiContentAdapter extends ArrayAdapter<PushMessage> {

    private Context context;
    /**
     * Row layout resource; its root must be a SwipeLayout, because getView casts the inflated view
     * to one.
     */
    private int layout;
    private Handler handler;
    /**
     * Decides whether ivImage is shown; as a boolean field it starts false.
     */
    private boolean imageVisible;

    public MessaggiContentAdapter(Context context, int layout, List<PushMessage> data, Handler handler) {
        super(context, layout, data);
        this.context = context;
        this.layout = layout;
        this.handler = handler;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call instead of reusing convertView, so the swipe
        // listener and delete handler below belong to a view that shows only this position's item.
        final View view = inflater.inflate(layout, parent, false);

        final SwipeLayout swipeView = (SwipeLayout) view;

        TextView tvTitolo = (TextView) view.findViewById(R.id.tvTitolo);
        TextView tvTesto = (TextView) view.findViewById(R.id.tvTesto);
        swipeView.setShowMode(SwipeLayout.ShowMode.PullOut);

        // The listener only logs swipe phases under TAG; open, close and release need no handling.
        swipeView.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                Log.i(TAG, "on start open");
            }

            @Override
            public void onOpen(SwipeLayout layout) {
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                Log.i(TAG, "the BottomView totally close");
            }

            @Override
            public void onClose(SwipeLayout layout) {
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                Log.i(TAG, "on swiping");
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });

        // item is final so the delete callbacks act on this exact message even if positions shift
        // before the dialog is answered.
        final PushMessage item = getItem(position);
        tvTitolo.setText(item.getSubject());

        String testo = context.getResources().getString(R.string.inviato_il);
        // Messages created after Utility.truncDate of the current moment show only the time; all
        // others show date and time, both in the device's locale format, after the inviato_il
        // label.
        if (Utility.truncDate(new Date()).before(item.getCreatedAt())) {
            testo += ": " + DateFormat.getTimeFormat(view.getContext()).format(item.getCreatedAt());
        } else {
            testo += ": " + DateFormat.getDateFormat(view.getContext()).format(item.getCreatedAt());
            testo += ", " + DateFormat.getTimeFormat(view.getContext()).format(item.getCreatedAt());
        }
        tvTesto.setText(testo);

        //Bold per messaggi da leggere
        if (item.isRead())
            tvTitolo.setTypeface(null, Typeface.NORMAL);
        else
            tvTitolo.setTypeface(null, Typeface.BOLD);

        // colori background
        GradientDrawable gd = (GradientDrawable) ThemeSettings.Cell.getBackgroundDrawable();
        // idCliente stays 0 when ApplicationData.ID_CLIENTE throws, so the client-21 colour is not
        // applied.
        long idCliente = 0;
        try{idCliente= ApplicationData.ID_CLIENTE();}catch(Exception e){}
        if (gd!=null) {
            // The order of checks matters: for client 21, an item with no read time takes the
            // fixed colour before the read or unread theme colours are considered.
            if (item.getReadOn()==null && idCliente==21)
            {
                gd.setColor(Color.parseColor("#6ea894"));
            }
            else if(item.isRead())
                gd.setColor(ThemeSettings.Cell.fillColorLight());
            else if (!item.isRead())
                gd.setColor(ThemeSettings.Cell.fillColor());
        }

        //freccia rossa e, per i messaggi letti, sfondo più trasparente
        if (ApplicationData.ID_EVENTO() == 145) {
            ((ImageView) view.findViewById(R.id.ivFreccia)).setImageResource(R.drawable.freccialista_rossa);
            // Event 145 swaps in the red arrow image and forces the arrow visible.
            view.findViewById(R.id.ivFreccia).setVisibility(View.VISIBLE);
            if (item.isRead()) {
                int color = ThemeSettings.Cell.fillColor();
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                // The fill colour is rebuilt with alpha 25 of 255 so read rows look faded: a fill
                // of 0xFF3366CC gives red 0x33, green 0x66 and blue 0xCC, and parses from
                // #193366CC.
                color = Color.parseColor(String.format("#%02X%02X%02X%02X", 25, red, green, blue));
                if (gd != null) {
                    if (item.getReadOn() != null)
                        gd.setColor(ThemeSettings.Cell.fillColorLight());
                    gd.setColor(color);
                }
            }
        }

        // Below API 23 the older setBackgroundDrawable setter is used; from 23 on, setBackground.
        if(Build.VERSION.SDK_INT < 23)
        {
            view.setBackgroundDrawable(gd);
        }
        else
        {
            view.setBackground(gd);
        }

        if (imageVisible)
            view.findViewById(R.id.ivImage).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.ivImage).setVisibility(View.GONE);

        // The theme text colour goes first, so the event-222 white text below overrides it.
        Utility.setViewGroupTextColor((ViewGroup) view, ThemeSettings.Cell.textColor());

        //gestione caso specifico
        if(ApplicationData.ID_EVENTO() == 222)
        {
            // Title and text turn white before the arrow is cast; if ivFreccia is not a
            // TextAwesome, the cast throws and the catch keeps those two colours.
            try {
                tvTitolo.setTextColor(Color.WHITE);
                tvTesto.setTextColor(Color.WHITE);
                ((TextAwesome)view.findViewById(R.id.ivFreccia)).setTextColor(Color.WHITE);
            } catch (Exception e) {
            }
        }

        //cancellazione - tap
        view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                AlertDialog dlg = builder.setCancelable(false).setTitle(R.string.app_name)
                        .setMessage(R.string.delete_message_confirm)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The server delete runs only when PushManager is initialized, but
                                // the local remove always runs, and ArrayAdapter.remove refreshes
                                // the list.
                                if (PushManager.libraryInitialized())
                                    PushManager.provider().deleteMessageAsync(item.getObjectId());
                                remove(item);

                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Cancelling closes the swipe so the row slides back over its
                                // delete button.
                                swipeView.close();
                            }
                        }
                        ).create();

                dlg.show();
            }
        });

        // The delete icon is white whatever the theme or event.
        TextAwesome ta = (TextAwesome) view.findViewById(R.id.ta_ic_delete);
        ta.setTextColor(Color.WHITE);
        return view;
    }

    /**
     * Log tag for the swipe listener messages.
     */
    private static final String TAG = "TAG_MESSAGE";

}
