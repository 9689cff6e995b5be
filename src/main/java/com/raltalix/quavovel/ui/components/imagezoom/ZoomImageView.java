/*
 * Shows an image through two matrices: base fits the drawable to the view, and utente adds the
 * user's zoom and pan. Their product is set as the image matrix. Pinches and double taps change
 * utente's scale through zoomTo, drags translate it, and after every change aggiorna pulls the
 * image back inside the view. Layout changes and new drawables rebuild base.
 */
package com.raltalix.quavovel.ui.components.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.raltalix.quavovel.ui.components.imagezoom.easing.Cubic;
import com.raltalix.quavovel.ui.components.imagezoom.easing.Easing;

/**
 * ImageView whose image fits the view and can be zoomed (pinch, double tap) and panned; the
 * double-tap zoom is animated with a cubic easing. In a ViewPager it scrolls horizontally only
 * while the zoomed image has room to move, so otherwise the pager turns the page.
 */
public class ZoomImageView extends ImageView {

    /**
     * Zoom stays within 1 to 4 times the fitted size; a double tap on a fitted image animates to
     * 2.5 over 300 ms.
     */
    private static final float SCALA_MAX = 4f;
    private static final float SCALA_DOPPIO_TOCCO = 2.5f;
    private static final long DURATA_ZOOM = 300;

    // base: the image fitted in the view; utente: the zoom and pan on top of it
    private final Matrix base = new Matrix();
    private final Matrix utente = new Matrix();
    /**
     * schermo is scratch space for base followed by utente; valori receives utente's nine values
     * when the scale is read.
     */
    private final Matrix schermo = new Matrix();
    private final float[] valori = new float[9];
    private final Easing easing = new Cubic();

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is relative to the previous event, so multiplying it by the
                // current scale gives the absolute target that zoomTo clamps.
                zoomTo(getScala() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector receive the rest of the gesture,
                // including scrolls and double taps.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScala() > 1f) {
                    utente.postTranslate(-distanceX, -distanceY);
                    aggiorna();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A zoomed image goes back to fitted, and a fitted one zooms to 2.5 around the
                // tapped point.
                zoomAnimato(getScala() > 1f ? 1f : SCALA_DOPPIO_TOCCO, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // a new image starts fitted, not zoomed
        utente.reset();
        aggiornaBase();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A new size changes the fit, so base is rebuilt while utente is kept.
        if (changed)
            aggiornaBase();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // During a pinch the gesture detector gets no events, so the fingers' moves are not also
        // taken as a scroll or a tap.
        if (!scaleDetector.isInProgress())
            gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (getScala() <= 1f)
            return false;
        RectF r = rettangoloImmagine();
        // The half-pixel tolerance absorbs rounding: in a view 1000 wide, a right edge at 1000.3
        // still returns false.
        return direction < 0 ? r.left < -0.5f : r.right > getWidth() + 0.5f;
    }

    /** The zoom over the fitted image: 1 = fitted. */
    public float getScala() {
        utente.getValues(valori);
        // Reading only MSCALE_X is enough, because utente only receives equal x and y scales plus
        // translations.
        return valori[Matrix.MSCALE_X];
    }

    private void aggiornaBase() {
        base.reset();
        Drawable d = getDrawable();
        // Without a drawable of positive size, or before the view is laid out, base stays
        // identity.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        aggiorna();
    }

    private void zoomTo(float scala, float x, float y) {
        scala = Math.max(1f, Math.min(SCALA_MAX, scala));
        // The factor is relative to the current scale: going from 2 to a target of 3 applies 1.5,
        // around the focus point, so that point stays fixed on screen.
        float f = scala / getScala();
        utente.postScale(f, f, x, y);
        aggiorna();
    }

    private void zoomAnimato(final float scala, final float x, final float y) {
        final float inizio = getScala();
        final long t0 = SystemClock.uptimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                // Elapsed time is capped at the duration, and further frames are posted about
                // every 16 ms until it is reached.
                long t = Math.min(DURATA_ZOOM, SystemClock.uptimeMillis() - t0);
                zoomTo((float) easing.easeOut(t, inizio, scala - inizio, DURATA_ZOOM), x, y);
                if (t < DURATA_ZOOM)
                    postDelayed(this, 16);
            }
        });
    }

    /** Keeps the image inside the view (centred where smaller) and shows the result. */
    private void aggiorna() {
        if (getDrawable() != null) {
            RectF r = rettangoloImmagine();
            utente.postTranslate(spostamento(r.left, r.right, getWidth()), spostamento(r.top, r.bottom, getHeight()));
        }
        schermo.set(base);
        schermo.postConcat(utente);
        setImageMatrix(schermo);
    }

    private static float spostamento(float min, float max, int lato) {
        // Example: in a view 1000 wide, an 800-wide image at left 50 moves by (1000-800)/2-50 =
        // 50, which centres it; a 1500-wide image at left 20 moves by -20, which closes the gap on
        // the left.
        if (max - min <= lato)
            return (lato - (max - min)) / 2 - min;
        if (min > 0)
            return -min;
        if (max < lato)
            return lato - max;
        return 0;
    }

    private RectF rettangoloImmagine() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d != null ? d.getIntrinsicWidth() : 0, d != null ? d.getIntrinsicHeight() : 0);
        schermo.set(base);
        schermo.postConcat(utente);
        schermo.mapRect(r);
        return r;
    }
}
