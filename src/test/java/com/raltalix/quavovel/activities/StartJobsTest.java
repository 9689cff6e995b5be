package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.dto.PushParams;
import com.raltalix.quavovel.Avvio;
import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.synchro.IoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * J01 start, J02 Home, J03 refresh and update from the drawer, from the launcher on the server
 * stand-in's data; with them the mended download faults they rest on (a function keeps only the
 * modules with objects, GRUPPO_0_ID read as an id).
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects the module ids (getIdTipoOggetto) of every downloaded function with this id, in
     * list order. An unknown id gives an empty list rather than an error.
     */
    private static List<Long> moduli(long idFunzione) {
        List<Long> ids = new ArrayList<Long>();
        for (Funzione f : ApplicationData.getFunzioni()) {
            if (f.getId() == idFunzione) {
                for (TipoOggetto to : f.getTipiOggetto())
                    ids.add(to.getIdTipoOggetto());
            }
        }
        return ids;
    }

    /** J01: login of the app, the event's parameters and content, push, Home; the next start restores the event. */
    @Test
    public void avvioScaricaLEventoEIlProssimoLoRipristina() throws Exception {
        Avvio avvio = new Avvio();
        avvio.avvia(HomeActivity.class);

        Preferences p = Preferences.instance(app);
        assertTrue(p.authCookie(), p.authCookie().startsWith("QVAUTH="));
        assertEquals(542, ApplicationData.evento().getId());
        assertEquals(542, p.eventId());
        // the 20 functions of an anonymous user (the staff one is for group 2)
        assertEquals(20, ApplicationData.findFunzioniHome().size());
        assertTrue(ConfigConstants.CHECK_UPDATE);
        assertEquals(2L, ConfigConstants.GRUPPO_0_ID);
        // only modules with objects: the social wall without objects is left out, agenda and
        // repository without objects stay
        assertEquals(Arrays.asList(218L), moduli(113));
        assertEquals(Arrays.asList(201L), moduli(101));
        assertEquals(Arrays.asList(203L), moduli(103));
        // push: the event's OneSignal app, its channel, the device's player id
        assertTrue(PushManager.libraryInitialized());
        assertEquals(ApplicationData.evento().getOneSignalAppKey(), PushParams.instance().getAppKey());
        assertEquals(Arrays.asList("evento_542"), PushParams.instance().getPushChannels());
        assertFalse(p.pushClientDeviceId().isEmpty());

        // next start of the app: the saved event is restored before the launcher runs; with no
        // change on the server no section is downloaded again
        Map<String, String> sezioni = sezioniScaricate();
        Evento prima = ApplicationData.evento();
        // Running onCreate again acts as a new start. The event is read back from what was saved,
        // so it is a different instance with the same id and name.
        app.onCreate();
        assertNotSame(prima, ApplicationData.evento());
        assertEquals("OPC 2018", ApplicationData.evento().getDenominazione());
        assertEquals(542, ApplicationData.ID_EVENTO());
        avvio.avvia(HomeActivity.class);
        assertEquals(sezioni, sezioniScaricate());

        // the server's data change (name, login required, a function renamed): the next start
        // shows them and asks for the login
        Path dati = Files.createTempDirectory("dati");
        Path origine = Paths.get("stubs/server/data");
        // Files.walk visits a directory before its contents, so each folder exists in the copy
        // before its files are copied into it.
        for (Path f : (Iterable<Path>) Files.walk(origine)::iterator)
            Files.copy(f, dati.resolve(origine.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
        modifica(dati.resolve("Evento.xml"), "<Denominazione>OPC 2018<", "<Denominazione>OPC 2018 Milano<");
        modifica(dati.resolve("Evento.xml"), "<Autenticazione>false<", "<Autenticazione>true<");
        modifica(dati.resolve("Funzione.xml"), ">Speakers<", ">Keynote speakers<");
        // Points the server at the edited copy, and reset makes the change take effect. The
        // finally block undoes both, because the property is JVM-wide and the server is shared by
        // later tests.
        System.setProperty("stubs.server.data", dati.toString());
        StandInServer.reset();
        try {
            app.onCreate();
            // Now that login is required, the launcher ends on SigninActivity instead of Home.
            avvio.avvia(SigninActivity.class);
            assertEquals("OPC 2018 Milano", ApplicationData.evento().getDenominazione());
            List<String> nomi = new ArrayList<String>();
            for (Funzione f : ApplicationData.findFunzioniHome())
                nomi.add(f.getNome());
            assertTrue(nomi.toString(), nomi.contains("Keynote speakers"));
        } finally {
            System.clearProperty("stubs.server.data");
            StandInServer.reset();
        }
    }

    /** The saved copy of each section the app has downloaded from the export (CacheControl aside). */
    @SuppressWarnings("unchecked")
    private static Map<String, String> sezioniScaricate() {
        Map<String, String> sezioni = new HashMap<String, String>();
        // Reads IoUtils' private static map of saved replies by reflection. Renaming that field
        // breaks this helper only at run time.
        for (Map.Entry<String, String> e : ((Map<String, String>) ReflectionHelpers.getStaticField(IoUtils.class, "files")).entrySet()) {
            if (e.getKey().contains("Export.ashx") && !e.getKey().contains("Tipo=CacheControl"))
                sezioni.put(e.getKey(), e.getValue());
        }
        return sezioni;
    }

    private static void modifica(Path file, String da, String a) throws Exception {
        String testo = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Pattern.quote makes the search text literal, and only the first occurrence is replaced.
        // If the text is missing, the file is left unchanged with no error. The replacement is not
        // quoted, so it must not contain $ or backslash.
        Files.write(file, testo.replaceFirst(Pattern.quote(da), a).getBytes(StandardCharsets.UTF_8));
    }

    /** J01, login gate: an event that requires login opens the login first, which returns to the splash. */
    @Test
    public void eventoConLoginChiedeIlLoginPrimaDellaHome() throws Exception {
        Avvio avvio = new Avvio();
        // the event chosen at a previous start
        ApplicationData.ID_EVENTO(app, 543);
        LoginActivity login = avvio.avvia(LoginActivity.class);

        assertEquals(543, ApplicationData.evento().getId());
        // The login is told to go back to the splash, which then carries on with the start.
        assertEquals(SplashActivity.class.getName(), login.getIntent().getStringExtra("clazz"));
        assertEquals(View.GONE, login.findViewById(R.id.actionbar).getVisibility());
        // CANSKIPAUTHENTICATION is off for this event
        assertEquals(View.GONE, login.findViewById(R.id.btnSkip).getVisibility());
    }

    /** J01 images: one asked for without network is not kept empty, so it is read once the network is back. */
    @Test
    public void immagineChiestaSenzaReteArrivaConLaRete() throws Exception {
        StandInServer.start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rete = cm.getActiveNetworkInfo();
        // With no active network the app sees itself offline. The original info is kept so it can
        // be restored below.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            Utility.createDrawable("img/evento/header.png");
            fail("no network, no image");
        } catch (IOException e) {
        }
        shadowOf(cm).setActiveNetworkInfo(rete);
        // This passes only if the failed attempt above left nothing cached for this path.
        assertNotNull(Utility.createDrawable("img/evento/header.png"));
    }

    /** J02: the Home's buttons with icons and module badge, the drawer, a tap per kind of function. */
    @Test
    public void homeMostraLeFunzioniEApreIModuli() throws Exception {
        // a push has flagged the speakers' module (what the notification extender stores)
        Preferences p = Preferences.instance(app);
        // The badged module is stored as a string id, with its count stored separately.
        p.moduleToBadge("202");
        p.moduleToBadgeCount(3);
        Avvio avvio = new Avvio();
        HomeActivity home = avvio.avvia(HomeActivity.class);

        View relatori = Avvio.vista(home, "Speakers");
        // The label found by its text sits inside the button, so walk up to the first ancestor
        // that carries a tag: the button's root.
        while (relatori.getTag() == null)
            relatori = (View) relatori.getParent();
        assertNotNull(((ImageView) relatori.findViewById(R.id.ivHomeButton)).getDrawable());
        TextView badge = (TextView) relatori.findViewById(R.id.tv_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());

        // the drawer: the functions but the networking-only one, then the options
        avvio.menu();
        View funzioni = home.findViewById(R.id.left_drawer_menu_main);
        assertNotNull(Avvio.vista(funzioni, "Speakers"));
        assertNull(Avvio.vista(funzioni, "Networking"));
        assertEquals(home, avvio.tocca("Home"));
        assertFalse(home.findViewById(R.id.left_drawer_menu_main).isShown());

        // one module with several objects: their list; the badge is cleared
        Activity lista = avvio.tocca(relatori);
        assertTrue(lista instanceof OggettoListaActivity);
        assertEquals(202, lista.getIntent().getLongExtra("IdTipoOggetto", 0));
        assertEquals(0, p.moduleToBadgeCount());
        assertEquals(View.GONE, badge.getVisibility());
        lista.onBackPressed();
        assertEquals(home, avvio.segui());

        // no module: a toast
        assertEquals(home, avvio.tocca("News"));
        assertEquals(app.getString(R.string.no_feature_in_button), ShadowToast.getTextOfLatestToast());

        // a module that requires login, with no user: the sign-in first, then the module
        Activity signin = avvio.tocca("My profile");
        assertTrue(signin instanceof SigninActivity);
        assertEquals(ProfileActivity.class.getName(), signin.getIntent().getStringExtra("clazz"));
    }

    /** J03: "Aggiorna dati" downloads the content again and redraws Home; "Aggiorna l'app" opens the download page. */
    @Test
    public void menuAggiornaDatiEAggiornaApp() throws Exception {
        Avvio avvio = new Avvio();
        HomeActivity home = avvio.avvia(HomeActivity.class);
        // the server's version 2.0.10 (build 10) is above the app's versionCode 1
        assertTrue(Preferences.instance(app).updateAvailable());

        Evento prima = ApplicationData.evento();
        View relatori = Avvio.vista(home, "Speakers");
        avvio.menu();
        assertEquals(home, avvio.tocca("Aggiorna dati"));
        // Refreshing rebuilds both the event and the Home views, so neither object is the same as
        // before.
        assertNotSame(prima, ApplicationData.evento());
        assertEquals(542, ApplicationData.evento().getId());
        assertEquals(20, ApplicationData.findFunzioniHome().size());
        assertNotSame(relatori, Avvio.vista(home, "Speakers"));

        avvio.menu();
        assertEquals(home, avvio.tocca("Aggiorna l'app"));
        Intent pagina = avvio.fuori();
        assertEquals(Intent.ACTION_VIEW, pagina.getAction());
        assertEquals("https://export.eventhub.example/install.aspx?i=542&QUAVOVEL_UPDATE=1.0&QUAVOVEL_OS=ANDROID",
                pagina.getDataString());
    }
}
