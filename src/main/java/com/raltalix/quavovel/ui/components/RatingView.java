/*
 * Builds a rating panel with a caption above a row of star glyphs, one per
 * ConfigConstants.MAX_RATING. The first stars are filled from a rate saved earlier through IoUtils
 * under a key made of the stats type and the item id. Touching a star fills it and every star
 * before it, and stores the count in mRate. Lifting the finger opens a dialog: one listener queues
 * a Valutazione in StatsManager and saves the rate locally, and the other clears all stars. Only
 * the constructor that takes an id and a type builds the stars and caption.
 */
package com.raltalix.quavovel.ui.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.Valutazione;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.io.IOException;
import java.util.Map;

public class RatingView extends LinearLayout {
    private TextAwesome[] tvStars;
    private int mRate;
    private StatsManager.StatsType mType;
    private long mCurrent;

    /**
     * Number of stars and length of tvStars; the touch handler derives mRate from a star's index,
     * so rates set by touch run from 1 to this value.
     */
    private int mMaxRating = (int) ConfigConstants.MAX_RATING;

    public RatingView(Context context, long id, StatsManager.StatsType t) {
        super(context);

        tvStars = new TextAwesome[mMaxRating];

        mCurrent = id;
        mType = t;
        Map<String, Integer> list = IoUtils.readRates();
        // The key is the enum name, a colon and the id, for example "LIST:42"; when nothing is
        // saved under it, mRate keeps its default 0 and every star starts outlined.
        Integer r = list.get(mType + ":" + mCurrent);
        if (r != null)
            mRate = r;

        init();

        if (ConfigConstants.ALLOW_CONTENT_RATING)
            setVisibility(VISIBLE);
        else
            setVisibility(GONE);
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RatingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init() {
        this.setOrientation(VERTICAL);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.leftMargin = (int) (5 * Utility.getDensity(null));
        lp.rightMargin = (int) (5 * Utility.getDensity(null));
        lp.bottomMargin = (int) (25 * Utility.getDensity(null));
        lp.topMargin = (int) (5 * Utility.getDensity(null));

        // A quarter of the display width becomes each side margin of the star row, leaving the row
        // the middle half: on a 1080-pixel-wide display each side gets 270 pixels.
        int pad = Utility.getDisplaySize(null).x / 4;
        this.setLayoutParams(lp);
        int p = Math.round(5 * Utility.getDensity(null));
        this.setPadding(p, p, p, p);


        LinearLayout llRate = new LinearLayout(getContext());
        LinearLayout.LayoutParams lpRate =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpRate.leftMargin = pad;
        lpRate.rightMargin = pad;

        llRate.setLayoutParams(lpRate);


        Drawable gd = ThemeSettings.Cell.getBackgroundDrawable();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            this.setBackground(gd);
        else
            this.setBackgroundDrawable(gd);

        for (int i = 0; i < mMaxRating; i++) {


            TextAwesome ta = new TextAwesome(getContext());
            ta.setGravity(Gravity.CENTER);
            ta.setClickable(true);
            ta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Equal weight splits the row width evenly between the stars.
            lp1.weight = 1;
            ta.setLayoutParams(lp1);

            // Each star gets its own listener instance; the handler finds which star was touched
            // by comparing the view with the entries of tvStars.
            ta.setOnTouchListener(new OnTouchListener());

            // With a saved rate of 3, stars at index 0 to 2 pass i + 1 <= 3 and are filled while
            // the rest stay outlined; a rate of 0 or less outlines them all.
            if (mRate <= 0) {
                ta.setText(R.string.fa_star_o);
            } else if (i + 1 <= mRate) {
                ta.setText(R.string.fa_star);
            } else {
                ta.setText(R.string.fa_star_o);
            }
            llRate.addView(ta);

            tvStars[i] = ta;
        }

        final TextView tv = new TextView(getContext());
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.leftMargin = (int) (5 * Utility.getDensity(null));
        lp1.rightMargin = (int) (5 * Utility.getDensity(null));
        lp1.bottomMargin = (int) (5 * Utility.getDensity(null));
        lp1.topMargin = (int) (5 * Utility.getDensity(null));
        tv.setTextAppearance(getContext(), R.style.FontTextLista);
        tv.setLayoutParams(lp1);
        tv.setGravity(Gravity.CENTER);
        tv.setText(R.string.rate);

        addView(tv);
        addView(llRate);

        // Called after both children are added, so the caption and the stars are inside the group
        // passed in.
        Utility.setViewGroupTextColor(this, ThemeSettings.textColorDefault());
    }

    /**
     * Inner class so it reads and writes the enclosing view's tvStars, mRate, mType and mCurrent.
     */
    class OnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Down and move set mRate from the touched star; up asks to send it.
            int act = event.getAction();

            int w = v.getWidth();

            float x = event.getX();

            switch (act) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // index of the touched star
                    int i = 0;
                    // After ACTION_DOWN, Android keeps delivering the gesture to the star that
                    // received it, so a move re-selects that same star rather than the one under
                    // the finger; touching the third star gives i = 2 and mRate = 3.
                    while (i < tvStars.length && tvStars[i] != v)
                        i++;
                    mRate = i + 1;
                    Log.d("RATING", i + "");
                    for (int j = 0; j < tvStars.length; j++) {
                        if (j <= i) {
                            tvStars[j].setText(R.string.fa_star);
                        } else {
                            tvStars[j].setText(R.string.fa_star_o);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The first listener submits the current mRate; the second resets the stars.
                    Utility.showInputDialog(getContext(), R.string.send_rate, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Valutazione val = new Valutazione(getContext(), mCurrent, mType, mRate, "");
                                    // Queued only; the rate reaches the server when
                                    // StatsManager.send runs.
                                    StatsManager.getInstance().addRate(val);
                                    try {
                                        // Saving under the same type and id lets a later
                                        // RatingView for this item start with these stars filled;
                                        // a write failure is only printed, and the queued rate is
                                        // still sent.
                                        IoUtils.saveRates(mType, mCurrent, mRate);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // Only the on-screen selection is cleared; any rate saved
                                    // earlier stays stored.
                                    mRate = 0;
                                    for (int j = 0; j < tvStars.length; j++) {
                                        tvStars[j].setText(R.string.fa_star_o);
                                    }
                                }
                            }
                    );
                    break;
            }

            // Consuming every event, ACTION_DOWN included, is what makes Android deliver the later
            // move and up events to this star.
            return true;
        }

    }
}
