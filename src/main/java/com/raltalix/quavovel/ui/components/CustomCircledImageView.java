/*
 * Draws a source bitmap cropped to a circle with a stroked border. When no bitmap is set, it draws
 * a filled circle instead. The circle's diameter is fixed on the first onDraw as the smaller of
 * the view's width and height. The cropped bitmap is cached in mBitmapToDraw and rebuilt only
 * after setBitmap or setBorderWidth clears it. Colour and width setters update the paints and call
 * invalidate to redraw.
 */
package com.raltalix.quavovel.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class CustomCircledImageView extends View {
	private int mFillColor;
	private int mBorderColor;
	private int mBorderWidth;
	/**
	 * Cached circular crop of mSourceBitmap; null means it must be rebuilt on the next draw.
	 */
	private Bitmap mBitmapToDraw;
	/**
	 * Circle diameter in pixels; zero means not measured yet.
	 */
	private int mBestSize;
	private Bitmap mSourceBitmap;
	
	private Paint mStrokePainter;
	private Paint mFillPainter;
	private Paint mBitmapPainter;
	private Paint mTextPainter;

	public CustomCircledImageView(Context context) {
		super(context);
		init();
	}

	public CustomCircledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CustomCircledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
	    init();
	}
	
	private void init() {
		mStrokePainter = new Paint();
		mStrokePainter.setStyle(Paint.Style.STROKE);

		mFillPainter = new Paint();
		mFillPainter.setStyle(Paint.Style.FILL);
		
		mTextPainter = new Paint();
		mTextPainter.setColor(Color.BLACK);
    	mTextPainter.setAntiAlias(true);
    	mTextPainter.setFakeBoldText(false);
    	mTextPainter.setStyle(Paint.Style.FILL);
    	mTextPainter.setTextAlign(Paint.Align.CENTER);
    	mTextPainter.setStrokeWidth(mBorderWidth);
		
		mBitmapPainter = new Paint();
		
		// Left at zero so onDraw measures the view the first time it draws.
		this.mBestSize = 0;
	}
	
	private void scaleAndCropBitmap() {
		if (mBitmapToDraw == null) {
			// The crop leaves room for the border: with mBestSize 200 and mBorderWidth 10, the
			// cropped bitmap is 190 by 190.
			int bmpMaxSize = mBestSize - mBorderWidth;
			Bitmap bmpToCrop = scaleBitmap(bmpMaxSize);
			mBitmapToDraw = Bitmap.createBitmap(bmpMaxSize, bmpMaxSize, Bitmap.Config.ARGB_8888);

			Paint painter = new Paint();
			painter.setAntiAlias(true);
			painter.setFilterBitmap(true);
			painter.setDither(true);

			Canvas cvs = new Canvas(mBitmapToDraw);
			// The new bitmap is cleared to fully transparent, so everything outside the circle
			// stays see-through.
			cvs.drawARGB(0, 0, 0, 0);
			painter.setColor(Color.LTGRAY);
			cvs.drawCircle(bmpMaxSize / 2, bmpMaxSize / 2, bmpMaxSize / 2, painter);
			// With SRC_IN, the bitmap drawn next keeps pixels only where the grey circle was
			// painted, which crops it to the circle.
			painter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			// Centres the scaled bitmap in the square: a 190x143 bitmap in a 190 square is drawn
			// at (0, 24).
			cvs.drawBitmap(bmpToCrop, bmpMaxSize / 2 - bmpToCrop.getWidth() / 2, bmpMaxSize / 2 - bmpToCrop.getHeight() / 2, painter);
		}
	}
	
	private Bitmap scaleBitmap(int maxSize) {
		Bitmap bitmap = null;
		// Scales to fit inside maxSize while keeping the aspect ratio. Scaling is skipped when
		// either side already equals maxSize. Example: 400x300 with maxSize 190 gives scale
		// min(0.475, 0.633) = 0.475 and a 190x143 result.
		if (mSourceBitmap.getWidth() != maxSize && mSourceBitmap.getHeight() != maxSize) {
			float scale = Math.min(((float) maxSize / mSourceBitmap.getWidth()), 
					((float) maxSize / mSourceBitmap.getHeight()));

			int w = Math.round(scale * mSourceBitmap.getWidth());
			int h = Math.round(scale * mSourceBitmap.getHeight());

			bitmap = Bitmap.createScaledBitmap(mSourceBitmap, w, h, false);
		}
		else
			bitmap = mSourceBitmap;

		return bitmap;
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Measured once; later changes to the view's size do not change mBestSize.
        if (mBestSize == 0) {
        	mBestSize = Math.min(getWidth(), getHeight());
        }

        canvas.drawARGB (  0,   0,   0,   0);
        
        if (mSourceBitmap != null) {
        	scaleAndCropBitmap();
			
        	// Centres the cached crop in the view, whose size can differ from mBestSize along the
        	// longer axis.
        	int top = getHeight() / 2 - mBitmapToDraw.getHeight() / 2;
			
        	int left = getWidth() / 2 - mBitmapToDraw.getWidth() / 2;
			
        	canvas.drawBitmap(mBitmapToDraw, left, top, mBitmapPainter);
        	// The stroke is centred on its path, so the radius is cut by half the border width:
        	// with 200 and 10, the radius is 95 and the stroke covers 90 to 100.
        	canvas.drawCircle(getWidth() / 2, getHeight() / 2, mBestSize / 2 - mBorderWidth / 2, mStrokePainter); 
        }        
        else {
        	// Without a bitmap, a filled circle of the full diameter is drawn in the fill colour.
        	canvas.drawCircle(getWidth() / 2, getHeight() / 2, mBestSize / 2, mFillPainter);	
		}         
    }
	
	public void setBorderWidth(int value) {
		mBorderWidth = value;
		mStrokePainter.setStrokeWidth(mBorderWidth);
		
		// The cropped size depends on the border width, so the cache is dropped; colour changes
		// need no rebuild.
		mBitmapToDraw = null;
		
		invalidate();
	}
	
	public void setBorderColor(int value) {
		mBorderColor = value;
		mStrokePainter.setColor(mBorderColor);
		
		invalidate();
	}
	
	public void setFillColor(int value) {
		mFillColor = value;
		mFillPainter.setColor(mFillColor);
		
		invalidate();
	}
	
	public void setBitmap(Bitmap bitmap) {
		mSourceBitmap = bitmap;
		// Drops the cached crop so the next onDraw crops the new bitmap.
		mBitmapToDraw = null;
		
		invalidate();
	}
}
