package com.raltalix.quavovel.domain.models;

import android.app.Application;
import android.content.Context;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.repositories.EventoRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stato dell'applicazione: evento, cliente, utente e contenuti scaricati da ContentDownloader.
 * I contenuti sono scritti da thread paralleli: ogni lista viene sostituita per intero (riferimenti
 * volatile) e le ricerche lavorano su una copia locale del riferimento.
 * Sopravvivono al riavvio l'id evento (Preferences, chiave letta da Quavovel), l'evento
 * (EventoRepository) e i gruppi "ricordati".
 */
public final class ApplicationData {

    /**
     * Must be set before GROUPS() can read remembered groups or GROUPS(g, true) can save them;
     * until then both skip the preferences.
     */
    public static Application APPLICATION;
    public static String FILES_DIR;
    public static String LINGUA;
    public static String APP_FULL_VERSION;
    public static boolean LOGGED;
    public static boolean DEBUG = false;

    /**
     * Key in the user preferences; renaming it forgets the groups remembered so far.
     */
    private static final String GROUPS_PREF = "__GROUPS__";
    // Una data fino a quest'anno vale come assente (es. 0001-01-01), come nel resto del codice.
    private static final int ANNO_DATA_ASSENTE = 2000;

    private static volatile long idEvento;
    private static volatile long idCliente;
    private static volatile Evento evento;

    private static volatile long idUser;
    private static volatile String user;
    private static volatile String password;
    private static volatile Date userScadPwd;
    private static volatile Date userCess;
    private static volatile EvtUser userFull;
    private static volatile String groups;

    private static volatile List<Map<String, Object>> oggetti;
    private static volatile List<Funzione> funzioni;
    private static volatile List<TipoOggetto> gruppi;
    private static volatile List<FsEntry> repository;
    private static volatile List<Appuntamento> agende;
    private static volatile List<MyAgendaView> myAgendaView;
    private static volatile List<SessioneCheckin> sessioniCheckin;
    private static volatile List<Beacon> beacons;

    private static volatile boolean beacon;
    /**
     * A single add, remove or contains is atomic, but iteration must hold the set's lock, as
     * countCheckInPerformedWithPhoto does.
     */
    private static final Set<Long> beaconLogin = Collections.synchronizedSet(new HashSet<Long>());

    private ApplicationData() {
    }

    // ---- evento / cliente ----

    public static long ID_EVENTO() {
        return idEvento;
    }

    /**
     * Solo in memoria (cambio evento provvisorio di DeaActivity).
     */
    public static void ID_EVENTO(long id) {
        // Not saved, so the next launch restores the id last saved through ID_EVENTO(ctx, id).
        idEvento = id;
    }

    /**
     * Salva anche l'id nelle Preferences, da dove Quavovel lo rilegge al prossimo avvio.
     */
    public static void ID_EVENTO(Context ctx, long id) {
        idEvento = id;
        Preferences.instance(ctx).eventId(id);
    }

    public static long ID_CLIENTE() {
        return idCliente;
    }

    public static void ID_CLIENTE(long id) {
        idCliente = id;
    }

    public static Evento evento() {
        return evento;
    }

    /**
     * Salva l'evento in EventoRepository, da dove Quavovel lo ripristina al prossimo avvio; null
     * lo cancella.
     */
    public static void setEvento(Evento e) {
        evento = e;
        // The repository holds a one-element list with the current event.
        EventoRepository rep = new EventoRepository();
        if (e != null) {
            List<Evento> data = new ArrayList<Evento>();
            data.add(e);
            rep.setData(data);
            rep.save();
        } else {
            rep.clear();
        }
    }

    // ---- utente ----

    public static long ID_USER() {
        return idUser;
    }

    /**
     * null azzera l'utente (ID_USER() torna 0).
     */
    public static void ID_USER(Long id) {
        // Avoids unboxing a null Long.
        idUser = id == null ? 0 : id;
    }

    public static String USER() {
        return user;
    }

    public static void USER(String u) {
        user = u;
    }

    public static String PASSWORD() {
        return password;
    }

    public static void PASSWORD(String p) {
        password = p;
    }

