// Stand-in for com.readystatesoftware.viewbadger.BadgeView: a small TextView badge (white text on a
// red rounded background) over a corner of its target view. The target is moved into a
// FrameLayout that takes its place and layout params in the target's parent, with the badge above
// it; the badge stays hidden until show().
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    /** Positions are gravities of the badge in the target's frame. */
    public static final int POSITION_TOP_RIGHT = Gravity.TOP | Gravity.RIGHT;

    public BadgeView(Context context, View target) {
        super(context);
        float dp = getResources().getDisplayMetrics().density;
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setGravity(Gravity.CENTER);
        setPadding((int) (5 * dp), (int) (2 * dp), (int) (5 * dp), (int) (2 * dp));
        setMinWidth((int) (18 * dp));
        setMinHeight((int) (18 * dp));
        GradientDrawable fondo = new GradientDrawable();
        fondo.setColor(Color.parseColor("#CCFF0000"));
        fondo.setCornerRadius(9 * dp);
        setBackground(fondo);
        setVisibility(View.GONE);

        // A target already framed by an earlier badge keeps its frame.
        FrameLayout frame;
        if (target.getParent() instanceof Frame) {
            frame = (FrameLayout) target.getParent();
        } else {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            parent.removeView(target);
            frame = new Frame(context);
            parent.addView(frame, index, lp);
            frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, POSITION_TOP_RIGHT));
    }

    /**
     * This takes a Gravity value. The library takes position codes 1 to 5, with top right as 2, so
     * those numbers place the badge differently here.
     */
    public void setBadgePosition(int position) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.gravity = position;
        setLayoutParams(lp);
    }

    public void show() {
        show(false);
    }

    public void show(boolean animate) {
        if (animate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(200);
            startAnimation(fadeIn);
        }
        setVisibility(View.VISIBLE);
    }

    /** The frame that holds a target and its badges. */
    private static class Frame extends FrameLayout {
        Frame(Context context) {
            super(context);
        }
    }
}
