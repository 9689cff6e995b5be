package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.raltalix.quavovel.Avvio;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.DatabaseHelper;
import com.raltalix.quavovel.application.IQuavovelContext;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.application.services.BeaconsManager;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.CarriedOutCheckIn;
import com.raltalix.quavovel.domain.models.PendingCheckIn;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.services.CheckInService;
import com.raltalix.quavovel.gateways.WebApiGateway;
import com.raltalix.quavovel.ui.components.RatingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The check-in jobs and their neighbours (J21-J25) from the launcher, on the server stand-in's
 * data: beacon check-in with photo, QR check-in by staff with the offline queue, beacon messages,
 * statistics/ratings/crash report, debug screen; then the faults they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CheckInJobsTest.Fotocamera.class)
public class CheckInJobsTest {

    /**
     * Each "stubs.ibeacon.inrange" entry is a UUID, the two numbers findBeacon also takes, and one
     * more value. Entries are separated by ';'.
     */
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    /** the exhibitors' beacon: each of the event's beacons has its own UUID */
    private static final String UUID_ESPOSITORI = "f7826da6-4fa2-4e98-8024-bc5b71e08940";

    private Application app;
    private Avvio avvio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        // Started, then reset, so the server runs and has forgotten what earlier tests sent.
        StandInServer.reset();
    }

    @After
    public void tearDown() {
        // No beacon in range, no prepared picture and DEBUG off, so later tests start without
        // them.
        System.clearProperty("stubs.ibeacon.inrange");
        System.clearProperty("stubs.capture.picture");
        ApplicationData.DEBUG = false;
    }

    // ---------------------------------------------------------------- jobs

    /** J21: Marco checks in to the gala dinner with his photo when its beacon is near, then out. */
    @Test
    public void checkInBeaconConFotoPoiCheckOut() throws Exception {
        // Radio and permissions come before the launch, so the app starts with Bluetooth LE on and
        // scanning allowed.
        radioBeacon();
        avvio = new Avvio();
        avvio.avvia(HomeActivity.class);
        avvio.tocca("Check-in");
        avvio.tocca("Check-In Beacon");
        avvio.accedi("marco.rossi", "Marco2018!");
        assertTrue(avvio.top() instanceof BeaconSessionListActivity);
        avvio.tocca("Cena di gala");
        assertTrue(avvio.top() instanceof BeaconLoginStatusActivity);

        // a photo session without my photo: take it (camera, preview, upload)
        avvio.conferma(dialogo("Per il check-in è necessaria una tua foto"));
        assertTrue(avvio.top() instanceof CameraCircleActivity);
        // The JPEG must be set before the capture tap, because takePicture hands it straight to
        // the callback.
        Fotocamera.scatto = jpeg(Color.BLUE);
        avvio.tocca(avvio.top().findViewById(R.id.ba_capture));
        assertTrue(avvio.top() instanceof PreviewImageWithOverlayActivity);
        avvio.tocca("Conferma");
        assertTrue(avvio.top() instanceof BeaconLoginStatusActivity);
        String foto = ApplicationData.USER_FULL().getCheckInPictureUrl();
        // The upload path carries the event 542 and the user id 1002.
        assertTrue(foto, foto.endsWith("/event-uploads/542/Foto/CheckIn/1002_checkin_picture.jpg"));
        // The server row is updated in the background, so poll until it holds the same URL as the
        // local user.
        attendi(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JsonObject u = riga("EvtUser", "Id", 1002);
                return u.has("PictureUrlCheckIn") && u.get("PictureUrlCheckIn").getAsString().equals(ApplicationData.USER_FULL().getCheckInPictureUrl());
            }
        });

        // the session's beacon comes in range: check-in, then (still in range) check-out
        System.setProperty("stubs.ibeacon.inrange", UUID + ",100,2,0.3");
        avvio.conferma(dialogo("Vuoi effettuare il check-in alla sessione Cena di gala?"));
        Dialog ok = dialogo("Check-in effettuato");
        assertTrue(testi(ok), testi(ok).contains("Utente: Marco Rossi\nSessione: Cena di gala\n\nHave a nice evening Marco"));
        JsonObject mov = riga("Movimenti", "IdSessione", 503);
        assertEquals(1002, mov.get("IdEvtUser").getAsLong());
        // A beacon check-in is written with type 2; the QR check-in of J22 gets 3.
        assertEquals(2, mov.get("IdTipoSessioneIn").getAsLong());
        // An open movement has no DataOut until the check-out.
        assertFalse(mov.has("DataOut"));

        avvio.conferma(dialogo("marco.rossi, vuoi effettuare il check-out dalla sessione Cena di gala?"));
        dialogo("Check-out effettuato");
        mov = riga("Movimenti", "IdSessione", 503);
        assertTrue(mov.has("DataOut"));
        assertEquals(2, mov.get("IdTipoSessioneOut").getAsLong());
    }

    /**
     * J22: the hostess picks the session and "check-in", scans a badge while offline; the movement
     * waits in the queue and the background service sends it once the network is back.
     */
    @Test
    public void checkInQrDelloStaffOfflineInviatoDalServizio() throws Exception {
        avvio = new Avvio();
        avvio.avvia(HomeActivity.class);
        avvio.tocca("Check-in");
        avvio.tocca("Check-in session");
        assertTrue(avvio.top() instanceof PopupListActivity);
        avvio.tocca("Plenaria");
        // The chosen session is kept in the preferences for later QR scans.
        assertEquals(501, ((IQuavovelContext) app).getPrefHelper().checkInSessionId());

        // The network is off before the scan, so the movement must go to the local queue.
        rete(false);
        Avvio.badge("GOAPP_CHECKIN_USR_542_1002");
        avvio.tocca("QR check-in");
        assertTrue(avvio.top() instanceof CheckInMovementsActivity);
        avvio.tocca("Check-in");
        Dialog esito = dialogo("Check-in effettuato");
        assertTrue(testi(esito), testi(esito).contains("Sessione: Plenaria"));
        List<PendingCheckIn> coda = db().getAll(PendingCheckIn.class);
        assertEquals(1, coda.size());
        assertEquals("GOAPP_CHECKIN_USR_542_1002", coda.get(0).getQrCode());
        // While offline, nothing reaches the server.
        assertTrue(StandInServer.ricevuti("Movimenti").isEmpty());

        // no more badges: OK reopens the reader, which sees nothing
        System.clearProperty("stubs.capture.picture");
        avvio.conferma(esito);
        // Once the network is back, the background service empties the queue.
        rete(true);
        attendi(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return db().getAll(PendingCheckIn.class).isEmpty();
            }
        });
        JsonObject mov = riga("Movimenti", "IdSessione", 501);
        assertEquals(1002, mov.get("IdEvtUser").getAsLong());
        // The same movement arrives with the QR type 3.
        assertEquals(3, mov.get("IdTipoSessioneIn").getAsLong());
    }

    /**
     * J23: Marco is logged in with his QR badge open over the home; near the entrance beacon the
     * screen on top shows its message in one dialog; in the background the exhibitors' beacon posts
     * a notification that opens its message. Each beacon speaks once.
     */
    @Test
    public void messaggiDeiBeaconDialogoONotifica() throws Exception {
        radioBeacon();
        avvio = new Avvio();
        avvio.avvia(HomeActivity.class);
        avvio.tocca("My QR code");
        avvio.accedi("marco.rossi", "Marco2018!");
        assertTrue(avvio.top() instanceof MyQrActivity);

        System.setProperty("stubs.ibeacon.inrange", UUID + ",100,1,2.0");
        Dialog d = dialogo("Welcome");
        int mostrati = 0;
        for (Dialog m : ShadowDialog.getShownDialogs())
            mostrati += m.isShowing() && testi(m).contains("Welcome") ? 1 : 0;
        // The message must be shown in exactly one visible dialog, not once per scan.
        assertEquals(1, mostrati);
        avvio.conferma(d);
        assertTrue(avvio.top() instanceof MessaggioActivity);
        Avvio.vista(avvio.top(), "Hi Marco Rossi, welcome to OPC 2018!");
        avvio.top().onBackPressed();
        assertTrue(avvio.segui() instanceof MyQrActivity);

        // the user leaves the app: its process is no longer in the foreground
        avvio.esci();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list means the app is not in the foreground, so a beacon message
        // becomes a notification.
        shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        // The entrance beacon has already spoken, so only the exhibitors' beacon may notify (one
        // notification below).
        System.setProperty("stubs.ibeacon.inrange", UUID + ",100,1,2.0;" + UUID_ESPOSITORI + ",100,3,1.0");
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        attendi(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(nm).getAllNotifications().isEmpty();
            }
        });
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Visit the exhibitors' stands", shadowOf(n).getContentText());
        n.contentIntent.send();
        assertTrue(avvio.segui() instanceof MessaggioActivity);
        Avvio.vista(avvio.top(), "Exhibitors");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // both beacons not yet sent in one background scan, with a '$' in the surname: each
        // keeps its own notification, which opens its own message
        nm.cancelAll();
        // The '$' in the surname checks that the message is filled in literally.
        ApplicationData.USER_FULL().setCognome("Rossi$");
        // Both "sent" flags are cleared, so both beacons speak in the same background scan.
        Preferences.instance(app).beaconMessageSent(ApplicationData.findBeacon(UUID, 100, 1).getPreferenceSaveTag(), false);
        Preferences.instance(app).beaconMessageSent(ApplicationData.findBeacon(UUID_ESPOSITORI, 100, 3).getPreferenceSaveTag(), false);
        attendi(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(nm).getAllNotifications().size() == 2;
            }
        });
        List<String> messaggi = new ArrayList<>();
        // Each notification's saved intent must carry its own subject, so the two do not collapse
        // into one.
        for (Notification notifica : shadowOf(nm).getAllNotifications())
            messaggi.add(shadowOf(notifica.contentIntent).getSavedIntent().getStringExtra("subject") + ": " + shadowOf(notifica).getContentText());
        // The surname is restored before asserting, so a failure does not leave the '$' on the
        // shared user.
        ApplicationData.USER_FULL().setCognome("Rossi");
        assertTrue(messaggi.toString(), messaggi.contains("Welcome: Hi Marco Rossi$, welcome to OPC 2018!")
                && messaggi.contains("Exhibitors: Visit the exhibitors' stands"));
    }

    /**
     * J24: opening a speaker and rating it reaches the server as statistics and a rating; a crash
     * is reported to the server by the handler the app installs, which then hands it on to the
     * handler in place before it.
     */
    @Test
    public void statisticheValutazioniECrashAlServer() throws Exception {
        avvio = new Avvio();
        avvio.avvia(HomeActivity.class);
        avvio.tocca("Speakers");
        // The two spaces match the speaker's name as shown in the list.
        avvio.tocca("Andrea  Rossi");
        assertTrue(avvio.top() instanceof OggettoActivity);
        // the page is built in the background, the rating view last
        final RatingView[] stelle = new RatingView[1];
        attendi(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                stelle[0] = Avvio.trova(avvio.top().getWindow().getDecorView(), RatingView.class);
                return stelle[0] != null;
            }
        });
        // Child 3 of the stars row is the fourth star, which gives the rating of 4 checked below.
        Avvio.premi(((ViewGroup) stelle[0].getChildAt(1)).getChildAt(3));
        avvio.conferma(dialogo("Vuoi inviare la tua valutazione?"));
        // back to the list: its start sends what is queued
        avvio.top().onBackPressed();
        assertTrue(avvio.segui() instanceof OggettoListaActivity);

        attendi(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !StandInServer.ricevuti("valutazioni").isEmpty();
            }
        });
        JsonObject voto = JsonParser.parseString(StandInServer.ricevuti("valutazioni").get(0)).getAsJsonObject();
        assertEquals(3001, voto.get("IdCurrent").getAsLong());
        assertEquals(4, voto.get("Rating").getAsInt());
        assertEquals(542, voto.get("IdEvento").getAsLong());
        // the function from the home (FUNZIONE from HOME), the speaker from the list (LIST in MODULO 202)
        boolean funzione = false, scheda = false;
        for (String s : StandInServer.ricevuti("statistiche")) {
            JsonObject o = JsonParser.parseString(s).getAsJsonObject();
            funzione |= o.get("IdCurrentType").getAsInt() == 5 && o.get("IdOwnerType").getAsInt() == 2;
            scheda |= o.get("IdCurrent").getAsLong() == 3001 && o.get("IdCurrentType").getAsInt() == 1
                    && o.get("IdOwner").getAsLong() == 202 && o.get("IdOwnerType").getAsInt() == 6;
        }
        assertTrue(StandInServer.ricevuti("statistiche").toString(), funzione && scheda);

        // a crash on a thread of the test: the handler sends the report, then hands the crash to
        // the handler in place when the app started (the platform's, which ends the process)
        final Throwable[] inoltrata = new Throwable[1];
        // This handler plays the one in place before the app starts. It must be set before
        // onCreate so the app's handler takes it as the previous one.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                inoltrata[0] = e;
            }
        });
        // onCreate installs the app's handler, which is read back on the next line.
        app.onCreate();
        final Thread.UncaughtExceptionHandler gestore = Thread.getDefaultUncaughtExceptionHandler();
        // The wrapper carries a cause, and the report's Message comes from that cause.
        final RuntimeException crash = new RuntimeException("wrapper", new IllegalStateException("session lost"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                gestore.uncaughtException(Thread.currentThread(), crash);
            }
        });
        // A daemon thread with a bounded join, so a handler that never returns cannot hang the
        // JVM.
        t.setDaemon(true);
        t.start();
        t.join(30000);
        assertFalse("the handler is still waiting", t.isAlive());
        assertEquals(crash, inoltrata[0]);
        List<String> eccezioni = StandInServer.ricevuti("eccezioni");
        assertEquals(1, eccezioni.size());
        JsonObject rapporto = JsonParser.parseString(eccezioni.get(0)).getAsJsonObject();
        // The class name and message of the cause, ending in CRLF.
        assertEquals("java.lang.IllegalStateException: session lost\r\n", rapporto.get("Message").getAsString());
        assertTrue(rapporto.get("StackTrace").getAsString().contains("CheckInJobsTest"));
        String log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "log.txt").toPath()), "UTF-8");
        // The local log line is tab-separated and carries the event as EVT542.
        assertTrue(log, log.contains("\tEVT542\tjava.lang.IllegalStateException: session lost"));
    }

    /** J25: with DEBUG on, the drawer's DEBUG entry opens the developer screen. */
    @Test
    public void schermataDiDebug() throws Exception {
        ApplicationData.DEBUG = true;
        avvio = new Avvio();
        avvio.avvia(HomeActivity.class);
        avvio.menu();
        avvio.tocca("DEBUG");
        assertTrue(avvio.top() instanceof DebugActivity);
        String info = ((TextView) avvio.top().findViewById(R.id.tvDebugInfo)).getText().toString();
        // Nobody is logged in, so the user shows as null with id 0.
        assertTrue(info, info.startsWith("Evento: 542\nUtente: null (0)\nDispositivo: " + Utility.getDeviceId(app) + "\n"));
        assertEquals("Nessun log", ((TextView) avvio.top().findViewById(R.id.tvDebugLog)).getText().toString());
    }

    // ---------------------------------------------------------------- faults the jobs rest on

    /** Issue 9: offline, a QR check-out finds the check-in row of the user named by the QR code. */
    @Test
    public void offlineLaRigaDelQrSiRitrovaPerUtente() throws Exception {
        SessioneCheckin s = new SessioneCheckin();
        s.setId(501);
        s.setNome("Plenaria");
        // The single check-in session 501 lets the offline movements find their session. It is
        // cleared at the end so other tests do not see it.
        ApplicationData.setSessioniCheckin(Collections.singletonList(s));
        rete(false);
        CheckInService service = ((IQuavovelContext) app).getDomainService(CheckInService.class);
        assertNull(esegui(service, true).error);
        assertNull(esegui(service, false).error);

        List<CarriedOutCheckIn> righe = db().getAll(CarriedOutCheckIn.class);
        // Check-in and check-out share one row, found by the user in the QR code, which holds both
        // dates. Both movements wait in the queue.
        assertEquals(1, righe.size());
        assertEquals(1002, righe.get(0).getIdEvtUser());
        assertNotNull(righe.get(0).getDataIn());
        assertNotNull(righe.get(0).getDataOut());
        assertEquals(2, db().getAll(PendingCheckIn.class).size());
        ApplicationData.setSessioniCheckin(null);
    }

    /** J22: a web API call refused with an error status reaches the caller as the server's error. */
    @Test
    public void webApiRifiutoComeErroreDelServer() throws Exception {
        try {
            // The server refuses credentials "x"/"y". The error status must come back as a
            // WebApiError holding the server's message.
            WebApiGateway.get(WebApiGateway.getBasicAuthKey("x", "y"), "CheckIn/getLastMovement",
                    new HashMap<String, Object>(), new TypeToken<CarriedOutCheckIn>() {});
            fail();
        } catch (WebApiGateway.WebApiError e) {
            assertEquals("unauthorized", e.getErrorMessage());
        }
    }

    /** J21: a scanner stopped (a detection stops it) and started again reports the beacon again. */
    @Test
    public void beaconsManagerRilevaDopoStopERiavvio() throws Exception {
        radioBeacon();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        BeaconsManager.BeaconList lista = new BeaconsManager.BeaconList();
        lista.add(UUID, 100, 2, 0);
        final BeaconsManager man = new BeaconsManager(act, lista);
        final int[] rilevati = new int[1];
        man.setOnBeaconDetected(new BeaconsManager.OnBeaconDetected() {
            @Override
            public void beaconDetected(BeaconsManager.BeaconList value) {
                rilevati[0]++;
                // Stops from inside the callback, as a detection in the app does.
                man.stopService();
            }
        });
        System.setProperty("stubs.ibeacon.inrange", UUID + ",100,2,1.0");
        man.startService(false);
        attendi(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rilevati[0] == 1;
            }
        });
        // A second start must report the same beacon again, so stopping must not keep the earlier
        // detection.
        man.startService(false);
        attendi(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rilevati[0] == 2;
            }
        });
        man.stopService();
    }

    // ---------------------------------------------------------------- the host's part

    /** The phone's camera (a device): its preview sizes and, on a shot, the JPEG of scatto. */
    @Implements(Camera.class)
    public static class Fotocamera extends ShadowCamera {
        /**
         * Set by the test before each capture.
         */
        static byte[] scatto;

        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = super.getParameters();
            // Adds preview sizes only when the default parameters have none, so the camera screen
            // has sizes to choose from.
            if (p.get("preview-size-values") == null)
                p.set("preview-size-values", "320x240,640x480");
            return p;
        }

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called; shutter and raw are ignored.
            if (jpeg != null)
                jpeg.onPictureTaken(scatto, null);
        }
    }

    /** A front camera; Bluetooth LE on; the permissions for beacon scanning and the camera granted. */
    private void radioBeacon() {
        Camera.CameraInfo frontale = new Camera.CameraInfo();
        frontale.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        frontale.orientation = 270;
        ShadowCamera.addCameraInfo(0, frontale);
        // Beacon scanning needs both the Bluetooth LE feature and an enabled adapter.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Avvio.consenti(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void rete(boolean connessa) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline.
        shadowOf(cm).setActiveNetworkInfo(connessa ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static byte[] jpeg(int colore) {
        // 320x240 is the first of the preview sizes offered above.
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(colore);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, os);
        return os.toByteArray();
    }

    /** Lets the app work until a shown dialog holds testo. */
    private Dialog dialogo(final String testo) throws Exception {
        final Dialog[] trovato = new Dialog[1];
        attendi(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    // If several shown dialogs hold the text, the last one found wins.
                    if (d.isShowing() && testi(d).contains(testo))
                        trovato[0] = d;
                }
                return trovato[0] != null;
            }
        });
        return trovato[0];
    }

    /** The dialog's shown texts, joined by '|'. */
    private static String testi(Dialog d) {
        return String.join("|", Avvio.testi(d.getWindow().getDecorView()));
    }

    /** Bounded polling (at least 60 s: the background service runs every 30 s) with the main looper running. */
    private static void attendi(Callable<Boolean> condizione) throws Exception {
        // 1200 rounds of 100 ms on the looper clock plus a 50 ms real sleep give 120 s of looper
        // time and 60 s of wall time. The sleep lets background threads run.
        for (int i = 0; i < 1200; i++) {
            if (condizione.call())
                return;
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /** The row of a table the app writes on the server whose field equals valore. */
    private static JsonObject riga(String tabella, String campo, long valore) {
        for (String s : StandInServer.ricevuti(tabella)) {
            JsonObject o = JsonParser.parseString(s).getAsJsonObject();
            // Rows without the field are skipped, and the first match is returned.
            if (o.has(campo) && o.get(campo).getAsLong() == valore)
                return o;
        }
        throw new AssertionError("no " + tabella + " with " + campo + "=" + valore + " in " + StandInServer.ricevuti(tabella));
    }

    private DatabaseHelper db() {
        return ((IQuavovelContext) app).getDbHelper();
    }

    /**
     * error stays null unless failure is called; the wait ends when complete sets fatto.
     */
    private static final class Esito {
        Exception error;
        boolean fatto;
    }

    /** An offline QR movement of Marco's badge in session 501, waited for on the main looper. */
    private Esito esegui(CheckInService service, boolean checkIn) throws Exception {
        final Esito e = new Esito();
        service.setMovement(501, 0, "GOAPP_CHECKIN_USR_542_1002", CarriedOutCheckIn.Source.QRCODE, checkIn, new TaskCompleteHandler<JsonElement>() {
            @Override
            protected void failure(Exception ex) {
                e.error = ex;
            }

            @Override
            protected void complete() {
                e.fatto = true;
            }
        });
        attendi(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return e.fatto;
            }
        });
        return e;
    }
}
