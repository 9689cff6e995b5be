/*
 * Shows a live preview through the legacy android.hardware.Camera API and captures photos.
 * startPreview must come first: it creates the camera list, marks the index as unset and registers
 * this view for surface callbacks. surfaceChanged then opens the camera, picks a preview size and
 * starts the preview. switchCamera cycles through the cameras found. takePicture saves the rotated
 * photo and a copy with an image overlay. takePhoto returns the rotated bitmap to its callback.
 * mOrgCameraOrientation, set while opening, controls how captures are rotated.
 */
package com.raltalix.quavovel.ui.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Fraction of the photo's height the overlay takes: 0.5 makes the overlay half as tall as the
	 * photo.
	 */
	public static final float RAPPORTO_OVERLAY_FOTO = 0.5f;
	private OnSetPreviewSize mSetPreviewSizeHandler;
	private Camera mCamera;
	/**
	 * Facing value of each camera, indexed by camera id; it is filled by findCameras.
	 */
	private List<Integer> mListCameras;
	/**
	 * -1 means cameras have not been enumerated yet, which triggers findCameras in initCamera.
	 */
	private int mCurrentCameraIdx;
	private Camera.Size mPreviewSize;
	private Point mScreenSize;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Sensor orientation in degrees used by rotateBitmap; it stays 0 unless the portrait branch of
	 * setCameraDisplayOrientation runs.
	 */
	private int mOrgCameraOrientation;

	public CustomSurfaceView(Context context) {
		super(context);
	}
	public CustomSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CustomSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Records each camera's facing value and selects the last front-facing camera. If no camera
	 * faces front, the index stays -1 and falls back to camera 0.
	 */
	private void findCameras() {
		int camNumber = Camera.getNumberOfCameras();
		for (int i = 0; i < camNumber; i++) {			
			Camera.CameraInfo camInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, camInfo);
			mListCameras.add(camInfo.facing);
			if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				mCurrentCameraIdx = i;
		}
		if (mCurrentCameraIdx == -1)
			mCurrentCameraIdx = 0;
	}
	
	private void setCameraDisplayOrientation(android.app.Activity activity, int cameraId, android.hardware.Camera camera) {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);

		Point screenSize = Utility.getDisplaySize(activity);		
		
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
	    // Display orientation and mOrgCameraOrientation are set only inside this branch, which
	    // needs a taller-than-wide screen; otherwise both keep their previous values.
	    if ((rotation == 0 || rotation == 180) && screenSize.y > screenSize.x)
	    {	    	
	    	int degrees = 0;
	    	int result;
	    	if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	    		result = (info.orientation + degrees) % 360;
	    		// The front preview is mirrored, so the rotation is reversed: a front sensor at
	    		// 270 gives 270, then (360 - 270) % 360 = 90.
	    		result = (360 - result) % 360;  // compensate the mirror
	    	} else {  // back-facing
	    		// With degrees 0, a back sensor at 90 gives 90.
	    		result = (info.orientation - degrees + 360) % 360;
	    	}
	    	
	    	mOrgCameraOrientation = info.orientation; 
	    	
	    	camera.setDisplayOrientation(result);
	    }
	}
	
	/**
	 * Returns the largest-area supported size that fits within width by height, or null if none
	 * fits. Example: bounds 1080x1920 with 1920x1080, 960x720 and 640x480 rejects the first
	 * because its width is too large, then picks 960x720. On equal area, the first size wins.
	 */
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters)
	{
	    Camera.Size result=null;

	    for (Camera.Size size : parameters.getSupportedPreviewSizes())
	    {
	        if (size.width<=width && size.height<=height)
	        {
	            if (result==null)
	                result=size;
	            else
	            {
	            	int resultArea=result.width*result.height;            
	                int newArea=size.width*size.height;

	                if (newArea>resultArea) 
	                {
	                	result = size;
	                }
	            }
	        }
	    }

	    return result;
	}

	/**
	 * Exceptions are printed and swallowed, so a failed open leaves mCamera unassigned by this
	 * call. Callers check mCamera against null for this.
	 */
	private void initCamera(SurfaceHolder holder) {
		if (mCurrentCameraIdx == -1)
			findCameras();
		 
		try {
			mCamera = Camera.open(mCurrentCameraIdx);
			mCamera.setPreviewDisplay(holder);
			setCameraDisplayOrientation((Activity)getContext(), mCurrentCameraIdx, mCamera);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startCameraPreview() {
		// No preview when initCamera could not open the camera.
		if (mCamera == null)
			return;
		Camera.Parameters parameters = mCamera.getParameters();
		// The screen size given to startPreview bounds the preview size.
		mPreviewSize = getBestPreviewSize(mScreenSize.x, mScreenSize.y, parameters);
		// The callback receives the chosen size before it is applied to the camera.
		if (mSetPreviewSizeHandler != null)
			mSetPreviewSizeHandler.done(mPreviewSize);
		
		parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);		
		mCamera.setParameters(parameters);			
		
		mCamera.startPreview();
	}
	
	/**
	 * Resets the camera list and index on each call, so the next open enumerates cameras again.
	 * With force, the camera is opened and previewed at once instead of waiting for the holder to
	 * call surfaceChanged.
	 */
	public void startPreview(Point screenSize, boolean force, OnSetPreviewSize callback) {
		mSetPreviewSizeHandler = callback;
		mScreenSize = screenSize;

		mListCameras = new ArrayList<Integer>();
		 mCurrentCameraIdx = -1;

		 mSurfaceHolder = getHolder();
		 mSurfaceHolder.addCallback(this);		
		 // Push buffers are what the legacy camera preview required on old Android versions; newer
		 // ones set this type automatically.
		 mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		 
		 if (force)
			 surfaceChanged(mSurfaceHolder, 0, 0, 0);
	}
	
	public void switchCamera() {		
		if (mCamera != null) {
			// Only one camera can be open at a time, so the current one is stopped and released
			// before the next is opened.
			mCamera.stopPreview();			
			mCamera.release();
			mCamera = null;
		}
		
		// Wraps around: with 2 cameras, index 1 moves to 2, which equals the size, so it becomes
		// 0.
		mCurrentCameraIdx++;
		if (mCurrentCameraIdx == mListCameras.size())
			mCurrentCameraIdx = 0;
		
		initCamera(mSurfaceHolder);			
		startCameraPreview();
	}
	
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		initCamera(holder);
		startCameraPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the preview and releases the camera when the surface goes away.
		if (mCamera == null)
			return;
		mCamera.stopPreview();
		mCamera.release();
	}
	
	/**
	 * Captures a JPEG, rotates it and saves it as IMG_<millis>.jpg in a folder named after the app
	 * under the public Pictures directory. It then draws the overlay image onto the photo and
	 * saves it again as IMG_<millis>_O.jpg, and passes both files to callback. I/O errors are
	 * printed, and then the callback is not called.
	 */
	public void takePicture(final Activity act, final PhotoTaken callback) {		
		
		Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
			
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				try {
					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					bitmapOptions.inMutable = true;
					Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);
					photo = rotateBitmap(photo);
					
					if (photo != null) {
						File f = android.os.Environment.getExternalStoragePublicDirectory(
										android.os.Environment.DIRECTORY_PICTURES);
						
						String folderName =  act.getString(R.string.app_name);
						
						File f1 = new File(f, folderName);
						if (!f1.exists())
							f1.mkdirs();
						
						String format = String.format("IMG_%d.jpg", System.currentTimeMillis());
						
						File f2 = new File(f1, format);
						if (!f2.exists())
							f2.createNewFile();
						
						FileOutputStream o = new FileOutputStream(f2);
						photo.compress(Bitmap.CompressFormat.JPEG, 100, o);
						o.flush();
						o.close();

						//Mask
						BitmapFactory.Options bitmapOptionsBounds = new BitmapFactory.Options();
						// Only the overlay's dimensions are read here, to get its aspect ratio
						// without loading its pixels.
						bitmapOptionsBounds.inJustDecodeBounds = true;

						BitmapFactory.decodeResource(getResources(), R.drawable.maschera_dito, bitmapOptionsBounds);
						
						float rapportoOverlay;
						float height = bitmapOptionsBounds.outHeight;
						float width = bitmapOptionsBounds.outWidth;
						
						// The ratio is short side over long side, so it is at most 1: a 300x600
						// overlay gives 0.5.
						if (height < width)
							rapportoOverlay = height / width;
						else
							rapportoOverlay = width / height;
						
						// Rounds the ratio to five decimals: 0.3333333 becomes 0.33333.
						rapportoOverlay = Math.round(rapportoOverlay * 100000);
						rapportoOverlay /= 100000;						
						
						Bitmap bitmapOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.maschera_dito);
																	
						Canvas cvs = new Canvas(photo);

						// For a photo 2000 pixels tall with ratio 0.5, the overlay becomes 1000
						// tall and 500 wide.
						float h = photo.getHeight() * RAPPORTO_OVERLAY_FOTO;
						float w = Math.round(h * rapportoOverlay);
						
						bitmapOverlay = Bitmap.createScaledBitmap(bitmapOverlay, Math.round(w), Math.round(h), true);
						
						// Centres the overlay horizontally and sits it on the bottom edge of the
						// photo.
						float x_bitmap = (photo.getWidth() / 2) - (bitmapOverlay.getWidth() / 2);
						float y_bitmap = cvs.getHeight() - bitmapOverlay.getHeight(); 							
						cvs.drawBitmap(bitmapOverlay, x_bitmap, y_bitmap, null);

						File fo = android.os.Environment.getExternalStoragePublicDirectory(
								android.os.Environment.DIRECTORY_PICTURES);

						File fo1 = new File(fo, folderName);
						if (!fo1.exists())
							fo1.mkdirs();

						// The time is read again, so this name's millis can differ from the first
						// file's.
						String format_o = String.format("IMG_%d_O.jpg", System.currentTimeMillis());

						File fo2 = new File(fo1, format_o);
						if (!fo2.exists())
							fo2.createNewFile();

						FileOutputStream o1 = new FileOutputStream(fo2);
						photo.compress(Bitmap.CompressFormat.JPEG, 100, o1);
						o1.flush();
						o1.close();
						
						callback.done(f2, fo2);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		};
		
		if (mCamera != null)
			mCamera.takePicture(null, null, mPictureCallback);		
	}

	/**
	 * Captures a photo and hands the decoded, rotated bitmap to callback; it does nothing when no
	 * camera is open.
	 */
	public void takePhoto(final PhotoTakenV2 callback) {
		// Without an open camera (see initCamera) there is nothing to capture.
		if (mCamera == null)
			return;
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {

				// Makes sure a folder named by ApplicationData.ID_EVENTO() exists under the app's
				// files directory.
				File storageDir = new File(
						ApplicationData.APPLICATION.getFilesDir(), "" + ApplicationData.ID_EVENTO());
				if (!storageDir.exists())
					storageDir.mkdirs();

				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				bmp = rotateBitmap(bmp);

				callback.done(bmp);
			}
		});
	}

	/**
	 * Rotates by mOrgCameraOrientation: at 90 degrees a 4000x3000 bitmap becomes 3000x4000, while
	 * at 0 the bitmap keeps its size.
	 */
	public Bitmap rotateBitmap(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.setRotate(mOrgCameraOrientation);

		Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// The source bitmap is recycled unless createBitmap returned it unchanged, so callers must
		// use only the returned one.
		if (bmRotated != bitmap)
			bitmap.recycle();
		return bmRotated;
	}
	
	/**
	 * Receives the plain photo file and the file with the overlay drawn on it.
	 */
	public interface PhotoTaken {
		public void done(File photoFile, File overlayFile);
	}

	/**
	 * Receives the rotated captured bitmap.
	 */
	public interface PhotoTakenV2 {
		void done(Bitmap bitmap);
	}

	/**
	 * Receives the chosen preview size, which can be null when no supported size fits.
	 */
	public interface OnSetPreviewSize {
		public void done(Camera.Size size);
	}
}
