/*
 * Tests the static ApplicationData store directly, with no server: setUp first clears the lists,
 * groups, user id and beacon check-ins that an earlier test in the same JVM may have left. The
 * tests follow the event id through Preferences and an app restart, and the null and empty-date
 * rules of the user's password expiry and cessation. They check the remember-me handling of
 * groups, and the finders over objects, modules, documents, agenda sessions, check-in sessions and
 * beacons. Small builders at the end create the models, filling fields that have no setter by
 * reflection.
 */
package com.raltalix.quavovel.domain.models;

import android.app.Application;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.repositories.EventoRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDataTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // ApplicationData is static: a previous test of this JVM may have left state behind
        ApplicationData.GROUPS(null, false);
        ApplicationData.ID_USER(null);
        ApplicationData.setOggetti(null);
        ApplicationData.setFunzioni(null);
        ApplicationData.setGruppi(null);
        ApplicationData.setRepository(null);
        ApplicationData.setAgende(null);
        ApplicationData.setMyAgendaView(null);
        ApplicationData.setSessioniCheckin(null);
        ApplicationData.setBeacons(null);
        // Clears any check-in left by checkInSessionsAndBeacons, so the photo count there starts
        // at 0.
        ApplicationData.BEACONLOGOUT();
    }

    @Test
    public void eventIsKeptForTheNextStartAndForgottenOnLeaving() {
        // the first start of the event-542 build has saved the id where Quavovel reads it
        assertEquals(542, ApplicationData.ID_EVENTO());
        assertEquals(542, Preferences.instance(app).eventId());

        Evento evt = new Evento();
        evt.setId(542);
        ApplicationData.setEvento(evt);
        // a tentative switch to another event is not saved
        ApplicationData.ID_EVENTO(600L);
        // The one-argument ID_EVENTO only changes the id in memory; the saved id stays 542, unlike
        // the two-argument form used further down.
        assertEquals(542, Preferences.instance(app).eventId());

        // next start: Quavovel restores the id and the event
        ApplicationData.ID_EVENTO(0L);
        // Running onCreate again acts as the next start: from the saved 542 it reads the event
        // back, so a new Evento object replaces evt.
        app.onCreate();
        assertEquals(542, ApplicationData.ID_EVENTO());
        assertNotSame(evt, ApplicationData.evento());
        assertEquals(542, ApplicationData.evento().getId());

        // leaving the event (OptionsActivity.cambiaEvento)
        ApplicationData.ID_EVENTO(app, 0L);
        ApplicationData.setEvento(null);
        // The two-argument form saves 0, and once the event is cleared the repository has no first
        // entry.
        assertEquals(0, Preferences.instance(app).eventId());
        assertNull(EventoRepository.instance().getFirstOrDefault());
    }

    @Test
    public void passwordExpiryAndCessationForceNothingWithoutARealDate() {
        Date now = new Date();
        // logout, skip and the login screen set them to null; DeaActivity reads them on every start
        ApplicationData.USER_SCAD_PWD(null);
        ApplicationData.USER_CESS(null);
        // A null date is read back as one that is not before now, so nothing is forced to expire.
        assertFalse(ApplicationData.USER_SCAD_PWD().before(now));
        assertFalse(ApplicationData.USER_CESS().before(now));

        // the server's empty date 0001-01-01
        Calendar c = Calendar.getInstance();
        // Only year, month and day are set and the time of day stays current; even so, the value
        // read back must not count as before now.
        c.set(1, Calendar.JANUARY, 1);
        ApplicationData.USER_SCAD_PWD(c.getTime());
        ApplicationData.USER_CESS(c.getTime());
        assertFalse(ApplicationData.USER_SCAD_PWD().before(now));
        assertFalse(ApplicationData.USER_CESS().before(now));

        // 24 * 3600 * 1000 ms is one day, 86 400 000; a real past date is kept as it is and so
        // reads as before now.
        Date ieri = new Date(now.getTime() - 24 * 3600 * 1000L);
        ApplicationData.USER_SCAD_PWD(ieri);
        ApplicationData.USER_CESS(ieri);
        assertTrue(ApplicationData.USER_SCAD_PWD().before(now));
        assertTrue(ApplicationData.USER_CESS().before(now));

        ApplicationData.ID_USER(7L);
        // Setting the user id to null reads back as 0, not as the 7 set just before.
        ApplicationData.ID_USER(null);
        assertEquals(0, ApplicationData.ID_USER());
    }

    @Test
    public void groupsAreRememberedOnlyWithRememberMeUntilLogout() {
        // With remember-me true the groups are also stored, so a read still finds them after the
        // session copy is cleared.
        ApplicationData.GROUPS("10,20", true);
        // the session's copy is lost at the next start
        ApplicationData.GROUPS(null, false);
        assertEquals("10,20", ApplicationData.GROUPS());

        // logout (OptionsActivity.caseLogout)
        ApplicationData.GROUPS(null, true);
        // Clearing with remember-me true erases the stored copy; clearing the session copy after
        // it leaves nothing, so null is read.
        ApplicationData.GROUPS(null, false);
        assertNull(ApplicationData.GROUPS());

        // Without remember-me the value lives only in the session copy, and a single null write
        // erases it.
        ApplicationData.GROUPS("5", false);
        assertEquals("5", ApplicationData.GROUPS());
        ApplicationData.GROUPS(null, false);
        assertNull(ApplicationData.GROUPS());
    }

    @Test
    public void objectsAndModulesAreFound() {
        // Objects are maps keyed Id and IdTipoOggetto; o1 and o3 share type 10.
        Map<String, Object> o1 = oggetto(1, 10), o2 = oggetto(2, 11), o3 = oggetto(3, 10);
        ApplicationData.setOggetti(Arrays.asList(o1, o2, o3));
        assertSame(o2, ApplicationData.findOggetto(2L));
        assertNull(ApplicationData.findOggetto(99L));
        // Finding by a TipoOggetto returns every object with its IdTipoOggetto in list order, here
        // o1 and o3.
        assertEquals(Arrays.asList(o1, o3), ApplicationData.findOggetto(tipo(10, 10, null)));

        TipoOggetto gruppo = tipo(10, 10, "HELP_DESK");
        TipoOggetto ass11 = tipo(500, 11, null), ass10 = tipo(501, 10, "NETWORKING");
        ApplicationData.setGruppi(Collections.singletonList(gruppo));
        ApplicationData.setFunzioni(Arrays.asList(funzione(ass11), funzione(ass10)));
        // Both the group and ass10 carry type 10, and the group is the one returned; type 11
        // exists only as a function's module.
        assertSame(gruppo, ApplicationData.findTipoOggetto(10));
        assertSame(ass11, ApplicationData.findTipoOggetto(11));
        assertNull(ApplicationData.findTipoOggetto(12));
        // The ById finder matches the module's own Id, 501, not its IdTipoOggetto.
        assertSame(ass10, ApplicationData.findTipoOggettoById(501));
        assertSame(gruppo, ApplicationData.findToHelpDesk());

        // the drawer removes entries from the home list
        List<Funzione> home = ApplicationData.findFunzioniHome();
        // Removing from the returned list leaves the stored functions at two, so findFunzioniHome
        // has to return a separate list.
        home.remove(0);
        assertEquals(2, ApplicationData.getFunzioni().size());
    }

    @Test
    public void documentsAreFoundByIdAndByPath() {
        // The document's Path equals the folder's PathFisico, and the folder holds the document
        // among its entries.
        FsEntry pdf = fsEntry(2, "/542/IT/Doc", null, "https://host.example/doc/b.pdf");
        FsEntry cartella = fsEntry(1, "/542/IT", "/542/IT/Doc", null);
        cartella.getEntries().add(pdf);
        // With no repository set, even id 0 finds nothing.
        assertTrue(ApplicationData.findFsEntry(0L).isEmpty());

        ApplicationData.setRepository(Collections.singletonList(cartella));
        // Once a repository is set, id 0 returns the whole top-level list.
        assertEquals(Collections.singletonList(cartella), ApplicationData.findFsEntry(0L));
        // Id 2 is found among the folder's entries, so the search goes below the top level.
        assertSame(pdf, ApplicationData.findFsEntry(2L).get(0));
        assertTrue(ApplicationData.findFsEntry(99L).isEmpty());
        // a folder link names the folder, not its first child whose Path is the same
        assertSame(cartella, ApplicationData.findFsEntry("/542/it/doc").get(0));
        // A full link is matched against the entry's PathCompleto.
        assertSame(pdf, ApplicationData.findFsEntry("https://host.example/doc/b.pdf").get(0));
        assertTrue(ApplicationData.findFsEntry("/altro").isEmpty());
    }

    @Test
    public void agendaAndMyAgenda() {
        // a1 lists speakers 1 and 3, separated by a comma and a space; a2 lists none, which must
        // not break the speaker search.
        Appuntamento a1 = appuntamento(100, 30, "1, 3"), a2 = appuntamento(101, 31, null);
        ApplicationData.setAgende(Arrays.asList(a1, a2));
        assertEquals(Collections.singletonList(a1), ApplicationData.findAgenda(30));
        assertTrue(ApplicationData.findAgenda(99).isEmpty());
        // Speaker 3 is found in "1, 3" despite the space, so only a1 is returned.
        assertEquals(Collections.singletonList(a1), ApplicationData.findAppuntamentiRelatore(3));
        assertSame(a2, ApplicationData.findAppuntamentoInAgenda(101));

        ApplicationData.ID_USER(7L);
        assertNull(ApplicationData.findSessionInMyAgenda(100));
        // Adding a session builds a MyAgendaView from the current user id 7 and the session id
        // 100, with the agenda type.
        MyAgendaView m = ApplicationData.addSessionToMyAgenda(a1);
        assertEquals(100, m.getIdObject());
        assertEquals(7, m.getIdUtente());
        assertEquals(MyAgendaView.TYPE_AGENDA, m.getTypeMyAgenda());
        assertSame(m, ApplicationData.findSessionInMyAgenda(100));
        // Removing reports true only when an entry was there; the second call finds none and
        // reports false.
        assertTrue(ApplicationData.removeSessionFromMyAgenda(100));
        assertFalse(ApplicationData.removeSessionFromMyAgenda(100));
    }

    @Test
    public void checkInSessionsAndBeacons() throws Exception {
        String uuid = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
        // The check-in list was set to null in setUp, yet the getter returns an empty list rather
        // than null.
        assertTrue(ApplicationData.getSessioniCheckin().isEmpty());
        SessioneCheckin conFoto = sessione(1, true, uuid, true);
        SessioneCheckin senzaBeacon = sessione(2, true, "nessuno", false);
        SessioneCheckin chiusa = sessione(3, false, uuid, false);
        ApplicationData.setSessioniCheckin(Arrays.asList(conFoto, senzaBeacon, chiusa));
        // Of the three sessions, only conFoto is both open and carries the beacon uuid, and only
        // it is returned.
        assertEquals(Collections.singletonList(conFoto), ApplicationData.getSessioniAttiveCheckinBeacon());
        assertSame(senzaBeacon, ApplicationData.findSessioneCheckin(2));

        // A check-in on session 2, which requires no photo, is recorded but adds nothing to the
        // photo count.
        ApplicationData.BEACONLOGIN(2);
        assertTrue(ApplicationData.isBeaconLogged(2));
        assertEquals(0, ApplicationData.countCheckInPerformedWithPhoto());
        // Session 1 requires a photo, so its check-in raises the count to 1.
        ApplicationData.BEACONLOGIN(1);
        assertEquals(1, ApplicationData.countCheckInPerformedWithPhoto());
        // BEACONLOGOUT forgets every check-in: session 1 is no longer logged and the count is back
        // to 0.
        ApplicationData.BEACONLOGOUT();
        assertFalse(ApplicationData.isBeaconLogged(1));
        assertEquals(0, ApplicationData.countCheckInPerformedWithPhoto());

        Beacon b = new Beacon();
        b.setUuid(uuid);
        // Major and Minor have no setter, so they are written by field name.
        campo(b, "Major", 1);
        campo(b, "Minor", 2);
        ApplicationData.setBeacons(Collections.singletonList(b));
        // the scanner reports the uuid in lower case
        assertSame(b, ApplicationData.findBeacon(uuid.toLowerCase(), 1, 2));
        // A minor of 3 differs from the stored 2, so no beacon matches.
        assertNull(ApplicationData.findBeacon(uuid.toLowerCase(), 1, 3));
    }

    private static Map<String, Object> oggetto(long id, long idTipoOggetto) {
        Map<String, Object> o = new HashMap<String, Object>();
        o.put("Id", id);
        o.put("IdTipoOggetto", idTipoOggetto);
        return o;
    }

    private static TipoOggetto tipo(long id, long idTipoOggetto, String tag) {
        TipoOggetto to = new TipoOggetto();
        to.setId(id);
        to.setIdTipoOggetto(idTipoOggetto);
        to.setTag(tag);
        return to;
    }

    private static Funzione funzione(TipoOggetto to) {
        Funzione f = new Funzione();
        f.getTipiOggetto().add(to);
        return f;
    }

    /**
     * The new entry already has an entries list, so the tests can add a document to it directly.
     */
    private static FsEntry fsEntry(long id, String path, String pathFisico, String pathCompleto) {
        FsEntry fs = new FsEntry();
        fs.setId(id);
        fs.setPath(path);
        fs.setPathFisico(pathFisico);
        fs.setPathCompleto(pathCompleto);
        return fs;
    }

    private static Appuntamento appuntamento(long id, long idTipoOggetto, String idOggetti) {
        Appuntamento a = new Appuntamento();
        a.setId(id);
        a.setIdTipoOggetto(idTipoOggetto);
        a.setIdOggettiAssociati(idOggetti);
        a.setDataOra(new Date());
        return a;
    }

    private static SessioneCheckin sessione(long id, boolean stato, String uuid, boolean foto) throws Exception {
        SessioneCheckin s = new SessioneCheckin();
        s.setId(id);
        s.setStato(stato);
        s.setBeaconsUuid(uuid);
        campo(s, "BeaconsRequiredUserPhoto", foto);
        return s;
    }

    // fields without a setter are filled by name, as the XML parser does
    private static void campo(Object o, String nome, Object valore) throws Exception {
        // getDeclaredField sees only fields declared in the object's own class, not inherited
        // ones, so each name passed must be declared there.
        Field f = o.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        f.set(o, valore);
    }
}
