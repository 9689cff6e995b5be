package com.raltalix.quavovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltalix.quavovel.application.services.BackgroundService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * The host's part of a run, shared by the start harness and the jobs' tests: starts the server
 * stand-in, launches the manifest's MAIN/LAUNCHER activity, idles the main looper while the app's
 * background work runs and follows each activity the app starts, as Android would.
 */
public class Avvio {

    private static final long ATTESA_MAX_MS = 60000;
    private static final Duration PASSO = Duration.ofMillis(100);
    /** consecutive steps with nothing running before a screen counts as settled */
    private static final int PASSI_QUIETE = 30;

    private final Application app;
    private final List<ActivityController<? extends Activity>> task = new ArrayList<ActivityController<? extends Activity>>();

    public Avvio() {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        preparaHost(app);
    }

    /**
     * What Android does for the app outside its code: binding BackgroundService (Quavovel's watcher)
     * creates the service and hands its binder to the connection.
     */
    private static void preparaHost(Application app) {
        Intent i = new Intent(app, BackgroundService.class);
        BackgroundService service = Robolectric.buildService(BackgroundService.class, i).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, BackgroundService.class), service.onBind(i));
    }

    /** The launcher intent of the manifest. */
    public Intent launcher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty())
            throw new IllegalStateException("No MAIN/LAUNCHER activity in the manifest");
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return main;
    }

    /** Starts the app and follows its screens until it waits for the user; that screen must be a cls. */
    public <T extends Activity> T avvia(Class<T> cls) throws Exception {
        apri(launcher());
        Intent next;
        for (int n = 0; n < 12 && (next = attendi()) != null && next.getComponent() != null; n++)
            apri(next);
        if (!cls.isInstance(top()))
            throw new AssertionError("the app did not reach " + cls.getSimpleName() + ", top: " + top());
        return cls.cast(top());
    }

    /** Opens the screen of the intent on top of the task, as Android does. */
    public Activity apri(Intent intent) throws Exception {
        // the top screen pauses, the new one starts, then the old one stops; finished screens (or
        // all, for NEW_TASK|CLEAR_TASK) are destroyed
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
        return nuovo.get();
    }

    /** The screen on top of the task. */
    public Activity top() {
        return task.isEmpty() ? null : task.get(task.size() - 1).get();
    }

    /** Taps v, lets the app work and opens the screen it starts, if any; returns the top screen. */
    public Activity tocca(View v) throws Exception {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
        return segui();
    }

    /** Taps the first shown view of the top screen whose text is testo (or its clickable parent). */
    public Activity tocca(String testo) throws Exception {
        return tocca(vista(top(), testo));
    }

    /** Lets the app work and opens the screen it starts, if any; returns the top screen. */
    public Activity segui() throws Exception {
        Intent next = attendi();
        return next != null && next.getComponent() != null ? apri(next) : top();
    }

    /**
     * Idles the main looper (its clock advancing) while the app's threads work, until the app starts
     * another activity (returned) or nothing has run for PASSI_QUIETE steps (null), at most
     * ATTESA_MAX_MS.
     */
    public Intent attendi() throws InterruptedException {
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
        System.out.println("[Avvio] attesa massima raggiunta");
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

    /** The first shown view under root whose text is testo. */
    public static View vista(View root, String testo) {
        if (!root.isShown())
            return null;
        if (root instanceof TextView && testo.equals(((TextView) root).getText().toString().trim()))
            return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = vista(g.getChildAt(i), testo);
                if (v != null)
                    return v;
            }
        }
        return null;
    }

    /** The first shown view of the screen whose text is testo, or an AssertionError. */
    public static View vista(Activity a, String testo) {
        View v = vista(a.getWindow().getDecorView(), testo);
        if (v == null)
            throw new AssertionError("no \"" + testo + "\" on " + a.getClass().getSimpleName());
        return v;
    }
}
