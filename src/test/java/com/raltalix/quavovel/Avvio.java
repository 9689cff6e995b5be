package com.raltalix.quavovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.onesignal.OneSignal;
import com.raltalix.quavovel.application.services.BackgroundService;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.synchro.IoUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.StandInServer;

/**
 * The host's part of a run, shared by the start harness and the jobs' tests: starts the server
 * stand-in, launches the manifest's MAIN/LAUNCHER activity, idles the main looper while the app's
 * background work runs and follows each activity the app starts, as Android would.
 */
public class Avvio {

    /**
     * Bound on one attendi call in wall time (System.currentTimeMillis), not in the looper's
     * clock.
     */
    private static final long ATTESA_MAX_MS = 60000;
    /**
     * Each step moves the main looper's clock by 100 ms. With PASSI_QUIETE at 30, a screen settles
     * after at least 3 s of looper time, and at least 1.5 s of wall time from the 50 ms sleeps.
     */
    private static final Duration PASSO = Duration.ofMillis(100);
    /** consecutive steps with nothing running before a screen counts as settled */
    private static final int PASSI_QUIETE = 30;

    private final Application app;
    /**
     * The back stack, bottom first: the last element is the screen on top.
     */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<ActivityController<? extends Activity>>();
    /** request code of the intents started for a result, then of the screens opened from them */
    private final Map<Object, Integer> codici = new IdentityHashMap<Object, Integer>();
    /**
     * Only overwritten, never cleared, so it keeps the last outside intent of the whole run.
     */
    private Intent fuori;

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
        // The service is created once here, and every bind to this intent gets this same binder.
        BackgroundService service = Robolectric.buildService(BackgroundService.class, i).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, BackgroundService.class), service.onBind(i));
        // a new process: the push service (the OneSignal stand-in, whose state is static) is not
        // initialised yet, as the app finds it on a device
        ReflectionHelpers.setStaticField(OneSignal.class, "appId", null);
        ReflectionHelpers.setStaticField(OneSignal.class, "initDone", false);
        // nor is its broadcast manager, where an earlier run's screens are still registered
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // nor is the app's memory left by an earlier run: no user logged in, no map of saved files
        ApplicationData.LOGGED = false;
        ApplicationData.USER_FULL(null);
        ApplicationData.USER(null);
        ApplicationData.ID_USER(null);
        ApplicationData.PASSWORD(null);
        ApplicationData.USER_SCAD_PWD(null);
        ApplicationData.USER_CESS(null);
        ApplicationData.GROUPS(null, false);
        IoUtils.init();
    }

    /** The launcher intent of the manifest. */
    public Intent launcher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // When several activities match, the first one the package manager returns is launched.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty())
            throw new IllegalStateException("No MAIN/LAUNCHER activity in the manifest");
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        // NEW_TASK alone, as a launcher sends it: without CLEAR_TASK, apri keeps the screens
        // already in the task.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return main;
    }

    /** Starts the app and follows its screens until it waits for the user; that screen must be a cls. */
    public <T extends Activity> T avvia(Class<T> cls) throws Exception {
        apri(launcher());
        Intent next;
        // At most 12 screens after the launcher. The loop stops at the first settled wait (null),
        // and at an intent for another app (no component), which attendi has left in fuori.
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
        // The top screen pauses before the new one is even built.
        if (sopra != null)
            sopra.pause();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the whole start: create, start, postCreate, resume and visible.
        ActivityController<? extends Activity> nuovo = Robolectric.buildActivity(cls, intent).setup();
        // The key is the intent by identity, the very object attendi stored, so an equal copy does
        // not match. The code moves to the new screen, where chiudiFinita looks it up.
        if (codici.containsKey(intent))
            codici.put(nuovo.get(), codici.remove(intent));
        // The old screen stops only after the new one has resumed.
        if (sopra != null)
            sopra.stop();
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Both flags are needed: NEW_TASK alone (the launcher's intent) keeps the task.
        boolean svuota = (intent.getFlags() & flags) == flags;
        // Iterates over a copy because screens are removed from task inside the loop.
        for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(task)) {
            // The new screen is not in task yet, so it is never destroyed here.
            if (svuota || c.get().isFinishing()) {
                c.destroy();
                task.remove(c);
            }
        }
        task.add(nuovo);
        // only the first screen of the task is its root (Activity.isTaskRoot)
        for (int i = 0; i < task.size(); i++)
            shadowOf(task.get(i).get()).setIsTaskRoot(i == 0);
        return nuovo.get();
    }

    /**
     * The top screen has finished: the screen below comes back on top and, if it started the
     * finished one for a result, receives its result first, as Android does.
     */
    private boolean chiudiFinita() {
        // The bottom screen is never popped, even when it is finishing, so the task never empties
        // here.
        if (task.size() < 2 || !top().isFinishing())
            return false;
        ActivityController<? extends Activity> finita = task.remove(task.size() - 1);
        ActivityController<? extends Activity> sotto = task.get(task.size() - 1);
        finita.pause();
        // The result is delivered after restart and before resume, as Android does.
        sotto.restart();
        // Removed, so a request code is delivered once at most.
        Integer codice = codici.remove(finita.get());
        if (codice != null)
            shadowOf(sotto.get()).callOnActivityResult(codice, shadowOf(finita.get()).getResultCode(), shadowOf(finita.get()).getResultIntent());
        sotto.resume();
        // The finished screen is stopped and destroyed only after the one below has resumed.
        finita.stop().destroy();
        return true;
    }

    /** The last intent the app started for another app (a browser, a share sheet), or null. */
    public Intent fuori() {
        return fuori;
    }

    /** The screen on top of the task. */
    public Activity top() {
        return task.isEmpty() ? null : task.get(task.size() - 1).get();
    }

    /** The user leaves the app (home key): the top screen pauses and stops, the app keeps running. */
    public void esci() {
        // Throws on an empty task. The screen stays in task, still counted as on top.
        task.get(task.size() - 1).pause().stop();
    }

    /** Taps v, lets the app work and opens the screen it starts, if any; returns the top screen. */
    public Activity tocca(View v) throws Exception {
        View toccata = v;
        // Walks up to the first ancestor with a click listener; an AdapterView on the way ends the
        // walk with an item click instead.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            // a row of a list or grid: the tap goes to its item click listener
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> lista = (AdapterView<?>) v.getParent();
                // v is the list's direct child here, so this is the position of the row v is.
                int pos = lista.getPositionForView(v);
                lista.performItemClick(v, pos, lista.getItemIdAtPosition(pos));
                return segui();
            }
            v = (View) v.getParent();
        }
        if (v.hasOnClickListeners())
            v.performClick();
        else
            premi(toccata);
        return segui();
    }

    /**
     * A tap as touches, for views that take it with a touch listener (the drawer's rows, the
     * rating stars, the agenda's icons): DOWN goes to v, then up its parents until one takes it,
     * and UP follows it, as Android does; then the main looper runs what they posted.
     */
    public static void premi(View v) {
        // The centre of v, in v's own coordinates.
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (View w = v; w != null; w = w.getParent() instanceof View ? (View) w.getParent() : null) {
            // DOWN is offered to v, then to each parent in turn; UP goes only to the first one
            // that returned true.
            if (w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))) {
                w.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
            // Moves the point into the parent's coordinates. A point (10, 10) in a child at left
            // 40, top 100, inside a parent scrolled by (0, 30), becomes (50, 80).
            x += w.getLeft() - w.getScrollX();
            y += w.getTop() - w.getScrollY();
        }
        // idle runs only what is due now; it does not advance the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What a drawn frame does for the animations that scrolls drive (the drawer's slide):
     * Robolectric draws no frames.
     */
    private static void scorri(View v) {
        // Lets scroller-driven positions catch up with the looper time that idleFor advanced.
        v.computeScroll();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                scorri(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Taps the first shown view of the top screen whose text is testo (or its clickable parent). */
    public Activity tocca(String testo) throws Exception {
        return tocca(vista(top(), testo));
    }

    /**
     * Lets the app work and opens the screen it starts, if any, then lets that one work (it may load
     * its data, start another or finish at once); returns the top screen.
     */
    public Activity segui() throws Exception {
        Intent next;
        // Stops on null (settled, or out of time) and on an intent for another app, which stays in
        // fuori.
        while ((next = attendi()) != null && next.getComponent() != null)
            apri(next);
        return top();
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
            // Advancing the clock lets delayed posts run, so looper time runs ahead of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(PASSO);
            // After idling, so the scrolls see the new looper time.
            if (top() != null)
                scorri(top().getWindow().getDecorView());
            // the last one started is the one on top
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // Drains the top screen's for-result starts. Only the one that is the same object
                // as next keeps its code; a negative request code is a plain start with no result.
                for (ShadowActivity.IntentForResult r; top() != null && (r = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
                    if (r.intent == next && r.requestCode >= 0)
                        codici.put(next, r.requestCode);
                }
                // Clears the other starts so that none of them is returned on a later step.
                shadowOf(app).clearNextStartedActivities();
                if (next.getComponent() == null)
                    fuori = next;
                return next;
            }
            // A finished screen counts as work: the quiet count starts again.
            if (chiudiFinita()) {
                quiete = 0;
                continue;
            }
            // Quiet steps must be consecutive; one busy step resets the count to zero.
            quiete = occupato() ? 0 : quiete + 1;
            if (quiete >= PASSI_QUIETE)
                return null;
            // Gives the app's threads wall time, since the looper's clock does not wait for them.
            Thread.sleep(50);
        }
        // Running out of time returns null, like a settled screen.
        System.out.println("[Avvio] attesa massima raggiunta");
        return null;
    }

    /**
     * True while a thread runs the app's code (or its image loader, or an OkHttp call it enqueued),
     * parked pool threads and the background watcher's pause between rounds excepted.
     */
    private static boolean occupato() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            // WAITING threads are parked, as idle pool threads are, and never count. The current
            // thread is the test's own.
            if (t == Thread.currentThread() || t.getState() == Thread.State.WAITING)
                continue;
            boolean app = false;
            boolean watcher = false;
            for (StackTraceElement f : e.getValue()) {
                String c = f.getClassName();
                // A thread counts when any frame of its stack, at any depth, is of one of these
                // packages.
                app |= c.startsWith("com.raltalix.") || c.startsWith("com.garvezo.") || c.startsWith("com.quavovel.")
                        || c.startsWith("com.nostra13.") || c.startsWith("com.amazonaws.") || c.equals("okhttp3.RealCall$AsyncCall");
                watcher |= c.equals(BackgroundService.class.getName());
            }
            // The watcher sleeping between rounds is TIMED_WAITING. Any other state of the
            // watcher's thread still counts as busy.
            if (app && !(watcher && t.getState() == Thread.State.TIMED_WAITING))
                return true;
        }
        return false;
    }

    /** The first shown view under root whose text is testo. */
    public static View vista(View root, String testo) {
        // A hidden view ends the search of its whole subtree.
        if (!root.isShown())
            return null;
        // Exact, case-sensitive match on the trimmed text.
        if (root instanceof TextView && testo.equals(((TextView) root).getText().toString().trim()))
            return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Depth first, so the first match in child order wins.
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

    // ---------------------------------------------------------------- the user's steps the job tests share

    /** Opens the side drawer of the top screen with its menu button. */
    public Activity menu() throws Exception {
        return tocca(top().findViewById(R.id.menu_button));
    }

    /** On the login form on top: user, password and the login button; returns the top screen. */
    public Activity credenziali(String user, String pass) throws Exception {
        Activity a = top();
        scrivi(a, R.id.edUsername, user);
        scrivi(a, R.id.edPassword, pass);
        return tocca(a.findViewById(R.id.btnLogin));
    }

    /** From the sign-in chooser: the login form with user and password; returns the top screen. */
    public Activity accedi(String user, String pass) throws Exception {
        tocca("Accedi con le tue credenziali");
        return credenziali(user, pass);
    }

    /** Taps the dialog's positive button; returns the top screen. */
    public Activity conferma(Dialog d) throws Exception {
        // d must be an AlertDialog that has been shown, since getButton returns null before the
        // dialog is created.
        return tocca(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Clicks a button of the latest dialog and runs what it posted, without waiting for threads. */
    public static void rispondi(int pulsante) {
        // Runs only what the click posted on the main looper; call segui afterwards to follow a
        // screen it starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(pulsante).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void scrivi(Activity a, int id, String testo) {
        ((EditText) a.findViewById(id)).setText(testo);
    }

    /** The user has allowed the app these permissions. */
    public static void consenti(String... permessi) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permessi);
    }

    /** A PNG of the QR badge with testo, put in front of the scanner's camera (stubs.capture.picture). */
    public static File badge(String testo) throws Exception {
        // The size asked for is 300 by 300; the image takes its width and height from the matrix.
        BitMatrix m = new QRCodeWriter().encode(testo, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++)
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        File f = File.createTempFile("badge", ".png");
        // The file is deleted when the JVM exits, while the property can still point to it.
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        // The property stays set for later tests in the same JVM until another badge overwrites
        // it.
        System.setProperty("stubs.capture.picture", f.getPath());
        return f;
    }

    /** The first view of class cls under v (v included), depth first; null if none. */
    public static <T extends View> T trova(View v, Class<T> cls) {
        // v itself is checked before its children.
        if (cls.isInstance(v))
            return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = trova(((ViewGroup) v).getChildAt(i), cls);
            if (t != null)
                return t;
        }
        return null;
    }

    /** The shown TextViews under v (v included), in layout order; none if v is null. */
    public static List<TextView> scritte(View v) {
        List<TextView> t = new ArrayList<TextView>();
        scritte(v, t);
        return t;
    }

    private static void scritte(View v, List<TextView> t) {
        // A null or hidden view ends the walk for its whole subtree.
        if (v == null || !v.isShown())
            return;
        if (v instanceof TextView)
            t.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            scritte(((ViewGroup) v).getChildAt(i), t);
    }

    /** The texts of the shown TextViews under v, trimmed, in layout order. */
    public static List<String> testi(View v) {
        List<String> t = new ArrayList<String>();
        for (TextView tv : scritte(v))
            t.add(tv.getText().toString().trim());
        return t;
    }
}
