/*
 * Shows a camera preview with a fixed overlay image, takes a photo and hands the overlaid result
 * to PreviewImageWithOverlayActivity for confirmation. onStart asks for camera and storage
 * permissions on API 23 and later, and init runs only once all are granted. init sizes the preview
 * area and the overlay and creates the CustomSurfaceView once. captureWithOverlay stores the two
 * files the surface view returns, and onActivityResult for request 1001 passes them to
 * saveAndUploadImage on OK or deletes them otherwise. A null mSurfaceView means no preview yet,
 * and the capture and switch handlers check for it.
 */
package com.raltalix.quavovel.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.CustomSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OverlayAlleanzaActivity extends FragmentActivity {

    /**
     * Request code for the permission request; the preview screen uses the separate code 1001.
     */
    public static final int CAPTURE_REQUEST_PERMISSION = 1;

    private CustomSurfaceView mSurfaceView;
    /**
     * These two file fields hold the plain photo and the overlaid photo between the capture and
     * the preview screen's result.
     */
    private File mBitmapFileOrg;
    private File mBitmapFileOve;
    private Button mCaptureButtonLayout;
    private Button mSwitchButtonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay_alleanza);
        // Keeps the screen on while the camera preview is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSurfaceView = null;
        mBitmapFileOrg = null;
        mBitmapFileOve = null;

        mCaptureButtonLayout = (Button) findViewById(R.id.capture_button_layout);
        mSwitchButtonLayout = (Button) findViewById(R.id.switch_button_layout);
        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
        Drawable gd = ThemeSettings.Buttons.getBackgroundDrawableDefault();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            mCaptureButtonLayout.setBackground(gd);
            mSwitchButtonLayout.setBackground(gd);
        } else{
            mCaptureButtonLayout.setBackgroundDrawable(gd);
            mSwitchButtonLayout.setBackgroundDrawable(gd);
        }
        int textColor = ThemeSettings.Buttons.textColorDefault();
        Utility.setTextViewColor(mCaptureButtonLayout, textColor);
        Utility.setTextViewColor(mSwitchButtonLayout, textColor);

        }

    @Override
    protected void onStart() {
        super.onStart();

        // Before API 23 the permissions are granted at install, so init runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.CAMERA);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            // Only the missing permissions are requested, and in that case init waits for
            // onRequestPermissionsResult.
            if (permissions.size() > 0) {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), CAPTURE_REQUEST_PERMISSION);
            } else {
                init();
            }
        }else{
            init();
        }
    }

    private void init() {

        // onStart runs each time the activity becomes visible, and this null check keeps a single
        // surface view.
        if(mSurfaceView == null) {
            final RelativeLayout surfaceViewLayout =
                    (RelativeLayout)findViewById(R.id.surface_view_layout);

            final ImageView overlay =
                    (ImageView)findViewById(R.id.overlay_image);

            final DisplayMetrics metrics =
                    getResources().getDisplayMetrics();

            final int width = metrics.widthPixels;
            // Gives a 3:4 portrait area: a 1080-pixel-wide screen yields a height of 1080 / 0.75 =
            // 1440.
            final int height = Math.round(width / 0.75f);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, height);
            rlp.addRule(RelativeLayout.CENTER_VERTICAL);
            surfaceViewLayout.setLayoutParams(rlp);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only the image size is read, and no bitmap is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.maschera_dito, options);

            final float imageHeight = options.outHeight;
            final float imageWidth = options.outWidth;

            float imageRatio;
            // The ratio is the short side over the long side, so it is at most 1 and the overlay
            // is laid out taller than wide whatever the image's orientation; it is then rounded to
            // five decimals.
            if(imageHeight < imageWidth) {
                imageRatio = imageHeight / imageWidth;
            }
            else {
                imageRatio = imageWidth / imageHeight;
            }

            imageRatio = Math.round(imageRatio * 100000f);
            imageRatio /= 100000f;

            // The overlay takes half the preview height: 1440 gives 720, and a 600x800 image
            // (ratio 0.75) gives a width of 540.
            final int overlayHeight = Math.round(height * .50f);
            overlay.getLayoutParams().height = overlayHeight;
            overlay.getLayoutParams().width = Math.round(overlayHeight * imageRatio);

            mSurfaceView = new CustomSurfaceView(this);
            // Index 0 places the surface view first, so it is drawn beneath the layout's other
            // children.
            surfaceViewLayout.addView(mSurfaceView, 0);
            mSurfaceView.startPreview(Utility.getDisplaySize(this), false, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request that captureWithOverlay makes when it opens the preview screen.
        if(requestCode == 1001) {
            if(resultCode == RESULT_OK) {
                saveAndUploadImage(mBitmapFileOrg, false);
                saveAndUploadImage(mBitmapFileOve, true);
            }
            else {
                // When the preview is not accepted, both captured files are deleted and their
                // fields cleared.
                if(mBitmapFileOrg != null && mBitmapFileOrg.exists()) {
                    mBitmapFileOrg.delete();
                    mBitmapFileOrg = null;
                }

                if(mBitmapFileOve != null && mBitmapFileOve.exists()) {
                    mBitmapFileOve.delete();
                    mBitmapFileOve = null;
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (requestCode == CAPTURE_REQUEST_PERMISSION) {

            boolean pass = true;

            // pass stays true only if every returned result is granted. If the request is
            // interrupted the arrays are empty, the loop does not run, and init is still called.
            for(int i = 0; i < permissions.length; ++i) {
                pass = pass && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if(!pass) {
                    break;
                }
            }

            // On a denial nothing is set up, and the next onStart asks again.
            if(pass) {
                init();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Click handler for the capture button: without a network connection it shows an alert, and
     * without a preview it does nothing.
     */
    public void captureWithOverlay(View v) {

            if(!IoUtils.isNetworkConnected())
            {
                Utility.showAlert(this,getString(R.string.download_error));
                return;
            }else if (mSurfaceView != null) // no preview until the permissions are granted
            {
                mSurfaceView.takePicture(this, new CustomSurfaceView.PhotoTaken() {
                    @Override
                    public void done(File org, File withOverlay) {

                        // The files are kept so that onActivityResult can save them or delete them
                        // once the preview screen answers.
                        mBitmapFileOrg = org;
                        mBitmapFileOve = withOverlay;

                        Intent intent = new Intent(OverlayAlleanzaActivity.this, PreviewImageWithOverlayActivity.class);
                        // The preview screen receives only the overlaid file, as a file Uri.
                        intent.setData(Uri.fromFile(withOverlay));
                        startActivityForResult(intent, 1001);
                    }
                });

            }

    }

    public void actionSwitchCamera(View v) {
        if (mSurfaceView != null)
            mSurfaceView.switchCamera();
    }

    private void saveAndUploadImage(File f, boolean withOverlay) {
        
    }

}
