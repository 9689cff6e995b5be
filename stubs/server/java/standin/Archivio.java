package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

/**
 * I dati del server (tabelle lette dalla cartella dati) e quello che l'app invia, tenuti in memoria,
 * con le regole delle chiamate: credenziali, cookie, utenti, chat, push, check-in, agenda, contatti.
 */
final class Archivio {

    static final String[] SEZIONI = {"SplashScreen", "Sfondo", "Header", "Tasti", "Parametri", "Contenuti", "Font",
            "Repository", "Agenda", "SessioniCheckin", "Beacon", "EvtUserChat", "MyAgendaView", "Gallery", "EvtUserProfile"};
    static final String DATA_NULLA = "0001-01-01T00:00:00";
    static final String COOKIE = "QVAUTH";

    final File dir;
    final Properties config = new Properties();
    private final Map<String, Tabella> tabelle = new HashMap<String, Tabella>();
    private final Map<String, Long> aggiornamenti = new HashMap<String, Long>();
    private final Set<String> sessioni = new HashSet<String>();
    private final Map<String, Set<String>> pushCancellati = new HashMap<String, Set<String>>();
    private final Map<String, JsonObject> giocatori = new HashMap<String, JsonObject>();
    final List<String> statistiche = new ArrayList<String>();
    final List<String> valutazioni = new ArrayList<String>();
    final List<String> eccezioni = new ArrayList<String>();
    private final long avvio = System.currentTimeMillis() / 1000 * 1000;

    Archivio(File dir) throws Exception {
        this.dir = dir;
        File[] files = dir.listFiles();
        if (files == null)
            throw new IllegalStateException("Cartella dati mancante: " + dir.getAbsolutePath());
        for (File f : files) {
            if (f.getName().endsWith(".xml"))
                tabelle.put(f.getName().replaceFirst("\\.xml$", "").toLowerCase(), Tabella.leggi(f));
        }
        InputStream is = new FileInputStream(new File(dir, "server.properties"));
        try {
            config.load(is);
        } finally {
            is.close();
        }
    }

    synchronized Tabella t(String nome) {
        Tabella t = tabelle.get(nome.toLowerCase());
        if (t == null) {
            t = new Tabella(nome);
            tabelle.put(nome.toLowerCase(), t);
        }
        return t;
    }

    // ---------------------------------------------------------------- date, JSON, utilita'

    static SimpleDateFormat formato(boolean utc) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        if (utc)
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static Date data(String s, boolean utc) {
        try {
            return s == null || s.trim().isEmpty() ? null : formato(utc).parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    static boolean vuota(String data) {
        return data == null || data.trim().isEmpty() || data.startsWith("0001-01-01");
    }

    /** Il valore di una chiave JSON senza badare alle maiuscole, null se manca o e' null. */
    static JsonElement campo(JsonObject o, String nome) {
        if (o == null)
            return null;
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().equalsIgnoreCase(nome))
                return e.getValue() == null || e.getValue().isJsonNull() ? null : e.getValue();
        }
        return null;
    }

