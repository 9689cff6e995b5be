/*
 * Shows a link field as a button-styled row with a link icon and, when present, the label.
 * Clicking it opens the linked file in the in-app PDF viewer, but only when the trimmed URL
 * contains .pdf in any case; any other link does nothing. It reads the extra but never writes to
 * it.
 */
package com.raltalix.quavovel.ui.components.evt_user_extra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.activities.PdfViewerActivity;
import com.raltalix.quavovel.domain.models.EvtUserExtra;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

public class UserExtraUrlView extends LinearLayout {
    private ParametriEvtUser parametriEvtUser;
    private EvtUserExtra evtUserExtra;

    public UserExtraUrlView(Context context) {
        super(context);
    }

    public UserExtraUrlView(Context context, EvtUserExtra evtUserExtra, ParametriEvtUser parametriEvtUser) {
        super(context);

        this.evtUserExtra = evtUserExtra;
        this.parametriEvtUser = parametriEvtUser;

        init();
    }

    public UserExtraUrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserExtraUrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Trimmed so that stray spaces do not end up in the URL handed to the viewer.
     */
    private String url() {
        return evtUserExtra.getValue().trim();
    }

    private String label() {
        return parametriEvtUser.getLabel();
    }

    private void init() {
        float density = Utility.getDensity((Activity) getContext());
        int w = LayoutParams.MATCH_PARENT;
        int h = LayoutParams.WRAP_CONTENT;
        int p = Math.round(10 * density);
        int m = Math.round(10 * density);
        Drawable gd = ThemeSettings.Buttons.getBackgroundDrawable();

        LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
        layoutParams.setMargins(0, m, 0, 0);

        setPadding(p, p, p, p);
        setLayoutParams(layoutParams);
        setGravity(Gravity.CENTER);

        // setBackground exists only from API 16, so older systems use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(gd);
        } else {
            setBackgroundDrawable(gd);
        }

        TextAwesome icon = new TextAwesome(getContext());
        icon.setText(R.string.fa_link);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The icon is not clickable, so taps reach this row's click listener.
        icon.setClickable(false);

        addView(icon);

        // With an empty label only the icon is shown, and it gets no right margin.
        if (!label().isEmpty()) {
            LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.setMargins(0, 0, Math.round(5 * density), 0);
            icon.setLayoutParams(llp);

            TextView label = new TextView(getContext());
            label.setText(label());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            label.setClickable(false);

            addView(label);
        }

        Utility.setViewGroupTextColor(this, ThemeSettings.Buttons.textColor());
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check ignores case, so Report.PDF counts too.
                if (url().toLowerCase().contains(".pdf")) {
                    downloadPDF();
                }
            }
        });
    }

    private void downloadPDF() {
        // When offline, a toast is shown and no viewer is opened.
        if (!IoUtils.isNetworkConnected()) {
            Utility.showToast(getContext(), R.string.download_error);
        } else {
            // Drop anything after the first ".pdf"
            String url = url().substring(0, url().toLowerCase().indexOf(".pdf") + 4);
            Intent i = new Intent(getContext(), PdfViewerActivity.class);
            // The viewer receives the URL under pdf and the label, as its title, under titolo.
            i.putExtra("pdf", url);
            i.putExtra("titolo", label());
            getContext().startActivity(i);
        }
    }
}
