// Stand-in for com.amulyakhare.textdrawable.TextDrawable in the forked API the code calls
// (builder(Typeface), withBorder(thickness, borderColor, fillColor), build(Bitmap)): a round
// drawable that draws a text or a bitmap on its fill colour, inside a border.
package com.amulyakhare.textdrawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

    private final Builder config;
    private final String text;
    private final int color;
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private TextDrawable(Builder config, String text, int color, Bitmap bitmap) {
        this.config = config;
        this.text = text;
        this.color = color;
        this.bitmap = bitmap;
    }

    public static Builder builder(Typeface font) {
        return new Builder(font);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF shape = new RectF(getBounds());
        float border = config.borderThickness;
        RectF inner = new RectF(shape);
        inner.inset(border, border);

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        // the colour given to build() lies under the fill colour of withBorder (0 = none)
        if (color != 0) {
            paint.setColor(color);
            canvas.drawOval(shape, paint);
        }
        if (config.fillColor != 0) {
            paint.setColor(config.fillColor);
            canvas.drawOval(inner, paint);
        }

        if (bitmap != null) {
            // centre-cropped into the circle inside the border
            float scale = Math.max(inner.width() / bitmap.getWidth(), inner.height() / bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(inner.centerX() - bitmap.getWidth() * scale / 2f, inner.centerY() - bitmap.getHeight() * scale / 2f);
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            paint.setColor(0xFF000000);
            canvas.drawOval(inner, paint);
            paint.setShader(null);
        }

        if (text != null) {
            paint.setColor(config.textColor);
            paint.setTypeface(config.font);
            paint.setFakeBoldText(config.bold);
            paint.setTextAlign(Paint.Align.CENTER);
            // This builder has no fontSize setting, so text is always half the drawable's shorter
            // side, the size the library uses only when no font size is set.
            paint.setTextSize(Math.min(shape.width(), shape.height()) / 2f);
            float y = shape.centerY() - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(text, shape.centerX(), y, paint);
        }

        if (border > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(border);
            paint.setColor(config.borderColor);
            RectF ring = new RectF(shape);
            ring.inset(border / 2f, border / 2f);
            canvas.drawOval(ring, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return config.width;
    }

    @Override
    public int getIntrinsicHeight() {
        return config.height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public interface IBuilder {
        TextDrawable build(String text, int color);

        TextDrawable build(Bitmap bitmap);
    }

    /**
     * Configuration (beginConfig ... endConfig) and shape (round) of the drawables it builds.
     */
    public static class Builder implements IBuilder {

        private final Typeface font;
        private int width = -1;
        private int height = -1;
        private int textColor = 0xFFFFFFFF;
        private boolean bold;
        private int borderThickness;
        private int borderColor;
        private int fillColor;

        private Builder(Typeface font) {
            this.font = font;
        }

        /**
         * beginConfig and endConfig return this same builder, where the library hands back
         * separate config and shape builder interfaces.
         */
        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder bold() {
            this.bold = true;
            return this;
        }

        public Builder withBorder(int thickness, int borderColor, int fillColor) {
            this.borderThickness = thickness;
            this.borderColor = borderColor;
            this.fillColor = fillColor;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        /**
         * The library's rect and roundRect shapes are not offered here; every drawable is an oval
         * filling its bounds.
         */
        public IBuilder round() {
            return this;
        }

        @Override
        public TextDrawable build(String text, int color) {
            return new TextDrawable(this, text, color, null);
        }

        @Override
        public TextDrawable build(Bitmap bitmap) {
            return new TextDrawable(this, null, 0, bitmap);
        }
    }
}
