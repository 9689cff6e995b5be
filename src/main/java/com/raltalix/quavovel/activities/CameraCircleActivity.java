/*
 * Shows a camera preview with a centered circular viewfinder, takes a photo, crops it to a
 * centered square JPEG in the app cache and opens it in PreviewImageWithOverlayActivity. onCreate
 * fixes the target file from the SAVE_FILE_NAME extra, and onStart or the permission result starts
 * the preview. The preview-size callback lays out the preview and the overlay once, guarded by the
 * static isSet flag that onStop clears. takePhotoAction writes the file and starts the preview
 * screen with request 1001. When that screen returns RESULT_OK, the file is uploaded to S3 and the
 * returned string becomes the user's check-in picture URL and its image-cache key.
 */
package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.gateways.AmazonS3Gateway;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.ui.components.CustomSurfaceView;
import com.raltalix.quavovel.ui.components.fontawesome.ButtonAwesome;
import com.raltalix.quavovel.utils.PermissionsUtils;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;

public class CameraCircleActivity extends Activity {
	/**
	 * Intent extra key for the file name the photo is saved under, inside the save directory built
	 * in onCreate.
	 */
	public static final String SAVE_FILE_NAME = "SAVE_FILE_NAME";

    private CustomSurfaceView csvPreview;
    private ButtonAwesome baCapture;
    private RelativeLayout rlSurfaceView;
    /**
     * Static, so it is shared by every instance; set once the viewfinder is laid out, reset by onStop.
     */
    private static boolean isSet = false;
    private ImageView ivMirino = null;
    private File savePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_circle);

        csvPreview = (CustomSurfaceView) findViewById(R.id.csv_preview);
        baCapture = (ButtonAwesome) findViewById(R.id.ba_capture);
        rlSurfaceView = (RelativeLayout) findViewById(R.id.surface_view_layout);
        // The app's cache directory is the base for every saved photo.
        File saveDir = getCacheDir();

        // Photos go in a per-event subfolder named after ApplicationData.ID_EVENTO() unless the
        // build is single-event and not QUAVOVEL_READY.
        if (ConfigConstants.QUAVOVEL_READY || !ConfigConstants.EVENTO_SINGOLO)
            saveDir = new File(saveDir, ApplicationData.ID_EVENTO()
                    + "");
        if (!saveDir.exists())
            saveDir.mkdirs();

        // The caller chooses the file name, and any earlier capture under the same name is
        // replaced when a new photo is taken.
        String saveFileName = getIntent().getStringExtra(SAVE_FILE_NAME);
        this.savePath = new File(saveDir, saveFileName);

        setStyle();
    }

    private void setStyle() {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(10 * Utility.getDensity(this));
        gd.setColor(Color.LTGRAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            baCapture.setBackground(gd);
        } else {
            baCapture.setBackgroundDrawable(gd);
        }
        Utility.setTextViewColor(baCapture, Color.DKGRAY);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
        // The preview is started in both cases, with openCamera false while the camera permission
        // is missing; onRequestPermissionsResult calls initSurfaceView(true) once the permission
        // check passes.
        if (PermissionsUtils.checkForPermissionsCamera(this)) {
            initSurfaceView(true);
        } else {
            initSurfaceView(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request code is handled here; all other codes go to the superclass.
        if (requestCode == PermissionsUtils.REQUEST_CODE_FOR_PERMISSIONS_CAMERA) {
            if (PermissionsUtils.checkForPermissionsCamera(this))
                initSurfaceView(true);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initSurfaceView(boolean openCamera) {
        // The display size is used below to tell portrait from landscape when orienting the
        // preview size.
        final Point size = Utility.getDisplaySize(this);
        csvPreview.startPreview(size, openCamera, new CustomSurfaceView.OnSetPreviewSize() {
            @Override
            public void done(Camera.Size customSize) {
                // The flag stops later callbacks from resizing the layout and adding a second
                // overlay until onStop clears it.
                if (!isSet) {
	                int width, height;
	                int screenRotation = getWindowManager().getDefaultDisplay().getRotation();
	                // Portrait means rotation 0 or 180 with a display taller than wide; then the
	                // shorter preview side becomes the width. For example, a 1280x720 preview on a
	                // 1080x1920 display gives a 720x1280 layout, and in any other case 1280x720.
	                if ((screenRotation == Surface.ROTATION_0 || screenRotation == Surface.ROTATION_180) && size.y > size.x) {
	                    width = Math.min(customSize.width, customSize.height);
	                    height = Math.max(customSize.width, customSize.height);
	                } else {
	                    width = Math.max(customSize.width, customSize.height);
	                    height = Math.min(customSize.width, customSize.height);
	                }
	                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
	                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    rlSurfaceView.setLayoutParams(lp);
	                ivMirino = new ImageView(CameraCircleActivity.this);
                    Drawable d = getResources().getDrawable(R.drawable.shape_circle);
	    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	                    ivMirino.setBackground(d);
	                } else {
	                    ivMirino.setBackgroundDrawable(d);
	                }
	    	        // The circle is 80% of the shorter preview side, so a 1280x720 preview gets a
	    	        // centered 576x576 circle.
	    	        int min = Math.min(customSize.width, customSize.height);
	    			int sizeMirino = Math.round(min * .8f);
	    			lp = new RelativeLayout.LayoutParams(sizeMirino, sizeMirino);
	    			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
	    			ivMirino.setLayoutParams(lp);
	    			// The overlay is added to the same layout as the preview, so it is drawn over
	    			// it.
	    			rlSurfaceView.addView(ivMirino);
	    			isSet = true;
                }
            }
        });
    }

    /**
     * The clicked view is not used; the photo arrives asynchronously in the PhotoTakenV2 callback.
     */
    public void takePhotoAction(View v) {
        csvPreview.takePhoto(new CustomSurfaceView.PhotoTakenV2() {
            @Override
            public void done(Bitmap photo) {
                try {
                    // The file is deleted and recreated so the new JPEG fully replaces any earlier
                    // capture.
                    if (savePath.exists())
                        savePath.delete();
                    savePath.createNewFile();
                    // The crop is taken before the original bitmap is recycled, because
                    // createBitmap reads its pixels from it.
                    Bitmap bmp = cropBitmap(photo);
                    photo.recycle();
                    FileOutputStream os = new FileOutputStream(savePath);
                    // JPEG at quality 100, flushed and closed before the file is handed to the
                    // next screen.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    os.flush();
                    os.close();

                    Intent i = new Intent(CameraCircleActivity.this,
                            PreviewImageWithOverlayActivity.class);
                    i.setData(Uri.fromFile(savePath));
                    // Request code 1001 is the one onActivityResult checks for to start the
                    // upload.
                    startActivityForResult(i, 1001);
                } catch (Exception ex) {
                    // Any failure while writing the file closes this screen without setting a
                    // result.
                    finish();
                }
            }
        });
    }
    
    /**
     * Returns the largest centered square: a 1280x720 bitmap gives size 720, left 640-360=280 and
     * top 0; a 720x1280 one gives left 0 and top 280; a square one gives 0 and 0.
     */
    public static Bitmap cropBitmap(Bitmap bmp) {
    	int size = Math.min(bmp.getWidth(), bmp.getHeight());
    	int left = (bmp.getHeight() > bmp.getWidth()) ? 0 : (bmp.getWidth() / 2 - size / 2);
    	int top = (bmp.getHeight() > bmp.getWidth()) ? (bmp.getHeight() / 2 - size / 2) : 0;
        return Bitmap.createBitmap(bmp, left, top, size, size);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {            	
                // The dialog blocks input until the upload callback dismisses it, on success or failure.
                final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
                // The remote path is <event id>/Foto/CheckIn/<local file name>.
                String uploadFileDir = ApplicationData.ID_EVENTO()
                        + "/Foto/CheckIn";
                File tgtFilePath = new File(uploadFileDir, savePath.getName());
                AmazonS3Gateway.upload(CameraCircleActivity.this, savePath, tgtFilePath, new AsyncCallback<String>() {
                    @Override
                    public void done(String result) {
                    	// The upload result string is saved as the check-in picture URL on the
                    	// in-memory user.
                    	EvtUser u = ApplicationData.USER_FULL();
                        u.setCheckInPictureUrl(result);
                        ApplicationData.USER_FULL(u);
                        // The check-in picture URL is stored in memory first, then persisted
                        // asynchronously with no callback.
                        u.saveAsync(null);

                        // The local file is decoded and stored in the image loader's disk cache
                        // under the URL, so the image can be shown without downloading it. If that
                        // save throws, a null bitmap is saved under the key, and if that throws
                        // too, the whole disk cache is cleared.
                        DiskCache dc = ImageLoader.getInstance().getDiskCache();
                        try {
                            if (dc.get(result) != null)
                                dc.save(result, BitmapFactory.decodeFile(savePath.getAbsolutePath()));
                            else
                                dc.save(result, BitmapFactory.decodeFile(savePath.getAbsolutePath()));
                        } catch (Exception ex) {
                            try {
                                dc.save(result, null);
                            } catch (Exception ex2) {
                                dc.clear();
                            }
                        }
                        // Clearing the memory cache makes any image held under the same URL reload
                        // from the disk cache.
                        ImageLoader.getInstance().getMemoryCache().clear();
                        progress.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void error(Exception e) {
                        progress.dismiss();
                        // On upload failure the screen stays open with the photo still in the
                        // cache directory, and no result is set.
                        Utility.showToast(CameraCircleActivity.this, getString(R.string.download_error));
                    }
                });
            } else {
                // Cancelling the preview screen also closes this one.
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // No result is set, so the caller receives the default RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onStop() {
        // Clearing the flag lets the next preview-size callback lay out the viewfinder again.
        isSet = false;
        super.onStop();
    }
}