    /**
     * Scadenza password; mai null: senza una data valida torna una data lontanissima, cosi' il
     * cambio password non viene imposto.
     */
    public static Date USER_SCAD_PWD() {
        return dataOMai(userScadPwd);
    }

    public static void USER_SCAD_PWD(Date d) {
        userScadPwd = d;
    }

    /**
     * Cessazione utente; mai null, come USER_SCAD_PWD().
     */
    public static Date USER_CESS() {
        return dataOMai(userCess);
    }

    public static void USER_CESS(Date d) {
        userCess = d;
    }

    private static Date dataOMai(Date d) {
        if (d != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            // The year must be after 2000: 0001-01-01 and 2000-06-30 both become Long.MAX_VALUE,
            // while 2018-05-10 is returned as is. The far date is built anew on each call.
            if (c.get(Calendar.YEAR) > ANNO_DATA_ASSENTE)
                return d;
        }
        return new Date(Long.MAX_VALUE);
    }

    public static EvtUser USER_FULL() {
        return userFull;
    }

    public static void USER_FULL(EvtUser u) {
        userFull = u;
    }

    /**
     * I gruppi della sessione; se non impostati, quelli ricordati ("ricordami") a un login
     * precedente, anche di un avvio precedente. null quando non ce ne sono.
     */
    public static String GROUPS() {
        String g = groups;
        // A session value wins even when empty. Without APPLICATION the preferences cannot be
        // read.
        if (g != null || APPLICATION == null)
            return g;
        String s = Utility.loadUserPreference(APPLICATION, GROUPS_PREF, "");
        // A stored blank means none, matching what GROUPS(null, true) writes.
        return s == null || s.length() == 0 ? null : s;
    }

