/*
 * Shows a URL-valued EvtUserExtraView as a tappable, button-styled row with a link icon and, when
 * present, its label. Only the constructor that takes the model runs init and wires up the click.
 * A tap does something only when the trimmed value contains ".pdf" in any case; then, if the
 * network is reachable, the value is cut just after that extension and handed to PdfViewerActivity
 * with the label as title, otherwise a download error toast is shown.
 */
package com.raltalix.quavovel.ui.components.user_extra_views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.activities.PdfViewerActivity;
import com.raltalix.quavovel.domain.models.EvtUserExtraView;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

/**
 * Componenete che visualizza il valore url
 */
public class UserExtraUrlView extends LinearLayout {
    private EvtUserExtraView evtUserExtraView;

    public UserExtraUrlView(Context context) {
        super(context);
    }

    public UserExtraUrlView(Context context, EvtUserExtraView evtUserExtraView) {
        super(context);
        this.evtUserExtraView = evtUserExtraView;
        init();
    }

    public UserExtraUrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserExtraUrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // metodi helper
    private String url() {
        // A null value throws here.
        return evtUserExtraView.getValue().trim();
    }

    private String label() {
        return evtUserExtraView.getLabel();
    }

    private void init() {
        // The context must be an Activity, or this cast throws ClassCastException.
        final float density = Utility.getDensity((Activity) getContext());
        final int w = ViewGroup.LayoutParams.MATCH_PARENT;
        final int h = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Padding and top margin are both 10 dp; at density 3 each becomes 30 px.
        final int p = Math.round(10 * density);
        final int m = Math.round(10 * density);
        final Drawable gd = ThemeSettings.Buttons.getBackgroundDrawable();
        final LayoutParams layoutParams = new LayoutParams(w, h);
        layoutParams.setMargins(0, m, 0, 0);
        setPadding(p, p, p, p);
        setLayoutParams(layoutParams);
        setGravity(Gravity.CENTER);
        // setBackground exists only from API 16 (Jelly Bean); older devices go through
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(gd);
        } else {
            setBackgroundDrawable(gd);
        }
        // icona
        final TextAwesome icon = new TextAwesome(getContext());
        icon.setText(R.string.fa_link);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        icon.setClickable(false);
        addView(icon);
        // label
        if (!label().isEmpty()) {
            final LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.setMargins(0, 0, Math.round(5 * density), 0);
            icon.setLayoutParams(llp);
            final TextView label = new TextView(getContext());
            label.setText(label());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            label.setClickable(false);
            addView(label);
        }
        // Called after the icon and label are added, so both children exist when the row's text
        // colour is applied.
        Utility.setViewGroupTextColor(this, ThemeSettings.Buttons.textColor());
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // url() is trimmed and lower-cased before the check, so " Doc.PDF " matches; any
                // other link does nothing on tap.
                if (url().toLowerCase().contains(".pdf")) {
                    downloadPDF();
                }
            }
        });
    }

    // mostra la view per il PDF
    private void downloadPDF() {
        if (!IoUtils.isNetworkConnected()) {
            Utility.showToast(getContext(), R.string.download_error);
        } else {
            final String url = url().substring(0, url().toLowerCase().indexOf(".pdf") + 4);
            final Intent i = new Intent(getContext(), PdfViewerActivity.class);
            i.putExtra("pdf", url);
            i.putExtra("titolo", label());
            getContext().startActivity(i);
        }
    }
}
