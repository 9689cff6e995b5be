// Stand-in for com.google.zxing.client.android.CaptureActivity (the QR scanner screen of a ZXing
// "Barcode Scanner" fork). The camera is a device: its frame is the picture file named by the
// system property "stubs.capture.picture". On create the QR code in that picture is decoded with
// zxing core, and the activity finishes with RESULT_OK, extras "data" (the decoded text) and
// "filtro" (the filter it was started with); with no picture or no QR code in it, RESULT_CANCELED.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String picture = System.getProperty("stubs.capture.picture");
        String text = picture == null ? null : decode(picture);
        if (text == null) {
            // With no code found this finishes at once; the real scanner keeps scanning until it
            // finds a code or the user presses Back.
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra("data", text);
            result.putExtra("filtro", getIntent().getStringExtra("filtro"));
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /** The text of the QR code in the picture file, or null. */
    private static String decode(String path) {
        Bitmap frame;
        try (FileInputStream in = new FileInputStream(path)) {
            frame = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        if (frame == null) {
            return null;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(image, hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
