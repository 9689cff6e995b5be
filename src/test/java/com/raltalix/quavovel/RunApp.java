package com.raltalix.quavovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raltalix.quavovel.application.services.BackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * Start harness (README: mvn -B test -Dtest=RunApp), the host's part and no more: starts the
 * server stand-in, launches the manifest's MAIN/LAUNCHER activity with the manifest's Application
 * (Robolectric creates the one the manifest names), idles the main looper while the app's
 * background work runs, follows each activity the app starts, prints each screen's class and
 * visible texts and saves a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    private static final int SCHERMATE_MAX = 12;
    private static final long ATTESA_MAX_MS = 60000;
    private static final Duration PASSO = Duration.ofMillis(100);
    /** consecutive steps with nothing running before a screen counts as settled */
    private static final int PASSI_QUIETE = 30;

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        preparaHost(app);

        File dir = new File("target/screens");
        dir.mkdirs();

        List<ActivityController<? extends Activity>> task = new ArrayList<ActivityController<? extends Activity>>();
        Intent intent = launcher(app);
        for (int n = 1; intent != null && n <= SCHERMATE_MAX; n++) {
            if (intent.getComponent() == null) {
                System.out.println("[RunApp] fuori dall'app: " + intent);
                break;
            }
            // as Android does: the top screen pauses, the new one starts, then the old one stops;
            // finished screens (or all, for NEW_TASK|CLEAR_TASK) are destroyed
            ActivityController<? extends Activity> sopra = task.isEmpty() ? null : task.get(task.size() - 1);
            if (sopra != null)
                sopra.pause();
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> nuovo = Robolectric.buildActivity(cls, intent).setup();
            if (sopra != null)
                sopra.stop();
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            boolean svuota = (intent.getFlags() & flags) == flags;
            for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(task)) {
                if (svuota || c.get().isFinishing()) {
                    c.destroy();
                    task.remove(c);
                }
            }
            task.add(nuovo);

            Activity act = nuovo.get();
            intent = attendi(app);
            mostra(n, act, dir);
        }
    }

    /**
     * What Android does for the app outside its code: binding BackgroundService (Quavovel's watcher)
     * creates the service and hands its binder to the connection.
     */
    public static void preparaHost(Application app) {
        Intent i = new Intent(app, BackgroundService.class);
        BackgroundService service = Robolectric.buildService(BackgroundService.class, i).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, BackgroundService.class), service.onBind(i));
    }

    private static Intent launcher(Application app) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty())
            throw new IllegalStateException("No MAIN/LAUNCHER activity in the manifest");
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return main;
    }

    /**
     * Idles the main looper (its clock advancing) while the app's threads work, until the app starts
     * another activity (returned) or nothing has run for PASSI_QUIETE steps (null), at most
     * ATTESA_MAX_MS.
     */
    private static Intent attendi(Application app) throws InterruptedException {
        long fine = System.currentTimeMillis() + ATTESA_MAX_MS;
        int quiete = 0;
        while (System.currentTimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idleFor(PASSO);
            // the last one started is the one on top
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                shadowOf(app).clearNextStartedActivities();
                return next;
            }
            quiete = occupato() ? 0 : quiete + 1;
            if (quiete >= PASSI_QUIETE)
                return null;
            Thread.sleep(50);
        }
        System.out.println("[RunApp] attesa massima raggiunta");
        return null;
    }

    /**
     * True while a thread runs the app's code (or its image loader), parked pool threads and the
     * background watcher's pause between rounds excepted.
     */
    private static boolean occupato() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (t == Thread.currentThread() || t.getState() == Thread.State.WAITING)
                continue;
            boolean app = false;
            boolean watcher = false;
            for (StackTraceElement f : e.getValue()) {
                String c = f.getClassName();
                app |= c.startsWith("com.raltalix.") || c.startsWith("com.garvezo.") || c.startsWith("com.quavovel.")
                        || c.startsWith("com.nostra13.");
                watcher |= c.equals(BackgroundService.class.getName());
            }
            if (app && !(watcher && t.getState() == Thread.State.TIMED_WAITING))
                return true;
        }
        return false;
    }

    private static void mostra(int n, Activity act, File dir) throws Exception {
        System.out.println("[RunApp] " + n + ". " + act.getClass().getName());
        List<String> testi = new ArrayList<String>();
        View root = act.getWindow().getDecorView();
        testi(root, testi);
        System.out.println("    testi: " + testi);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                List<String> td = new ArrayList<String>();
                testi(d.getWindow().getDecorView(), td);
                System.out.println("    dialogo: " + td);
            }
        }

        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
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
    private static void testi(View v, List<String> out) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && !v.getClass().getName().contains("fontawesome")) {
            TextView tv = (TextView) v;
            String s = tv.getText().toString().trim();
            if (s.isEmpty() && v instanceof EditText && tv.getHint() != null)
                s = "[" + tv.getHint() + "]";
            if (!s.isEmpty())
                out.add(s.replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                testi(g.getChildAt(i), out);
        }
    }
}