    /**
     * remember: salva i gruppi anche nelle preferenze dell'utente (null li cancella).
     */
    public static void GROUPS(String g, boolean remember) {
        groups = g;
        // Without remember only the session changes and any remembered groups stay. The session
        // value is set even if saving fails.
        if (remember && APPLICATION != null) {
            try {
                Utility.saveUserPreference(APPLICATION, GROUPS_PREF, g == null ? "" : g);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lo stesso identificativo di Utility.getDeviceId.
     */
    public static String DEVICE_ID() {
        return Utility.getDeviceId(APPLICATION);
    }

    // ---- oggetti, tipi oggetto, funzioni ----

    public static void setOggetti(List<Map<String, Object>> l) {
        oggetti = l;
    }

    public static List<Map<String, Object>> getOggetti() {
        return oggetti;
    }

    /**
     * L'oggetto con quell'"Id", o null.
     */
    public static Map<String, Object> findOggetto(long idOggetto) {
        List<Map<String, Object>> lista = oggetti;
        if (lista != null) {
            for (Map<String, Object> o : lista) {
                if (o != null && idUguale(o.get("Id"), idOggetto))
                    return o;
            }
        }
        return null;
    }

    /**
     * Nuova lista (mai null) degli oggetti del tipo oggetto, nell'ordine caricato.
     */
    public static List<Map<String, Object>> findOggetto(TipoOggetto to) {
        List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> lista = oggetti;
        if (lista != null) {
            for (Map<String, Object> o : lista) {
                if (o != null && idUguale(o.get("IdTipoOggetto"), to.getIdTipoOggetto()))
                    res.add(o);
            }
        }
        return res;
    }

    private static boolean idUguale(Object value, long id) {
        // Any Number type matches by long value, e.g. Double 12.0 matches 12. An Id stored as a
        // String never matches.
        return value instanceof Number && ((Number) value).longValue() == id;
    }

    public static void setFunzioni(List<Funzione> l) {
        funzioni = l;
    }

    /**
     * Mai null.
     */
    public static List<Funzione> getFunzioni() {
        List<Funzione> lista = funzioni;
        // The stored list itself is returned; copy it before changing it, as findFunzioniHome
        // does.
        return lista != null ? lista : new ArrayList<Funzione>();
    }

    /**
     * I tasti della home: tutte le funzioni, nell'ordine caricato, in una nuova lista che il
     * chiamante puo' modificare.
     */
    public static List<Funzione> findFunzioniHome() {
        return new ArrayList<Funzione>(getFunzioni());
    }

    public static void setGruppi(List<TipoOggetto> l) {
        gruppi = l;
    }

    /**
     * Il tipo oggetto con quell'IdTipoOggetto: prima tra i gruppi, poi tra i tipi delle funzioni.
     * null se non c'e'.
     */
    public static TipoOggetto findTipoOggetto(long idTipoOggetto) {
        // Groups come first, so an id present in both resolves to the group. findTipoOggettoById
        // uses the opposite order.
        for (TipoOggetto to : tipiOggetto()) {
            if (to.getIdTipoOggetto() == idTipoOggetto)
                return to;
        }
        return null;
    }

    /**
     * Come findTipoOggetto ma per Id (l'id dell'associazione funzione/tipo, DeaActivity): prima
     * tra i tipi delle funzioni, poi tra i gruppi.
     */
    public static TipoOggetto findTipoOggettoById(long id) {
        for (Funzione f : getFunzioni()) {
            if (f.getTipiOggetto() == null)
                continue;
            for (TipoOggetto to : f.getTipiOggetto()) {
                if (to.getId() == id)
                    return to;
            }
        }
        List<TipoOggetto> g = gruppi;
        if (g != null) {
            for (TipoOggetto to : g) {
                if (to.getId() == id)
                    return to;
            }
        }
        return null;
    }

    /**
     * Il tipo oggetto con tag HELP_DESK, o null.
     */
    public static TipoOggetto findToHelpDesk() {
        for (TipoOggetto to : tipiOggetto()) {
            if ("HELP_DESK".equalsIgnoreCase(to.getTag()))
                return to;
        }
        return null;
    }

    /**
     * I gruppi seguiti dai tipi oggetto di tutte le funzioni.
     */
    private static List<TipoOggetto> tipiOggetto() {
        // Built anew on every call, so each lookup copies all groups and function types.
        List<TipoOggetto> res = new ArrayList<TipoOggetto>();
        List<TipoOggetto> g = gruppi;
        if (g != null)
            res.addAll(g);
        for (Funzione f : getFunzioni()) {
            if (f.getTipiOggetto() != null)
                res.addAll(f.getTipiOggetto());
        }
        return res;
    }

    // ---- repository documenti ----

    public static void setRepository(List<FsEntry> l) {
        repository = l;
    }

    public static List<FsEntry> getRepository() {
        return repository;
    }

    /**
     * idParent <= 0: le cartelle di primo livello. Altrimenti una lista con la sola voce di
     * quell'id (cercata in tutto l'albero). Mai null.
     */
    public static List<FsEntry> findFsEntry(long idParent) {
        List<FsEntry> lista = repository;
        List<FsEntry> res = new ArrayList<FsEntry>();
        if (lista == null)
            return res;
        // A positive id gives the entry itself, not its children.
        if (idParent <= 0) {
            res.addAll(lista);
        } else {
            FsEntry fs = cercaFsEntry(lista, idParent);
            if (fs != null)
                res.add(fs);
        }
        return res;
    }

    /**
     * Una lista con la sola voce di quel percorso, confrontato (senza maiuscole) con PathFisico,
     * poi PathCompleto, poi Path; vuota se non c'e'.
     */
    public static List<FsEntry> findFsEntry(String path) {
        List<FsEntry> lista = repository;
        List<FsEntry> res = new ArrayList<FsEntry>();
        if (lista == null || path == null)
            return res;
        String p = path.trim();
        // Field order beats tree position: a PathFisico match anywhere in the tree wins over a
        // Path match at the top level.
        for (int campo = 0; campo < 3; campo++) {
            FsEntry fs = cercaFsEntry(lista, p, campo);
            if (fs != null) {
                res.add(fs);
                break;
            }
        }
        return res;
    }

    private static FsEntry cercaFsEntry(List<FsEntry> lista, long id) {
        if (lista == null)
            return null;
        // Depth-first, parent before children; with duplicate ids the first in that order wins.
        for (FsEntry fs : lista) {
            if (fs.getId() == id)
                return fs;
            FsEntry figlio = cercaFsEntry(fs.getEntries(), id);
            if (figlio != null)
                return figlio;
        }
        return null;
    }

    private static FsEntry cercaFsEntry(List<FsEntry> lista, String path, int campo) {
        if (lista == null)
            return null;
        for (FsEntry fs : lista) {
            String valore = campo == 0 ? fs.getPathFisico() : campo == 1 ? fs.getPathCompleto() : fs.getPath();
            // Both sides are trimmed and compared ignoring case.
            if (valore != null && valore.trim().equalsIgnoreCase(path))
                return fs;
            FsEntry figlio = cercaFsEntry(fs.getEntries(), path, campo);
            if (figlio != null)
                return figlio;
        }
        return null;
    }

    // ---- agenda e "la mia agenda" ----

    public static void setAgende(List<Appuntamento> l) {
        agende = l;
    }

    /**
     * Gli appuntamenti dell'agenda (tipo oggetto) indicata; lista vuota se nessuno.
     */
    public static List<Appuntamento> findAgenda(long idTipoOggetto) {
        List<Appuntamento> res = new ArrayList<Appuntamento>();
        List<Appuntamento> lista = agende;
        if (lista != null) {
            for (Appuntamento a : lista) {
                if (a.getIdTipoOggetto() == idTipoOggetto)
                    res.add(a);
            }
        }
        return res;
    }

    public static Appuntamento findAppuntamentoInAgenda(long idAppuntamento) {
        List<Appuntamento> lista = agende;
        if (lista != null) {
            for (Appuntamento a : lista) {
                if (a.getId() == idAppuntamento)
                    return a;
            }
        }
        return null;
    }

    /**
     * Gli appuntamenti a cui l'oggetto (es. un relatore) e' associato.
     */
    public static List<Appuntamento> findAppuntamentiRelatore(long idOggetto) {
        List<Appuntamento> res = new ArrayList<Appuntamento>();
        List<Appuntamento> lista = agende;
        if (lista != null) {
            String id = String.valueOf(idOggetto);
            for (Appuntamento a : lista) {
                if (a.getIdOggettiAssociati() == null)
                    continue;
                for (String s : a.getIdOggettiAssociati().split(",")) {
                    // Whole tokens only, so in "3, 125" the id 12 does not match. The break adds
                    // an appointment once even when the id repeats.
                    if (s.trim().equals(id)) {
                        res.add(a);
                        break;
                    }
                }
            }
        }
        return res;
    }

    public static void setMyAgendaView(List<MyAgendaView> l) {
        myAgendaView = l;
    }

    public static List<MyAgendaView> getMyAgendaView() {
        return myAgendaView;
    }

    public static MyAgendaView findSessionInMyAgenda(long idAppuntamento) {
        List<MyAgendaView> lista = myAgendaView;
        if (lista != null) {
            for (MyAgendaView m : lista) {
                // Only agenda entries count, so an entry of another type with the same id is
                // ignored. Entries of any user match.
                if (m.getTypeMyAgenda() == MyAgendaView.TYPE_AGENDA && m.getIdObject() == idAppuntamento)
                    return m;
            }
        }
        return null;
    }

    /**
     * Aggiunge l'appuntamento alla mia agenda dell'utente corrente e restituisce la voce.
     */
    public static synchronized MyAgendaView addSessionToMyAgenda(Appuntamento a) {
        // No duplicate check: adding the same appointment twice gives two entries, and each
        // removal takes one away.
        MyAgendaView m = new MyAgendaView();
        m.setTypeMyAgenda(MyAgendaView.TYPE_AGENDA);
        m.setIdObject(a.getId());
        m.setIdUtente(ID_USER());
        m.setStartDate(a.getDataOra());
        m.setEndDate(a.getDataOraFine());
        m.setNote("");

        // Copy, add, then swap, so readers holding the old list never see it change. synchronized
        // keeps a concurrent add and remove from losing each other.
        List<MyAgendaView> nuova = new ArrayList<MyAgendaView>();
        if (myAgendaView != null)
            nuova.addAll(myAgendaView);
        nuova.add(m);
        myAgendaView = nuova;
        return m;
    }

    /**
     * Toglie l'appuntamento dalla mia agenda; true se c'era.
     */
    public static synchronized boolean removeSessionFromMyAgenda(long idAppuntamento) {
        MyAgendaView m = findSessionInMyAgenda(idAppuntamento);
        if (m == null)
            return false;
        // myAgendaView is non-null here, since m was found in it.
        List<MyAgendaView> nuova = new ArrayList<MyAgendaView>(myAgendaView);
        nuova.remove(m);
        myAgendaView = nuova;
        return true;
    }

    // ---- sessioni di check-in e beacon ----

    public static void setSessioniCheckin(List<SessioneCheckin> l) {
        sessioniCheckin = l;
    }

    /**
     * Mai null.
     */
    public static List<SessioneCheckin> getSessioniCheckin() {
        List<SessioneCheckin> lista = sessioniCheckin;
        return lista != null ? lista : new ArrayList<SessioneCheckin>();
    }

    public static SessioneCheckin findSessioneCheckin(long idSessione) {
        for (SessioneCheckin s : getSessioniCheckin()) {
            if (s.getId() == idSessione)
                return s;
        }
        return null;
    }

    /**
     * Le sessioni attive con un UUID di beacon valido (lo stesso criterio di ContentDownloader).
     */
    public static List<SessioneCheckin> getSessioniAttiveCheckinBeacon() {
        List<SessioneCheckin> res = new ArrayList<SessioneCheckin>();
        for (SessioneCheckin s : getSessioniCheckin()) {
            // Inactive sessions and those without a parseable UUID are left out.
            if (!s.isStato() || s.getBeaconsUuid() == null)
                continue;
            try {
                UUID.fromString(s.getBeaconsUuid());
                res.add(s);
            } catch (IllegalArgumentException e) {
                // UUID non valido: sessione senza beacon
            }
        }
        return res;
    }

    /**
     * Quanti check-in beacon registrati riguardano sessioni che chiedono la foto dell'utente.
     */
    public static int countCheckInPerformedWithPhoto() {
        int count = 0;
        synchronized (beaconLogin) {
            for (Long id : beaconLogin) {
                // Ids of sessions no longer loaded are not counted.
                SessioneCheckin s = findSessioneCheckin(id);
                if (s != null && s.isBeaconsRequiredUserPhoto())
                    count++;
            }
        }
        return count;
    }

    public static void setBeacons(List<Beacon> l) {
        beacons = l;
    }

    /**
     * Il beacon con quell'UUID (senza maiuscole), major e minor, o null.
     */
    public static Beacon findBeacon(String uuid, int major, int minor) {
        List<Beacon> lista = beacons;
        if (lista != null) {
            for (Beacon b : lista) {
                // A null uuid matches nothing, so null is returned.
                if (b.getUuid() != null && b.getUuid().equalsIgnoreCase(uuid) && b.getMajor() == major && b.getMinor() == minor)
                    return b;
            }
        }
        return null;
    }

    /**
     * Supporto beacon attivo per l'evento.
     */
    public static void BEACON(boolean enabled) {
        // Independent of the beacon list set by setBeacons.
        beacon = enabled;
    }

    public static boolean BEACON() {
        return beacon;
    }

    /**
     * I beacon dei messaggi dell'evento; mai null.
     */
    public static List<Beacon> getBeacons() {
        List<Beacon> lista = beacons;
        return lista != null ? lista : new ArrayList<Beacon>();
    }

    /**
     * Registra il check-in beacon (versione 1) nella sessione.
     */
    public static void BEACONLOGIN(long idSessione) {
        // A set, so repeated check-ins to one session count once.
        beaconLogin.add(idSessione);
    }

    /**
     * Cancella tutti i check-in beacon registrati.
     */
    public static void BEACONLOGOUT() {
        beaconLogin.clear();
    }

    public static boolean isBeaconLogged(long idSessione) {
        return beaconLogin.contains(idSessione);
    }
}
