/*
 * Decodes the photo once into foto and keeps only a rotation angle. Every rotate button and the
 * final save rebuild the cropped, rotated square from that untouched original, so repeated turns
 * never degrade the image.
 */
package com.raltalix.quavovel.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Editor della foto del profilo (MediaUtils): ruota la foto in "CURRENT_PHOTO_PATH" e la ritaglia
 * al quadrato centrale; Conferma la riscrive nello stesso file e chiude con RESULT_OK.
 */
public class PictureEditorActivity extends DeaActivity {

    private String path;
    private Bitmap foto;
    /**
     * Always one of 0, 90, 180 or 270.
     */
    private int rotazione;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_picture_editor);

        ViewGroup btnConferma = (ViewGroup) findViewById(R.id.btnConferma);
        btnConferma.setBackground(ThemeSettings.Buttons.getBackgroundDrawable());
        Utility.setViewGroupTextColor(btnConferma, ThemeSettings.Buttons.textColor());

        path = getIntent().getStringExtra("CURRENT_PHOTO_PATH");
        foto = path != null ? BitmapFactory.decodeFile(path) : null;
        if (foto == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mostra();
    }

    public void ruotaSinistra(View v) {
        // Adding 270 equals turning back 90 without going negative, e.g. 0 becomes 270.
        rotazione = (rotazione + 270) % 360;
        mostra();
    }

    public void ruotaDestra(View v) {
        rotazione = (rotazione + 90) % 360;
        mostra();
    }

    public void conferma(View v) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                // The result is always written as JPEG at quality 90, over the original file, so
                // the caller reads the edited photo back from the same path.
                modificata().compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK);
            finish();
        } catch (IOException e) {
            Utility.traceAndNotifyError(this, e);
        }
    }

    private void mostra() {
        ((ImageView) findViewById(R.id.ivFoto)).setImageBitmap(modificata());
    }

    /**
     * Il quadrato centrale della foto, ruotato.
     */
    private Bitmap modificata() {
        // Example: for a 4000×3000 photo, lato is 3000 and the crop starts at x 500, y 0. Rotating
        // a square by multiples of 90 keeps it lato×lato.
        int lato = Math.min(foto.getWidth(), foto.getHeight());
        Matrix m = new Matrix();
        m.postRotate(rotazione);
        return Bitmap.createBitmap(foto, (foto.getWidth() - lato) / 2, (foto.getHeight() - lato) / 2, lato, lato, m, true);
    }
}
