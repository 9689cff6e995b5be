package com.raltalix.quavovel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;


/**
 * Start harness (README: mvn -B test -Dtest=RunApp), the host's part and no more (Avvio): starts
 * the server stand-in, launches the manifest's MAIN/LAUNCHER activity with the manifest's
 * Application (Robolectric creates the one the manifest names), idles the main looper while the
 * app's background work runs, follows each activity the app starts, prints each screen's class
 * and visible texts and saves a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    private static final int SCHERMATE_MAX = 12;

    @Test
    public void start() throws Exception {
        Avvio avvio = new Avvio();
        File dir = new File("target/screens");
        dir.mkdirs();

        Intent intent = avvio.launcher();
        // Stops at null from attendi (settled with no new screen, or out of time), at an intent
        // for another app, or after 12 screens.
        for (int n = 1; intent != null && n <= SCHERMATE_MAX; n++) {
            if (intent.getComponent() == null) {
                System.out.println("[RunApp] fuori dall'app: " + intent);
                break;
            }
            Activity act = avvio.apri(intent);
            // Waits before printing, so the screen shows its loaded data. By then act may no
            // longer be on top.
            intent = avvio.attendi();
            mostra(n, act, dir);
        }
    }

    private static void mostra(int n, Activity act, File dir) throws Exception {
        System.out.println("[RunApp] " + n + ". " + act.getClass().getName());
        View root = act.getWindow().getDecorView();
        System.out.println("    testi: " + testi(root));
        // The shown dialogs include ones since dismissed; only those still showing are printed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing())
                System.out.println("    dialogo: " + testi(d.getWindow().getDecorView()));
        }

        // A screen never laid out has zero size; then no PNG is written.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            // Screen 3 of class Foo is saved as 03_Foo.png.
            File png = new File(dir, String.format("%02d_%s.png", n, act.getClass().getSimpleName()));
            FileOutputStream o = new FileOutputStream(png);
            try {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            } finally {
                o.close();
            }
            System.out.println("    png: " + png.getPath());
        }
    }

    /** Visible texts (an empty field's hint in brackets); FontAwesome glyphs left out. */
    private static List<String> testi(View v) {
        List<String> out = new ArrayList<String>();
        for (TextView tv : Avvio.scritte(v)) {
            // Matched by a substring of the class name.
            if (tv.getClass().getName().contains("fontawesome"))
                continue;
            String s = tv.getText().toString().trim();
            // The hint is used only for an empty EditText.
            if (s.isEmpty() && tv instanceof EditText && tv.getHint() != null)
                s = "[" + tv.getHint() + "]";
            if (!s.isEmpty())
                out.add(s.replace('\n', ' '));
        }
        return out;
    }
}
