/*
 * Draws a FontAwesome glyph as a Drawable. The Builder resolves the string resource and passes
 * size and colour to the private constructor, which sets up the one Paint used by every draw.
 * Alpha and colour-filter changes go to that Paint and request a redraw.
 */
package com.raltalix.quavovel.ui.components.fontawesome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.raltalix.quavovel.FontSettings;

/**
 * Drawable of one FontAwesome glyph (a R.string.fa_* resource), size pixels high and wide,
 * centred in its bounds. The size is also its intrinsic size, which CheckBox buttons need.
 */
public class DrawableAwesome extends Drawable {

    private final String icon;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private DrawableAwesome(String icon, int size, int color) {
        this.icon = icon;
        this.size = size;
        paint.setTypeface(FontSettings.getFontAwesome());
        // The text size is the same number as the intrinsic width and height; a Builder without
        // setSize gives 0 for all three.
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The baseline is moved so that the glyph's box, not its baseline, sits at the centre.
        float y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2f;
        // Align.CENTER centres the glyph horizontally on x. For y, an ascent of -40 and a descent
        // of 10 at a centre of 50 give a baseline of 50 + 15 = 65.
        canvas.drawText(icon, bounds.exactCenterX(), y, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because only the glyph's pixels are painted and the rest of the
        // bounds stays see-through.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {

        private final Context context;
        private final int icon;
        private int size;
        /**
         * The colour starts at 0, which is fully transparent, so a Builder without setColor draws
         * nothing visible.
         */
        private int color;

        public Builder(Context context, int icon) {
            this.context = context;
            this.icon = icon;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public DrawableAwesome build() {
            return new DrawableAwesome(context.getString(icon), size, color);
        }
    }
}
