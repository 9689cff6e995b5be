package com.raltalix.quavovel.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.raltalix.quavovel.R;

/**
 * Shows the photo just taken (intent data, a file Uri) to keep it (RESULT_OK) or discard it
 * (RESULT_CANCELED, also on Back). The callers save or upload the file themselves.
 */
public class PreviewImageWithOverlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_image_with_overlay);

        // Without data the image stays empty, but both buttons still return a result.
        if (getIntent().getData() != null) {
            ImageView ivPreview = (ImageView) findViewById(R.id.ivPreview);
            ivPreview.setImageBitmap(BitmapFactory.decodeFile(getIntent().getData().getPath()));
        }
    }

    /**
     * Only the result code is returned; the callers still hold the file they passed in.
     */
    public void confirmAction(View v) {
        setResult(RESULT_OK);
        finish();
    }

    public void discardAction(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