    static String testo(JsonObject o, String nome) {
        JsonElement e = campo(o, nome);
        return e == null ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long numero(JsonObject o, String nome) {
        try {
            JsonElement e = campo(o, nome);
            return e == null ? 0 : e.getAsNumber().longValue();
        } catch (Exception ex) {
            try {
                return Long.parseLong(testo(o, nome).trim());
            } catch (Exception ex2) {
                return 0;
            }
        }
    }

    static long numero(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static Set<String> lista(String s) {
        Set<String> res = new LinkedHashSet<String>();
        if (s != null) {
            for (String p : s.split(",")) {
                if (!p.trim().isEmpty() && !p.trim().equalsIgnoreCase("null"))
                    res.add(p.trim().toLowerCase());
            }
        }
        return res;
    }

    static boolean interseca(Set<String> a, Set<String> b) {
        for (String s : a) {
            if (b.contains(s))
                return true;
        }
        return false;
    }

    static JsonObject ok(JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.add("error", JsonNull.INSTANCE);
        o.add("result", result == null ? JsonNull.INSTANCE : result);
        return o;
    }

    static JsonObject ko(String errore) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ko");
        o.addProperty("error", errore);
        o.add("result", JsonNull.INSTANCE);
        return o;
    }

    private static long prossimoId(Tabella t) {
        return Math.max(t.maxId(), 0) + 1;
    }

    // ---------------------------------------------------------------- eventi e aggiornamenti

    Tabella.Riga evento(long id) {
        return t("Evento").trova("Id", id);
    }

    /** La lingua richiesta se l'evento la prevede, altrimenti la prima delle sue lingue. */
    String lingua(long idEvento, String richiesta) {
        String l = richiesta == null ? "" : richiesta.trim().toUpperCase();
        Tabella.Riga e = evento(idEvento);
        if (e == null || e.get("Languages").isEmpty())
            return l;
        List<String> lingue = Arrays.asList(e.get("Languages").toUpperCase().replace(" ", "").split(","));
        return lingue.contains(l) ? l : lingue.get(0);
    }

    synchronized Date aggiornamento(long idEvento, String sezione) {
        Long t = aggiornamenti.get(idEvento + "/" + sezione);
        return new Date(t == null ? avvio : t);
    }

    /** Segna una sezione come aggiornata, almeno un secondo dopo la volta precedente. */
    synchronized void tocca(long idEvento, String sezione) {
        long prima = aggiornamento(idEvento, sezione).getTime();
        aggiornamenti.put(idEvento + "/" + sezione, Math.max(System.currentTimeMillis() / 1000 * 1000, prima + 1000));
    }

    // ---------------------------------------------------------------- sessione dell'app

    synchronized String loginApp(String user, String pass) {
        if (user == null || pass == null || !user.equals(config.getProperty("app.user")) || !pass.equals(config.getProperty("app.pass")))
            return null;
        String token = UUID.randomUUID().toString().replace("-", "");
        sessioni.add(token);
        return token;
    }

    /** Il cookie della sessione come l'app lo rimanda: l'intera riga Set-Cookie o solo nome=valore. */
    synchronized boolean cookieValido(String header) {
        if (header == null)
            return false;
        for (String parte : header.split("[;,]")) {
            String p = parte.trim();
            if (p.startsWith(COOKIE + "=") && sessioni.contains(p.substring(COOKIE.length() + 1)))
                return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- utenti

    Tabella.Riga utente(long id) {
        return id <= 0 ? null : t("EvtUser").trova("Id", id);
    }

    Tabella.Riga utente(long idEvento, String user) {
        if (user == null || user.trim().isEmpty())
            return null;
        for (Tabella.Riga r : t("EvtUser").righe) {
            if (r.getLong("IdEvento") == idEvento && r.get("User").equalsIgnoreCase(user.trim()))
                return r;
        }
        return null;
    }

    Set<String> gruppiUtente(Tabella.Riga u) {
        return u == null ? new HashSet<String>() : lista(u.get("groups"));
    }

    /** L'utente in JSON; con i dati privati (password, campi extra) solo per l'utente stesso. */
    JsonObject utenteJson(Tabella.Riga u, boolean privato) {
        Set<String> esclusi = new HashSet<String>();
        if (!privato)
            esclusi.add("pass");
        JsonObject o = Tabella.json(u, null, esclusi);
        if (privato) {
            JsonArray extra = new JsonArray();
            for (Tabella.Riga x : t("EvtUserExtra").righe) {
                if (x.getLong("IdEvtUser") == u.getLong("Id"))
                    extra.add(Tabella.json(x, null, null));
            }
            o.add("ExtraDati", extra);
        }
        return o;
    }

    synchronized JsonObject auth(long idEvento, String user, String password, String udid) {
        Tabella.Riga u = utente(idEvento, user);
        if (u == null)
            return ko("User not found");
        String pass = u.get("Pass");
        if ("default-password".equals(password)) {
            // evento senza password: basta il nome, salvo per chi una password ce l'ha
            if (!pass.isEmpty())
                return ko("Password required");
        } else if (password == null || !password.equals(pass)) {
            return ko("Wrong password");
        }
        if (u.getBool("_DispositivoUnico") && !u.get("UDID").isEmpty() && udid != null && !udid.equals(u.get("UDID")))
            return ko("User already associated to a device");
        JsonObject res = utenteJson(u, true);
        String ora = formato(false).format(new Date());
        if (udid != null && !udid.isEmpty())
            u.set("UDID", udid);
        if (u.get("DateFirstLogin").isEmpty())
            u.set("DateFirstLogin", ora);
        u.set("DateLastLogin", ora);
        return ok(res);
    }

    synchronized JsonObject getUtente(String idUtente, long idEvento) {
        Tabella.Riga u = utente(numero(idUtente));
        if (u == null || (idEvento > 0 && u.getLong("IdEvento") != idEvento))
            return ko("User not found");
        return ok(utenteJson(u, true));
    }

    private static final Set<String> GESTITI_DAL_SERVER = new HashSet<String>(Arrays.asList("id", "idevento", "groups",
            "qrcode", "extradati", "datescadenzapassword", "datacessazioneutente", "datelastlogin", "datefirstlogin", "udid"));

    /**
     * Salva un utente: Id valido aggiorna, altrimenti registra (o ritrova, con le stesse credenziali,
     * chi si era gia' registrato, come fa il login social).
     */
    synchronized JsonObject salvaUtente(JsonObject body) {
        long id = numero(body, "Id");
        Tabella.Riga u = utente(id);
        long idEvento = u != null ? u.getLong("IdEvento") : numero(body, "IdEvento");
        if (u == null) {
            String user = testo(body, "User");
            if (user == null || user.trim().isEmpty())
                return ko("Username required");
            if (evento(idEvento) == null)
                return ko("Event not found");
            u = utente(idEvento, user);
            if (u != null && !u.get("Pass").equals(testo(body, "Pass")))
                return ko("Username already in use");
            if (u == null) {
                Tabella tu = t("EvtUser");
                u = tu.nuovaRiga();
                long nuovo = prossimoId(tu);
                u.set("Id", nuovo).set("IdEvento", idEvento).set("Chat", "true")
                        .set("groups", evento(idEvento).get("_GruppoNuoviUtenti"))
                        .set("QrCode", "GOAPP_CHECKIN_USR_" + idEvento + "_" + nuovo);
            }
        }
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (GESTITI_DAL_SERVER.contains(e.getKey().toLowerCase()) || e.getValue() == null || e.getValue().isJsonNull()
                    || !e.getValue().isJsonPrimitive() || (e.getKey().equalsIgnoreCase("Pass") && e.getValue().getAsString().isEmpty()))
                continue;
            u.set(e.getKey(), e.getValue().getAsString());
        }
        salvaExtra(u, body);
        tocca(idEvento, "EvtUserChat");
        return ok(utenteJson(u, true));
    }

    private void salvaExtra(Tabella.Riga u, JsonObject body) {
        JsonElement extra = campo(body, "ExtraDati");
        if (extra == null || !extra.isJsonArray())
            return;
        Tabella tx = t("EvtUserExtra");
        for (JsonElement el : extra.getAsJsonArray()) {
            JsonObject x = el.getAsJsonObject();
            long idParametro = numero(x, "IdParametro");
            if (idParametro <= 0)
                continue;
            Tabella.Riga r = null;
            for (Tabella.Riga c : tx.righe) {
                if (c.getLong("IdEvtUser") == u.getLong("Id") && c.getLong("IdParametro") == idParametro)
                    r = c;
            }
            if (r == null)
                r = tx.nuovaRiga().set("Id", prossimoId(tx)).set("IdEvtUser", u.getLong("Id")).set("IdParametro", idParametro);
            String valore = testo(x, "Value");
            r.set("Value", valore == null ? "" : valore);
        }
    }

    synchronized JsonObject salvaParametriExtra(JsonObject body) {
        Tabella.Riga u = utente(numero(body, "Id"));
        if (u == null || !u.get("User").equalsIgnoreCase(String.valueOf(testo(body, "User"))))
            return ko("User not found");
        if (!u.get("Pass").equals(testo(body, "Pass")))
            return ko("Wrong password");
        salvaExtra(u, body);
        return ok(utenteJson(u, true));
    }

    synchronized JsonObject cambiaPassword(long idUtente, String vecchia, String nuova) {
        Tabella.Riga u = utente(idUtente);
        if (u == null)
            return ko("User not found");
        if (vecchia == null || !vecchia.equals(u.get("Pass")))
            return ko("Wrong password");
        if (nuova == null || nuova.trim().isEmpty())
            return ko("Password required");
        long unAnno = 365L * 24 * 3600 * 1000;
        u.set("Pass", nuova).set("DataScadenzaPassword", formato(false).format(new Date(System.currentTimeMillis() + unAnno)));
        return ok(utenteJson(u, true));
    }

    synchronized int statoChat(long idEvento, long idUtente, boolean abilita) {
        Tabella.Riga u = utente(idUtente);
        if (u == null || u.getLong("IdEvento") != idEvento)
            return 0;
        u.set("Chat", abilita);
        tocca(idEvento, "EvtUserChat");
        return 1;
    }

    // ---------------------------------------------------------------- contatti, agenda, statistiche, social

    synchronized JsonObject aggiungiContatto(JsonObject body) {
        long idEvento = numero(body, "ID_E");
        Tabella.Riga io = utente(numero(body, "ID_UR"));
        Tabella.Riga altro = utente(numero(body, "ID_UO"));
        if (io == null || altro == null || io.getLong("IdEvento") != idEvento || altro.getLong("IdEvento") != idEvento)
            return ko("User not found");
        Tabella ts = t("ScambioBiglietti");
        Tabella.Riga s = contatto(io.getLong("Id"), altro.getLong("Id"));
        if (s == null)
            s = ts.nuovaRiga().set("Id", prossimoId(ts)).set("IdEvento", idEvento).set("IdEvtUser", io.getLong("Id"))
                    .set("IdUtenteLetto", altro.getLong("Id")).set("Nota", "");
        String nota = testo(body, "NOTE");
        if (nota != null)
            s.set("Nota", nota);
        JsonObject res = new JsonObject();
        JsonObject scambio = new JsonObject();
        scambio.addProperty("Id", s.getLong("Id"));
        scambio.addProperty("IdUtenteLetto", s.getLong("IdUtenteLetto"));
        scambio.addProperty("Nota", s.get("Nota"));
        res.add("Scambio", scambio);
        res.add("UtenteLetto", utenteJson(altro, false));
        return ok(res);
    }

    private Tabella.Riga contatto(long io, long altro) {
        for (Tabella.Riga r : t("ScambioBiglietti").righe) {
            if (r.getLong("IdEvtUser") == io && r.getLong("IdUtenteLetto") == altro)
                return r;
        }
        return null;
    }

    synchronized JsonObject eliminaContatto(JsonObject body) {
        Tabella.Riga s = contatto(numero(body, "ID_UR"), numero(body, "ID_UO"));
        if (s == null || s.getLong("IdEvento") != numero(body, "ID_E"))
            return ko("Contact not found");
        t("ScambioBiglietti").righe.remove(s);
        return ok(new JsonPrimitive(true));
    }

    /** Salva una sessione nella mia agenda; torna la richiesta stessa, come il server vero. */
    synchronized JsonElement salvaAgenda(JsonObject body) {
        long idAgenda = numero(body, "IdAgenda");
        long tipo = numero(body, "IdTipoMyAgenda");
        Tabella.Riga u = utente(numero(body, "IdEvtUser"));
        if (tipo <= 0)
            tipo = 1;
        Tabella.Riga oggetto = tipo == 2 ? t("CheckInSessione").trova("Id", idAgenda) : t("Incontro").trova("Id", idAgenda);
        if (u == null || oggetto == null)
            return ko("Session not found");
        if (voceAgenda(u.getLong("Id"), idAgenda, tipo) == null) {
            Tabella ta = t("MyAgenda");
            String nota = testo(body, "Note");
            ta.nuovaRiga().set("Id", prossimoId(ta)).set("IdEvento", u.getLong("IdEvento")).set("IdUtente", u.getLong("Id"))
                    .set("IdObject", idAgenda).set("TypeMyAgenda", tipo).set("Note", nota == null ? "" : nota)
                    .set("TmstIns", formato(false).format(new Date()));
            tocca(u.getLong("IdEvento"), "MyAgendaView");
        }
        return body;
    }

    private Tabella.Riga voceAgenda(long idUtente, long idObject, long tipo) {
        for (Tabella.Riga r : t("MyAgenda").righe) {
            if (r.getLong("IdUtente") == idUtente && r.getLong("IdObject") == idObject && r.getLong("TypeMyAgenda") == tipo)
                return r;
        }
        return null;
    }

    synchronized JsonObject eliminaAgenda(long idAgenda, long idUtente) {
        Tabella.Riga r = voceAgenda(idUtente, idAgenda, 1);
        if (r == null)
            return ko("Session not found");
        t("MyAgenda").righe.remove(r);
        tocca(r.getLong("IdEvento"), "MyAgendaView");
        return ok(new JsonPrimitive(true));
    }

    /** Per i test: statistiche, valutazioni, eccezioni ricevute, o le righe (JSON) di una tabella. */
    synchronized List<String> ricevuti(String cosa) {
        if (cosa.equals("statistiche") || cosa.equals("valutazioni") || cosa.equals("eccezioni"))
            return new ArrayList<String>(cosa.equals("statistiche") ? statistiche : cosa.equals("valutazioni") ? valutazioni : eccezioni);
        List<String> righe = new ArrayList<String>();
        for (Tabella.Riga r : t(cosa).righe)
            righe.add(Tabella.json(r, null, null).toString());
        return righe;
    }

    synchronized JsonObject statistiche(JsonElement body, boolean valutazione) {
        if (body == null || !body.isJsonArray())
            return ko("Invalid data");
        for (JsonElement e : body.getAsJsonArray())
            (valutazione ? valutazioni : statistiche).add(e.toString());
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.addProperty("count", body.getAsJsonArray().size());
        return o;
    }

    synchronized JsonObject post(JsonObject body) {
        Tabella.Riga u = utente(numero(body, "ID_U"));
        String url = testo(body, "URL");
        if (u == null || u.getLong("IdEvento") != numero(body, "ID_E"))
            return ko("User not found");
        if (url == null || url.trim().isEmpty())
            return ko("Image required");
        Tabella tp = t("Post");
        tp.nuovaRiga().set("Id", prossimoId(tp)).set("IdWall", numero(body, "ID_W")).set("IdUtente", u.getLong("Id"))
                .set("IdEvento", u.getLong("IdEvento")).set("Url", url).set("Data", formato(false).format(new Date()));
        return ok(body);
    }

    /** La bacheca social (IdWall, o tutte): i post, i piu' recenti prima; solo i miei con UPO=1. */
    synchronized String bacheca(long idEvento, long idBacheca, boolean soloMiei, long idUtente) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Social wall</title></head><body>\n");
        List<Tabella.Riga> post = new ArrayList<Tabella.Riga>(t("Post").righe);
        Collections.reverse(post);
        int n = 0;
        for (Tabella.Riga p : post) {
            if ((idEvento > 0 && p.getLong("IdEvento") != idEvento) || (idBacheca > 0 && p.getLong("IdWall") != idBacheca)
                    || (soloMiei && p.getLong("IdUtente") != idUtente))
                continue;
            Tabella.Riga u = utente(p.getLong("IdUtente"));
            sb.append("<div class=\"post\"><img src=\"").append(Tabella.escape(p.get("Url"))).append("\" width=\"300\"><p>")
                    .append(Tabella.escape(u == null ? "" : u.get("Nome") + " " + u.get("Cognome"))).append(" - ")
                    .append(p.get("Data")).append("</p></div>\n");
            n++;
        }
        if (n == 0)
            sb.append("<p>Nessun post</p>\n");
        return sb.append("</body></html>\n").toString();
    }

    synchronized JsonObject inviaPushDaApp(long idEvento, long idUtente, JsonObject body) {
        String titolo = null, testo = null;
        for (String k : new String[]{"subject", "Titolo", "Title"})
            titolo = titolo != null ? titolo : testo(body, k);
        for (String k : new String[]{"text", "Testo", "Messaggio", "Message", "body"})
            testo = testo != null ? testo : testo(body, k);
        JsonObject o = new JsonObject();
        if (evento(idEvento) == null || ((titolo == null || titolo.isEmpty()) && (testo == null || testo.isEmpty()))) {
            o.addProperty("status", "ko");
            o.addProperty("error", evento(idEvento) == null ? "Event not found" : "Empty message");
            return o;
        }
        Tabella tm = t("Messaggi");
        long id = prossimoId(tm);
        tm.nuovaRiga().set("Id", id).set("IdEvento", idEvento).set("Titolo", titolo == null ? "" : titolo)
                .set("Testo", testo == null ? "" : testo).set("Data", formato(true).format(new Date()))
                .set("_IdUtente", idUtente > 0 ? String.valueOf(idUtente) : "");
        o.addProperty("status", "ok");
        o.addProperty("IdMessaggio", String.valueOf(id));
        return o;
    }

    // ---------------------------------------------------------------- messaggi push

    private static String lettore(long idUtente, String udid) {
        return idUtente > 0 ? "U" + idUtente : "D" + udid;
    }

    private Set<String> insieme(Map<String, Set<String>> m, String chiave) {
        Set<String> s = m.get(chiave);
        if (s == null) {
            s = new HashSet<String>();
            m.put(chiave, s);
        }
        return s;
    }

    /** Un messaggio e' per l'utente (o il dispositivo) se i destinatari, i gruppi o i canali lo includono. */
    private boolean destinatario(Tabella.Riga m, long idUtente, Set<String> canali) {
        if (!m.get("_IdUtente").isEmpty() && !lista(m.get("_IdUtente")).contains(String.valueOf(idUtente)))
            return false;
        Set<String> gruppi = lista(m.get("_Gruppi"));
        if (gruppi.isEmpty() || interseca(gruppi, gruppiUtente(utente(idUtente))))
            return true;
        for (String c : canali) {
            if (gruppi.contains(c.substring(c.lastIndexOf('_') + 1)))
                return true;
        }
        return false;
    }

    private List<Tabella.Riga> messaggi(long idEvento, long idUtente, String udid, Set<String> canali) {
        List<Tabella.Riga> res = new ArrayList<Tabella.Riga>();
        Set<String> cancellati = insieme(pushCancellati, lettore(idUtente, udid));
        for (Tabella.Riga m : t("Messaggi").righe) {
            if (m.getLong("IdEvento") == idEvento && destinatario(m, idUtente, canali) && !cancellati.contains(m.get("Id")))
                res.add(m);
        }
        return res;
    }

    private JsonObject messaggioJson(Tabella.Riga m, long idUtente, String udid) {
        JsonObject o = new JsonObject();
        o.addProperty("objectId", m.get("Id"));
        Tabella.Riga e = evento(m.getLong("IdEvento"));
        JsonObject subject = new JsonObject(), text = new JsonObject();
        for (String l : (e == null ? "IT" : e.get("Languages")).toUpperCase().split(",")) {
            subject.addProperty(l.trim(), m.get("Titolo", l.trim()));
            text.addProperty(l.trim(), m.get("Testo", l.trim()));
        }
        o.add("subject", subject);
        o.add("text", text);
        int destinatari = 0;
        for (Tabella.Riga u : t("EvtUser").righe) {
            if (u.getLong("IdEvento") == m.getLong("IdEvento") && destinatario(m, u.getLong("Id"), new HashSet<String>()))
                destinatari++;
        }
        o.addProperty("recipients", destinatari);
        JsonObject creato = new JsonObject();
        creato.addProperty("iso", m.get("Data"));
        o.add("createdAt", creato);
        String letto = m.get("_Letto_" + lettore(idUtente, udid));
        if (!letto.isEmpty()) {
            JsonObject l = new JsonObject();
            l.addProperty("iso", letto);
            o.add("readDate", l);
        }
        return o;
    }

    synchronized JsonElement messaggiPush(long idEvento, long idUtente, String udid, String canali, String idMessaggio) {
        List<Tabella.Riga> lista = messaggi(idEvento, idUtente, udid, lista(canali));
        if (idMessaggio != null) {
            for (Tabella.Riga m : lista) {
                if (m.get("Id").equals(idMessaggio))
                    return messaggioJson(m, idUtente, udid);
            }
            return new JsonObject();
        }
        JsonArray a = new JsonArray();
        for (Tabella.Riga m : lista)
            a.add(messaggioJson(m, idUtente, udid));
        return a;
    }

    synchronized void segnaPushLetto(long idEvento, String idMessaggio, long idUtente, String udid) {
        Tabella.Riga m = t("Messaggi").trova("Id", idMessaggio);
        if (m == null || m.getLong("IdEvento") != idEvento)
            return;
        // la data di lettura di ogni utente (o dispositivo) resta sul messaggio, lato server
        String chi = lettore(idUtente, udid);
        if (m.get("_Letto_" + chi).isEmpty())
            m.set("_Letto_" + chi, formato(true).format(new Date()));
    }

    synchronized void cancellaPush(long idEvento, String idMessaggio, long idUtente, String udid) {
        Tabella.Riga m = t("Messaggi").trova("Id", idMessaggio);
        if (m != null && m.getLong("IdEvento") == idEvento)
            insieme(pushCancellati, lettore(idUtente, udid)).add(idMessaggio);
    }

    synchronized JsonObject nonLetti(long idEvento, long idUtente, String udid, String canali) {
        String chi = idUtente > 0 ? String.valueOf(idUtente) : udid;
        int push = 0;
        for (Tabella.Riga m : messaggi(idEvento, idUtente, udid, lista(canali))) {
            if (m.get("_Letto_" + lettore(idUtente, udid)).isEmpty())
                push++;
        }
        int chat = idUtente > 0 ? chatNonLette(idEvento, idUtente, 0) : 0;
        JsonObject o = new JsonObject();
        o.addProperty("PUSH_" + idEvento + "_" + chi, push);
        o.addProperty("CHAT_" + idEvento + "_" + chi, chat);
        o.addProperty("TOTAL_" + idEvento + "_" + chi, push + chat);
        o.add("DETAIL_" + idEvento + "_" + chi, new JsonObject());
        return o;
    }

    // ---------------------------------------------------------------- chat

    synchronized int chatNonLette(long idEvento, long idDestinatario, long idMittente) {
        int n = 0;
        for (Tabella.Riga c : t("Chat").righe) {
            if (c.getLong("IdEvento") == idEvento && (idDestinatario <= 0 || c.getLong("IdRecipient") == idDestinatario)
                    && (idMittente <= 0 || c.getLong("IdSender") == idMittente) && c.get("DataLettura").isEmpty())
                n++;
        }
        return n;
    }

    synchronized JsonArray chatRecenti(long idEvento, long io) {
        List<Tabella.Riga> chat = new ArrayList<Tabella.Riga>();
        for (Tabella.Riga c : t("Chat").righe) {
            if (c.getLong("IdEvento") == idEvento && (c.getLong("IdSender") == io || c.getLong("IdRecipient") == io))
                chat.add(c);
        }
        Collections.sort(chat, new Comparator<Tabella.Riga>() {
            @Override
            public int compare(Tabella.Riga a, Tabella.Riga b) {
                return b.get("Data").compareTo(a.get("Data"));
            }
        });
        Set<Long> altri = new LinkedHashSet<Long>();
        for (Tabella.Riga c : chat)
            altri.add(c.getLong("IdSender") == io ? c.getLong("IdRecipient") : c.getLong("IdSender"));
        JsonArray a = new JsonArray();
        for (Long id : altri) {
            JsonObject o = new JsonObject();
            o.addProperty("nIdUser", id);
            a.add(o);
        }
        return a;
    }

    synchronized JsonObject chatTra(long idEvento, long u1, long u2) {
        List<Tabella.Riga> chat = new ArrayList<Tabella.Riga>();
        for (Tabella.Riga c : t("Chat").righe) {
            long s = c.getLong("IdSender"), d = c.getLong("IdRecipient");
            if (c.getLong("IdEvento") == idEvento && ((s == u1 && d == u2) || (s == u2 && d == u1)))
                chat.add(c);
        }
        Collections.sort(chat, new Comparator<Tabella.Riga>() {
            @Override
            public int compare(Tabella.Riga a, Tabella.Riga b) {
                return a.get("Data").compareTo(b.get("Data"));
            }
        });
        JsonArray a = new JsonArray();
        for (Tabella.Riga c : chat) {
            JsonObject o = new JsonObject();
            o.addProperty("objectId", c.get("Id"));
            o.addProperty("IdSender", c.getLong("IdSender"));
            o.addProperty("IdRecipient", c.getLong("IdRecipient"));
            o.addProperty("subject", "");
            o.addProperty("text", c.get("Testo"));
            JsonObject creato = new JsonObject();
            creato.addProperty("iso", c.get("Data"));
            o.add("createdAt", creato);
            if (!c.get("DataLettura").isEmpty()) {
                JsonObject letto = new JsonObject();
                letto.addProperty("iso", c.get("DataLettura"));
                o.add("readDate", letto);
            }
            a.add(o);
        }
        JsonObject res = new JsonObject();
        res.add("results", a);
        return res;
    }

    synchronized JsonObject inviaChat(JsonObject body) {
        Tabella.Riga mittente = utente(numero(body, "IdSender"));
        Tabella.Riga destinatario = utente(numero(body, "IdRecipient"));
        String testo = testo(body, "text");
        JsonObject o = new JsonObject();
        if (mittente == null || destinatario == null || mittente.getLong("IdEvento") != destinatario.getLong("IdEvento")) {
            o.addProperty("error", "User not found");
            return o;
        }
        if (!destinatario.getBool("Chat")) {
            o.addProperty("error", "Chat disabled");
            return o;
        }
        Date ora = new Date();
        Tabella tc = t("Chat");
        long id = prossimoId(tc);
        tc.nuovaRiga().set("Id", id).set("IdEvento", mittente.getLong("IdEvento")).set("IdSender", mittente.getLong("Id"))
                .set("IdRecipient", destinatario.getLong("Id")).set("Testo", testo == null ? "" : testo)
                .set("Data", formato(true).format(ora)).set("DataLettura", "");
        o.addProperty("ID_SENDER", mittente.getLong("Id"));
        o.addProperty("ID_RECEIVER", destinatario.getLong("Id"));
        o.addProperty("Id", id);
        o.addProperty("TEXT", testo);
        o.addProperty("TmstIns", "/Date(" + ora.getTime() + ")/");
        return o;
    }

    synchronized void chatLetta(String idMessaggio) {
        Tabella.Riga c = t("Chat").trova("Id", idMessaggio);
        if (c != null && c.get("DataLettura").isEmpty())
            c.set("DataLettura", formato(true).format(new Date()));
    }

    // ---------------------------------------------------------------- check-in

    /** L'evento le cui chiavi app/client sono nell'header Basic, 0 se nessuno. */
    long eventoDaChiavi(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic "))
            return 0;
        String chiavi;
        try {
            chiavi = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), "UTF-8");
        } catch (Exception e) {
            return 0;
        }
        for (Tabella.Riga e : t("Evento").righe) {
            if (!e.get("QuavovelAppKey").isEmpty() && chiavi.equals(e.get("QuavovelAppKey") + ":" + e.get("QuavovelClientKey")))
                return e.getLong("Id");
        }
        return 0;
    }

    private Tabella.Riga sessione(long idEvento, long id) {
        Tabella.Riga s = t("CheckInSessione").trova("Id", id);
        return s != null && s.getLong("IdEvento") == idEvento ? s : null;
    }

    /** L'utente del badge: QrCode uguale, altrimenti l'ultimo pezzo dopo "_" come id. */
    private Tabella.Riga utenteDaQr(long idEvento, String qr) {
        if (qr == null || qr.trim().isEmpty())
            return null;
        for (Tabella.Riga u : t("EvtUser").righe) {
            if (u.getLong("IdEvento") == idEvento && u.get("QrCode").equalsIgnoreCase(qr.trim()))
                return u;
        }
        String[] parti = qr.trim().split("_");
        Tabella.Riga u = utente(numero(parti[parti.length - 1]));
        return u != null && u.getLong("IdEvento") == idEvento ? u : null;
    }

    private Tabella.Riga movimento(long idSessione, long idUtente) {
        for (Tabella.Riga m : t("Movimenti").righe) {
            if (m.getLong("IdSessione") == idSessione && m.getLong("IdEvtUser") == idUtente)
                return m;
        }
        return null;
    }

    private JsonObject movimentoJson(Tabella.Riga m) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", m.getLong("Id"));
        o.addProperty("IdSessione", m.getLong("IdSessione"));
        o.addProperty("IdEvtUser", m.getLong("IdEvtUser"));
        o.addProperty("DataIn", vuota(m.get("DataIn")) ? DATA_NULLA : m.get("DataIn"));
        o.addProperty("DataOut", vuota(m.get("DataOut")) ? DATA_NULLA : m.get("DataOut"));
        o.addProperty("IdTipoSessioneIn", m.getLong("IdTipoSessioneIn"));
        o.addProperty("IdTipoSessioneOut", m.getLong("IdTipoSessioneOut"));
        return o;
    }

    private JsonElement messaggioSessione(String s) {
        try {
            return JsonParser.parseString(s.isEmpty() ? "[]" : s);
        } catch (Exception e) {
            return new JsonPrimitive(s);
        }
    }

    /** Esito di un movimento: l'errore come lo testa l'app, oppure movimento, utente e sessione. */
    static final class Esito {
        String errore;
        Tabella.Riga movimento, utente, sessione;
    }

    /**
     * Registra un check-in (checkIn true) o un check-out; checkIn null alterna, come il servizio v1.
     * Sessione della stessa evento, utente dell'evento, autorizzato dai gruppi della sessione e, per
     * le sessioni su prenotazione, prenotato.
     */
    synchronized Esito movimento(long idEvento, long idSessione, long idUtente, String qr, Boolean checkIn, int tipo, Date quando) {
        Esito e = new Esito();
        e.sessione = sessione(idEvento, idSessione);
        if (e.sessione == null) {
            e.errore = "session not found";
            return e;
        }
        e.utente = idUtente > 0 ? utente(idUtente) : utenteDaQr(idEvento, qr);
        if (e.utente == null || e.utente.getLong("IdEvento") != idEvento) {
            e.errore = "user not found";
            return e;
        }
        Set<String> autorizzati = lista(e.sessione.get("_Autorizzati"));
        boolean prenotato = voceAgenda(e.utente.getLong("Id"), idSessione, 2) != null;
        if ((!autorizzati.isEmpty() && !interseca(autorizzati, gruppiUtente(e.utente)))
                || (e.sessione.getBool("Booking") && !prenotato)) {
            e.errore = "unauthorized user for the session";
            return e;
        }
        Tabella.Riga m = movimento(idSessione, e.utente.getLong("Id"));
        boolean aperto = m != null && !vuota(m.get("DataIn")) && vuota(m.get("DataOut"));
        if (checkIn == null)
            checkIn = !aperto;
        String ora = formato(false).format(quando == null ? new Date() : quando);
        if (checkIn) {
            if (aperto) {
                e.errore = "movement already registered";
                return e;
            }
            if (m == null) {
                Tabella tm = t("Movimenti");
                m = tm.nuovaRiga().set("Id", prossimoId(tm)).set("IdSessione", idSessione).set("IdEvtUser", e.utente.getLong("Id"));
            }
            m.set("DataIn", ora).set("DataOut", "").set("IdTipoSessioneIn", tipo);
        } else {
            if (!aperto) {
                e.errore = "movement not found";
                return e;
            }
            m.set("DataOut", ora).set("IdTipoSessioneOut", tipo);
        }
        e.movimento = m;
        return e;
    }

    /** Risposta WebApi di setMovement: {"Exception":..,"Data":{"Movement","EvtUser","Session"}}. */
    synchronized JsonObject webApiMovimento(long idEvento, JsonObject body) {
        Date quando = data(testo(body, "Data"), false);
        JsonElement checkIn = campo(body, "bCheckIn");
        Esito e = movimento(idEvento, numero(body, "IdSession"), numero(body, "IdEvtUser"), testo(body, "QrCode"),
                checkIn == null || checkIn.getAsBoolean(), (int) numero(body, "MovementType"), quando);
        if (e.errore != null)
            return webApi(null, e.errore);
        JsonObject d = new JsonObject();
        d.add("Movement", movimentoJson(e.movimento));
        d.add("EvtUser", utenteJson(e.utente, false));
        d.add("Session", sessioneJson(e.sessione));
        return webApi(d, null);
    }

    private JsonObject sessioneJson(Tabella.Riga s) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", s.getLong("Id"));
        o.addProperty("Nome", s.get("Nome"));
        o.add("CheckinPostMessage", messaggioSessione(s.get("CheckinPostMessage")));
        o.add("CheckoutPostMessage", messaggioSessione(s.get("CheckoutPostMessage")));
        return o;
    }

    synchronized JsonObject webApiUltimoMovimento(long idEvento, long idSessione, long idUtente) {
        if (sessione(idEvento, idSessione) == null)
            return webApi(null, "session not found");
        Tabella.Riga u = utente(idUtente);
        if (u == null || u.getLong("IdEvento") != idEvento)
            return webApi(null, "user not found");
        Tabella.Riga m = movimento(idSessione, idUtente);
        return webApi(m == null ? JsonNull.INSTANCE : movimentoJson(m), null);
    }

    static JsonObject webApi(JsonElement data, String errore) {
        JsonObject o = new JsonObject();
        if (errore == null) {
            o.add("Exception", JsonNull.INSTANCE);
        } else {
            JsonObject ex = new JsonObject();
            ex.addProperty("Code", 400);
            ex.addProperty("Message", errore);
            o.add("Exception", ex);
        }
        o.add("Data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    /** Il servizio di check-in v1: {"error":..,"result":{"EvtUser":..,"CheckInSessione":..}}. */
    synchronized String checkinV1(long idEvento, long idSessione, long idUtente, String qr, int tipo) {
        Esito e = movimento(idEvento, idSessione, idUtente, qr, null, tipo, null);
        if (e.errore != null)
            return "{\"status\": \"ko\", \"error\": " + new JsonPrimitive(e.errore) + "}";
        JsonObject result = new JsonObject();
        result.addProperty("EvtUser", utenteJson(e.utente, false).toString());
        result.add("CheckInSessione", sessioneJson(e.sessione));
        return "{\"status\": \"ok\", \"error\": \"null\", \"result\": " + result + "}";
    }

    // ---------------------------------------------------------------- OneSignal e Flickr

    /** null se l'header e l'app id sono di un evento, altrimenti l'errore di OneSignal. */
    String chiaveOneSignal(String authorization, String appId) {
        for (Tabella.Riga e : t("Evento").righe) {
            if (!e.get("OneSignalRESTKey").isEmpty() && ("Basic " + e.get("OneSignalRESTKey")).equals(authorization))
                return appId == null || appId.equals(e.get("OneSignalAppKey")) ? null : "app_id not found";
        }
        return "Please include a case-sensitive header of Authorization: Basic <YOUR-REST-API-KEY-HERE> with a valid REST API key.";
    }

    /** Il dispositivo registrato con quell'id (registrato al primo uso, come fa l'SDK all'avvio). */
    synchronized JsonObject giocatore(String id, String appId) {
        JsonObject g = giocatori.get(id);
        if (g == null) {
            g = new JsonObject();
            g.addProperty("id", id);
            g.addProperty("app_id", appId);
            g.add("tags", new JsonObject());
            giocatori.put(id, g);
        }
        return g;
    }

    synchronized void aggiornaTag(String id, JsonObject body) {
        JsonObject tags = giocatore(id, testo(body, "app_id")).getAsJsonObject("tags");
        JsonElement nuovi = campo(body, "tags");
        if (nuovi == null || !nuovi.isJsonObject())
            return;
        for (Map.Entry<String, JsonElement> e : nuovi.getAsJsonObject().entrySet()) {
            String v = e.getValue().isJsonNull() ? "" : e.getValue().getAsString();
            if (v.isEmpty())
                tags.remove(e.getKey());
            else
                tags.addProperty(e.getKey(), v);
        }
    }

    synchronized JsonObject flickr(Map<String, String> q) {
        JsonObject o = new JsonObject();
        if (!config.getProperty("flickr.api_key", "").equals(q.get("api_key"))) {
            o.addProperty("stat", "fail");
            o.addProperty("code", 100);
            o.addProperty("message", "Invalid API Key (Key not found)");
            return o;
        }
        // Flickr serves many other methods, but here every method other than flickr.photos.search
        // fails with code 112.
        if (!"flickr.photos.search".equals(q.get("method"))) {
            o.addProperty("stat", "fail");
            o.addProperty("code", 112);
            o.addProperty("message", "Method \"" + q.get("method") + "\" not found");
            return o;
        }
        // A photo matches when it shares at least one tag with the request, as Flickr's default
        // tag_mode "any" does. A tag_mode of "all" is ignored here, and user_id is the only other
        // search argument that narrows the results.
        Set<String> tag = lista(q.get("tags"));
        JsonArray foto = new JsonArray();
        for (Tabella.Riga f : t("Flickr").righe) {
            if (q.get("user_id") != null && !f.get("owner").equals(q.get("user_id")))
                continue;
            if (!tag.isEmpty() && !interseca(tag, lista(f.get("_Tags").replace(' ', ','))))
                continue;
            JsonObject p = Tabella.json(f, null, null);
            p.addProperty("ispublic", 1);
            p.addProperty("isfriend", 0);
            p.addProperty("isfamily", 0);
            foto.add(p);
        }
        JsonObject photos = new JsonObject();
        // Unlike Flickr, the answer is always page 1 of 1 and holds every matching photo, whatever
        // page is asked for.
        photos.addProperty("page", 1);
        photos.addProperty("pages", 1);
        // per_page is only echoed back, defaulting to 100 when it is missing or not positive,
        // which is Flickr's default too. It never limits the photo list, and a value above
        // Flickr's cap of 500 is echoed as given.
        photos.addProperty("perpage", numero(q.get("per_page")) > 0 ? numero(q.get("per_page")) : 100);
        photos.addProperty("total", foto.size());
        photos.add("photo", foto);
        o.add("photos", photos);
        o.addProperty("stat", "ok");
        return o;
    }

    /** Il file locale della foto Flickr di quell'indirizzo (id e secret devono corrispondere). */
    synchronized String fileFlickr(String server, String id, String secret) {
        Tabella.Riga f = t("Flickr").trova("id", id);
        return f != null && f.get("secret").equals(secret) && f.get("server").equals(server) ? f.get("_File") : null;
    }

    // ---------------------------------------------------------------- ExportJson

    /**
     * Interprete delle query che l'app invia a ExportJson.ashx: "fields" (colonne, "*" o
     * "count(*) as nome"), "table" e "where" (confronti uniti da and).
     */
    synchronized JsonObject query(long idEvento, JsonObject q) {
        String tabella = String.valueOf(testo(q, "table")).trim().toLowerCase();
        List<Map<String, String>> righe = new ArrayList<Map<String, String>>();
        if (tabella.equals("my_agenda_view")) {
            for (Tabella.Riga r : t("MyAgenda").righe) {
                Map<String, String> m = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                m.put("id", r.get("Id"));
                m.put("id_evento", r.get("IdEvento"));
                m.put("id_object", r.get("IdObject"));
                m.put("id_evt_user", r.get("IdUtente"));
                m.put("type_my_agenda", r.get("TypeMyAgenda"));
                m.put("note", r.get("Note"));
                righe.add(m);
            }
        } else if (tabella.equals("scambio_biglietti")) {
            for (Tabella.Riga r : t("ScambioBiglietti").righe) {
                Map<String, String> m = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                m.put("id", r.get("Id"));
                m.put("id_evento", r.get("IdEvento"));
                m.put("id_evt_user", r.get("IdEvtUser"));
                m.put("id_utente_letto", r.get("IdUtenteLetto"));
                m.put("nota", r.get("Nota"));
                righe.add(m);
            }
        } else {
            return ko("Unknown table " + tabella);
        }
        List<Map<String, String>> scelte = new ArrayList<Map<String, String>>();
        String where = testo(q, "where");
        for (Map<String, String> r : righe) {
            if (idEvento > 0 && numero(r.get("id_evento")) != idEvento)
                continue;
            try {
                if (where == null || where.trim().isEmpty() || condizione(r, where))
                    scelte.add(r);
            } catch (IllegalArgumentException e) {
                return ko(e.getMessage());
            }
        }
        JsonArray res = new JsonArray();
        String campi = testo(q, "fields");
        campi = campi == null || campi.trim().isEmpty() ? "*" : campi.trim();
        // Any fields text that starts with count( returns the number of selected rows under the
        // alias, or "count" when there is none. Whatever is inside the parentheses is ignored, so
        // count(distinct nota) counts every row, unlike SQL.
        if (campi.toLowerCase().startsWith("count(")) {
            String[] p = campi.split("(?i)\\s+as\\s+");
            JsonObject o = new JsonObject();
            o.addProperty(p.length > 1 ? p[1].trim() : "count", scelte.size());
            res.add(o);
            return ok(res);
        }
        for (Map<String, String> r : scelte) {
            JsonObject o = new JsonObject();
            for (String c : campi.equals("*") ? r.keySet() : Arrays.asList(campi.split(","))) {
                String[] p = c.trim().split("(?i)\\s+as\\s+");
                if (!r.containsKey(p[0].trim()))
                    return ko("Unknown column " + p[0].trim());
                String v = r.get(p[0].trim());
                o.add(p.length > 1 ? p[1].trim() : p[0].trim(), v.matches("-?\\d+") ? new JsonPrimitive(Long.parseLong(v)) : new JsonPrimitive(v));
            }
            res.add(o);
        }
        return ok(res);
    }

    /**
     * The where text is read as or-separated groups, each a chain of and-joined comparisons, so
     * and binds tighter than or, as in SQL. Unlike SQL, parentheses, LIKE, IN and IS NULL do not
     * match the pattern and end as "Invalid condition", and quoted text containing " and " or " or
     * " is split apart. When both sides are whole numbers they compare as numbers; any other pair
     * compares as text, ignoring case. Example: "id_evento = 3 or nota = 'x' and id > 5" keeps the
     * rows of event 3, plus the rows whose note is x and whose id is above 5.
     */
    private static boolean condizione(Map<String, String> r, String where) {
        for (String o : where.split("(?i)\\s+or\\s+")) {
            boolean tutte = true;
            for (String c : o.split("(?i)\\s+and\\s+")) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(\\w+)\\s*(<>|!=|>=|<=|=|<|>)\\s*(.+?)\\s*").matcher(c);
                if (!m.matches())
                    throw new IllegalArgumentException("Invalid condition " + c);
                if (!r.containsKey(m.group(1)))
                    throw new IllegalArgumentException("Unknown column " + m.group(1));
                String a = r.get(m.group(1)), b = m.group(3).replaceAll("^'(.*)'$", "$1");
                int cmp = a.matches("-?\\d+") && b.matches("-?\\d+") ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareToIgnoreCase(b);
                String op = m.group(2);
                boolean vero = op.equals("=") ? cmp == 0 : op.equals("<>") || op.equals("!=") ? cmp != 0 : op.equals(">=") ? cmp >= 0
                        : op.equals("<=") ? cmp <= 0 : op.equals(">") ? cmp > 0 : cmp < 0;
                tutte = tutte && vero;
            }
            if (tutte)
                return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- Export.ashx

    private static final Set<String> NON_FILTRI = new HashSet<String>(Arrays.asList("typedevice", "releaseparserengine",
            "tipo", "lingua", "gruppo", "devicewidth", "deviceheight"));

    /**
     * Le righe di una tabella che la richiesta vede: ogni parametro che nomina un campo della riga
     * (o il suo campo "_" del server) deve valerne il valore; _Gruppi limita ai gruppi della richiesta.
     */
    List<Tabella.Riga> filtra(List<Tabella.Riga> righe, Map<String, String> q, Set<String> ignora, String aliasIdEvento) {
        Set<String> gruppi = lista(q.get("Gruppo"));
        List<Tabella.Riga> res = new ArrayList<Tabella.Riga>();
        for (Tabella.Riga r : righe) {
            boolean visibile = true;
            for (Map.Entry<String, String> p : q.entrySet()) {
                String k = p.getKey().toLowerCase();
                if (NON_FILTRI.contains(k) || (ignora != null && ignora.contains(k)))
                    continue;
                String nome = aliasIdEvento != null && k.equals("idevento") ? aliasIdEvento : p.getKey();
                Tabella.Campo c = r.campo(nome) != null ? r.campo(nome) : r.campo("_" + nome);
                if (c != null && !c.valore.equalsIgnoreCase(p.getValue().trim()))
                    visibile = false;
            }
            Set<String> limitati = lista(r.get("_Gruppi"));
            if (!limitati.isEmpty() && !interseca(limitati, gruppi))
                visibile = false;
            if (visibile)
                res.add(r);
        }
        return res;
    }

    synchronized String export(Map<String, String> q) {
        String tipo = q.get("Tipo") == null ? "" : q.get("Tipo").trim();
        long idEvento = numero(q.get("IdEvento"));
        String lingua = lingua(idEvento, q.get("Lingua"));
        Set<String> nessuno = Collections.emptySet();
        Set<String> perUtente = new HashSet<String>(Arrays.asList("idevtuser"));
        Set<String> privati = new HashSet<String>(Arrays.asList("pass", "extradati"));
        String t = tipo.toLowerCase();
        if (t.equals("cachecontrol")) {
            Tabella c = new Tabella("CacheControl");
            c.schema.put("UltimoAggiornamento", "DateTime");
            for (String s : SEZIONI)
                c.nuovaRiga().set("Sezione", s).set("UltimoAggiornamento", formato(false).format(aggiornamento(idEvento, s)));
            return Tabella.xml(tipo, c.righe, lingua, null);
        }
        if (t.equals("evento")) {
            // con il codice si cerca l'evento da raggiungere, non quello corrente
            Set<String> ignora = q.containsKey("Codice") ? Collections.singleton("idevento") : nessuno;
            return Tabella.xml(tipo, filtra(t(tipo).righe, q, ignora, "Id"), lingua, null);
        }
        if (t.equals("assfunzionitipooggetto")) {
            List<Tabella.Riga> righe = new ArrayList<Tabella.Riga>();
            for (Tabella.Riga r : filtra(t("TipoOggetto").righe, q, nessuno, null)) {
                if (r.getLong("IdFunzione") > 0)
                    righe.add(r.copia().set("IdTipoOggetto", r.get("Id")));
            }
            return Tabella.xml(tipo, righe, lingua, null);
        }
        if (t.equals("evtuserprofilefield")) {
            Tabella f = new Tabella(tipo);
            for (Tabella.Riga p : filtra(t("EvtUserProfile").righe, q, nessuno, null)) {
                for (JsonElement e : JsonParser.parseString(p.get("Fields")).getAsJsonArray()) {
                    Tabella.Riga r = f.nuovaRiga();
                    for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet())
                        r.set(c.getKey(), c.getValue().getAsString());
                    r.set("evtUserProfileName", p.get("Name"));
                }
            }
            return Tabella.xml(tipo, f.righe, lingua, null);
        }
        if (t.equals("evtuser"))
            return Tabella.xml(tipo, filtra(t(tipo).righe, q, perUtente, null), lingua, privati);
        if (t.equals("evtuserchat") || t.equals("evtuserparticipant")) {
            long io = numero(q.get("IdEvtUser"));
            List<Tabella.Riga> righe = new ArrayList<Tabella.Riga>();
            // anche chi ha la chat spenta: l'app lo mostra senza chat (profilo, contatti, badge)
            for (Tabella.Riga u : filtra(t("EvtUser").righe, q, perUtente, null)) {
                if (u.getLong("Id") != io)
                    righe.add(u);
            }
            return Tabella.xml(tipo, righe, lingua, privati);
        }
        if (t.equals("myagendaview"))
            return Tabella.xml(tipo, miaAgenda(idEvento, numero(q.get("IdUtente"))), lingua, null);
        if (t.equals("carriedoutcheckin")) {
            List<Tabella.Riga> righe = new ArrayList<Tabella.Riga>();
            for (Tabella.Riga m : t("Movimenti").righe) {
                Tabella.Riga s = sessione(idEvento, m.getLong("IdSessione"));
                if (s != null && m.getLong("IdEvtUser") == numero(q.get("IdEvtUser"))) {
                    Tabella.Riga r = m.copia();
                    r.set("DataIn", vuota(m.get("DataIn")) ? DATA_NULLA : m.get("DataIn"));
                    r.set("DataOut", vuota(m.get("DataOut")) ? DATA_NULLA : m.get("DataOut"));
                    righe.add(r);
                }
            }
            return Tabella.xml(tipo, righe, lingua, null);
        }
        if (t.equals("repository")) {
            // le cartelle e i documenti della lingua, sotto /<evento>/<lingua>
            List<Tabella.Riga> righe = new ArrayList<Tabella.Riga>();
            for (Tabella.Riga r : filtra(t(tipo).righe, q, nessuno, null)) {
                if (r.get("Path").toLowerCase().startsWith(("/" + idEvento + "/" + lingua).toLowerCase()))
                    righe.add(r);
            }
            return Tabella.xml(tipo, righe, lingua, null);
        }
        if (tabelle.containsKey(t) && !t.equals("myagenda") && !t.equals("messaggi") && !t.equals("chat")
                && !t.equals("flickr") && !t.equals("movimenti") && !t.equals("post"))
            return Tabella.xml(tipo, filtra(t(tipo).righe, q, nessuno, null), lingua, null);
        return Tabella.xml(tipo, new ArrayList<Tabella.Riga>(), lingua, null);
    }

    /** La mia agenda: le sessioni salvate (tipo 1) e le prenotazioni (tipo 2), con le loro date. */
    private List<Tabella.Riga> miaAgenda(long idEvento, long idUtente) {
        Tabella v = new Tabella("MyAgendaView");
        v.schema.putAll(mappa("TypeMyAgenda", "Int64", "IdObject", "Int64", "IdUtente", "Int64", "StartDate", "DateTime", "EndDate", "DateTime"));
        Tabella.Riga ev = evento(idEvento);
        TimeZone zona = ev == null || ev.get("TimeZoneIANA") == null ? TimeZone.getDefault() : TimeZone.getTimeZone(ev.get("TimeZoneIANA").split(",")[0]);
        for (Tabella.Riga a : t("MyAgenda").righe) {
            if (a.getLong("IdEvento") != idEvento || a.getLong("IdUtente") != idUtente)
                continue;
            boolean prenotazione = a.getLong("TypeMyAgenda") == 2;
            Tabella.Riga o = prenotazione ? sessione(idEvento, a.getLong("IdObject")) : t("Incontro").trova("Id", a.getLong("IdObject"));
            if (o == null)
                continue;
            // le date delle sessioni di check-in sono in UTC, quelle della mia agenda nell'ora locale (dell'evento)
            Date di = data(o.get(prenotazione ? "Sessione_ValidoDal" : "DataOra"), prenotazione);
            Date df = data(o.get(prenotazione ? "Sessione_ValidoAl" : "DataOraFine"), prenotazione);
            Date ins = data(a.get("TmstIns"), false);
            SimpleDateFormat locale = formato(false), ora = new SimpleDateFormat("HH:mm");
            if (prenotazione) {
                locale.setTimeZone(zona);
                ora.setTimeZone(zona);
            }
            String inizio = di == null ? "" : locale.format(di), fine = df == null ? "" : locale.format(df);
            v.nuovaRiga().set("TypeMyAgenda", a.get("TypeMyAgenda")).set("IdObject", a.get("IdObject")).set("IdUtente", idUtente)
                    .set("StartDate", inizio).set("EndDate", fine)
                    .set("StartTime", di == null ? "" : ora.format(di)).set("EndTime", df == null ? "" : ora.format(df))
                    .set("Note", a.get("Note")).set("TmstInsOrd", ins == null ? "" : new SimpleDateFormat("yyyyMMddHHmmss").format(ins))
                    .set("TmstInsToString", ins == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(ins));
        }
        return v.righe;
    }

    private static Map<String, String> mappa(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** L'esito del flash (status 1) quando e' passata l'ora di attivazione del pulsante dell'evento. */
    synchronized JsonObject statoFlash(long idEvento) {
        String attivazione = null;
        for (Tabella.Riga p : t("ParametriEvento").righe) {
            if (p.getLong("IdEvento") == idEvento && p.get("Key").equalsIgnoreCase("BUTTON_ACTIVATION_DATE"))
                attivazione = p.get("Value");
        }
        Date d = data(attivazione, false);
        JsonObject o = new JsonObject();
        o.addProperty("status", evento(idEvento) != null && (d == null || !d.after(new Date())) ? 1 : 0);
        return o;
    }
}
