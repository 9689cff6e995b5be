/*
 * Runs one HTTPS listener and one HTTP listener, once per JVM, that answer the app's remote
 * services from a data folder: each request is read into a Richiesta and routed by host, then by
 * the last path segment, to the Archivio that is current at that moment, and the resulting
 * Risposta is written back. JVM-wide system properties hold a reloader and a reader of what the
 * app sent, so reset and ricevuti act on the single running server from any Robolectric sandbox.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers (export, API, push and chat, WebApi, OneSignal's REST API,
 * Flickr's search, the S3 bucket and the file hosts) on 127.0.0.1:443 (https) and :80 (http)
 * (address: stubs.server.address).
 * The host names reach it through -Djdk.net.hosts.file=stubs/server/hosts; the certificate is the
 * keystore made at build time (stubs.server.keystore, default target/stand-in.p12, password
 * changeit); the data come from stubs.server.data (default stubs/server/data).
 */
public final class StandInServer {

    private static Archivio archivio;

    private StandInServer() {
    }

    /** Marks, JVM-wide (each Robolectric sandbox has its own copy of this class), the running server. */
    private static final String AVVIATO = "stubs.server.reload";

    /** Starts the servers once per JVM; later calls do nothing. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(AVVIATO) != null)
                return;
            try {
                archivio = new Archivio(cartellaDati());
                final SSLContext ssl = ssl();
                final String indirizzo = System.getProperty("stubs.server.address", "127.0.0.1");
                final Exception[] errore = new Exception[1];
                // i thread dei server nascono daemon da questo thread, cosi' non trattengono la JVM
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpHandler h = new HttpHandler() {
                                @Override
                                public void handle(HttpExchange ex) throws IOException {
                                    gestisci(ex);
                                }
                            };
                            HttpsServer https = HttpsServer.create(new InetSocketAddress(indirizzo, 443), 0);
                            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                            https.createContext("/", h);
                            https.setExecutor(Executors.newCachedThreadPool());
                            HttpServer http = HttpServer.create(new InetSocketAddress(indirizzo, 80), 0);
                            http.createContext("/", h);
                            http.setExecutor(Executors.newCachedThreadPool());
                            https.start();
                            http.start();
                        } catch (Exception e) {
                            errore[0] = e;
                        }
                    }
                });
                t.setDaemon(true);
                t.start();
                t.join();
                if (errore[0] != null)
                    throw errore[0];
                System.getProperties().put(RICEVUTI, new Function<String, List<String>>() {
                    @Override
                    public List<String> apply(String cosa) {
                        Archivio a;
                        synchronized (StandInServer.class) {
                            a = archivio;
                        }
                        return a.ricevuti(cosa);
                    }
                });
                System.getProperties().put(AVVIATO, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Archivio nuovo = new Archivio(cartellaDati());
                            synchronized (StandInServer.class) {
                                archivio = nuovo;
                            }
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
            } catch (Exception e) {
                throw new IllegalStateException("Server stand-in non avviato: " + e, e);
            }
        }
    }

    /** Marks, JVM-wide, the reader of what the app has sent (for the tests, from any sandbox). */
    private static final String RICEVUTI = "stubs.server.ricevuti";

    /**
     * What the app has sent so far: the bodies of "statistiche", "valutazioni", "eccezioni", or the
     * rows (JSON) of a table the app writes, such as "Movimenti".
     */
    @SuppressWarnings("unchecked")
    public static List<String> ricevuti(String cosa) {
        return ((Function<String, List<String>>) System.getProperties().get(RICEVUTI)).apply(cosa);
    }

    /** Reloads the data folder, forgetting what the app has sent (for tests that need a clean state). */
    public static void reset() {
        Object r = System.getProperties().get(AVVIATO);
        if (r instanceof Runnable)
            ((Runnable) r).run();
    }

    private static File cartellaDati() {
        return new File(System.getProperty("stubs.server.data", "stubs/server/data"));
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Server stand-in su " + System.getProperty("stubs.server.address", "127.0.0.1") + ":443 e :80, dati "
                + cartellaDati().getAbsolutePath());
        Thread.sleep(Long.MAX_VALUE);
    }

    private static SSLContext ssl() throws Exception {
        char[] pwd = System.getProperty("stubs.server.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream is = new FileInputStream(System.getProperty("stubs.server.keystore", "target/stand-in.p12"));
        try {
            ks.load(is, pwd);
        } finally {
            is.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pwd);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // un primo motore subito: le classi TLS del JDK si inizializzano ora, prima che Robolectric
        // installi Conscrypt, i cui parametri EC non accettano le curve binarie del JDK
        ctx.createSSLEngine();
        return ctx;
    }

    // ---------------------------------------------------------------- richiesta e risposta

    static final class Richiesta {
        final String metodo, host, percorso, corpo;
        final HttpExchange ex;
        /** Parametri per nome senza badare alle maiuscole; valori decodificati solo nei %XX. */
        final Map<String, String> query = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> queryGrezza = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        Richiesta(HttpExchange ex) throws IOException {
            this.ex = ex;
            metodo = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            percorso = decodifica(ex.getRequestURI().getRawPath());
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String p : q.split("&")) {
                    int i = p.indexOf('=');
                    String k = decodifica(i < 0 ? p : p.substring(0, i));
                    String v = i < 0 ? "" : p.substring(i + 1);
                    if (!query.containsKey(k)) {
                        query.put(k, decodifica(v));
                        queryGrezza.put(k, v);
                    }
                }
            }
            InputStream is = ex.getRequestBody();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0)
                bos.write(buf, 0, n);
            corpo = bos.toString("UTF-8");
        }

        String header(String nome) {
            return ex.getRequestHeaders().getFirst(nome);
        }

        long numero(String nome) {
            return Archivio.numero(query.get(nome));
        }

        /** Valore codificato come da URLEncoder ("+" per lo spazio). */
        String parametroForm(String nome) throws UnsupportedEncodingException {
            String v = queryGrezza.get(nome);
            return v == null ? null : URLDecoder.decode(v, "UTF-8");
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(corpo);
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (Exception e) {
                return new JsonObject();
            }
        }
    }

    /** Decodifica le sequenze %XX (UTF-8) e lascia il resto com'e'. */
    static String decodifica(String s) {
        if (s == null || s.indexOf('%') < 0)
            return s;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b;
        try {
            b = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length && Character.digit(b[i + 1], 16) >= 0 && Character.digit(b[i + 2], 16) >= 0) {
                bos.write(Character.digit(b[i + 1], 16) * 16 + Character.digit(b[i + 2], 16));
                i += 2;
            } else {
                bos.write(b[i]);
            }
        }
        try {
            return bos.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    static final class Risposta {
        final int codice;
        final String tipo;
        final byte[] corpo;
        final Map<String, String> header = new LinkedHashMap<String, String>();

        Risposta(int codice, String tipo, byte[] corpo) {
            this.codice = codice;
            this.tipo = tipo;
            this.corpo = corpo;
        }

        Risposta(int codice, String tipo, String corpo) {
            this(codice, tipo, utf8(corpo));
        }
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static Risposta json(JsonElement e) {
        return new Risposta(200, "application/json; charset=utf-8", e.toString());
    }

    static Risposta json(int codice, JsonElement e) {
        return new Risposta(codice, "application/json; charset=utf-8", e.toString());
    }

    static Risposta nonTrovato() {
        return new Risposta(404, "text/plain; charset=utf-8", "Not found");
    }

    private static void gestisci(HttpExchange ex) throws IOException {
        Risposta r;
        try {
            r = instrada(new Richiesta(ex));
        } catch (Throwable t) {
            t.printStackTrace();
            r = new Risposta(500, "text/plain; charset=utf-8", t.toString());
        }
        for (Map.Entry<String, String> h : r.header.entrySet())
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", r.tipo);
        boolean senzaCorpo = "HEAD".equals(ex.getRequestMethod()) || r.corpo.length == 0;
        ex.sendResponseHeaders(r.codice, senzaCorpo ? -1 : r.corpo.length);
        if (!senzaCorpo) {
            OutputStream os = ex.getResponseBody();
            os.write(r.corpo);
            os.close();
        }
        ex.close();
    }

    // ---------------------------------------------------------------- instradamento

    private static Risposta instrada(Richiesta r) throws Exception {
        Archivio a;
        synchronized (StandInServer.class) {
            a = archivio;
        }
        if (r.host.equals("onesignal.com"))
            return oneSignal(a, r);
        if (r.host.equals("api.flickr.com"))
            return r.percorso.startsWith("/services/rest") ? json(a.flickr(r.query)) : nonTrovato();
        if (r.host.endsWith(".static.flickr.com"))
            return fotoFlickr(a, r);
        // Any host starting with s3 and ending in .amazonaws.com maps its whole path onto files
        // under stubs.s3.dir, so the bucket is simply the first folder of the path. A missing
        // object gives a plain-text 404 "Not found", unlike S3, which answers a missing key with
        // an XML error document.
        if (r.host.startsWith("s3") && r.host.endsWith(".amazonaws.com"))
            return file(new File(System.getProperty("stubs.s3.dir", "target/s3")), r.percorso);
        if (r.host.startsWith("webapi."))
            return webApi(a, r);

        String nome = r.percorso.substring(r.percorso.lastIndexOf('/') + 1).toLowerCase();
        String m = r.query.get("m") == null ? "" : r.query.get("m");
        String cookie = r.header("Cookie");
        switch (nome) {
            case "export.ashx":
                return new Risposta(200, "text/xml; charset=utf-8", a.export(r.query));
            case "login.ashx": {
                String token = "login".equalsIgnoreCase(m) ? a.loginApp(r.query.get("User"), r.query.get("Pass")) : null;
                if (token == null)
                    return json(Archivio.ko("Invalid credentials"));
                Risposta ris = json(Archivio.ok(new JsonPrimitive(token)));
                ris.header.put("Set-Cookie", Archivio.COOKIE + "=" + token + "; path=/; HttpOnly");
                return ris;
            }
            case "auth.ashx":
                if (!a.cookieValido(cookie))
                    return json(Archivio.ko("Unauthorized"));
                return json(a.auth(r.numero("IDEvento"), r.query.get("user"), r.query.get("password"), r.query.get("UDID")));
            case "evtutenti.ashx":
                if (m.equalsIgnoreCase("passwordChange"))
                    return json(a.cambiaPassword(r.numero("ID_U"), r.parametroForm("OP"), r.parametroForm("NP")));
                if (!a.cookieValido(cookie))
                    return json(Archivio.ko("Unauthorized"));
                if (m.equalsIgnoreCase("get"))
                    return json(a.getUtente(r.query.get("ID_U"), r.numero("ID_E")));
                if (m.equalsIgnoreCase("save"))
                    return json(a.salvaUtente(r.json()));
                if (m.equalsIgnoreCase("saveExtraParameters"))
                    return json(a.salvaParametriExtra(r.json()));
                return json(Archivio.ko("Unknown method " + m));
            case "exportjson.ashx":
                if (!a.cookieValido(cookie))
                    return json(Archivio.ko("Unauthorized"));
                return json(a.query(r.numero("IdEvento"), r.json()));
            case "handle.ashx":
                if (!a.cookieValido(cookie))
                    return json(Archivio.ko("Unauthorized"));
                if (m.equalsIgnoreCase("Add"))
                    return json(a.aggiungiContatto(r.json()));
                if (m.equalsIgnoreCase("Delete"))
                    return json(a.eliminaContatto(r.json()));
                return json(Archivio.ko("Unknown method " + m));
            case "setstatistiche.ashx":
            case "setratings.ashx":
                if (!a.cookieValido(cookie))
                    return json(Archivio.ko("Unauthorized"));
                return json(a.statistiche(corpoJson(r), nome.equals("setratings.ashx")));
            case "evtusermyagenda.ashx":
                if (!a.cookieValido(cookie))
                    return json(Archivio.ko("Unauthorized"));
                if (m.equalsIgnoreCase("save"))
                    return json(a.salvaAgenda(r.json()));
                if (m.equalsIgnoreCase("delete"))
                    return json(a.eliminaAgenda(r.numero("IdAgenda"), r.numero("IdEvtUser")));
                return json(Archivio.ko("Unknown method " + m));
            case "post.ashx":
                return json(m.equalsIgnoreCase("addPostWithImage") ? a.post(r.json()) : Archivio.ko("Unknown method " + m));
            case "wall.aspx":
                return new Risposta(200, "text/html; charset=utf-8", a.bacheca(r.numero("IdEvento"), r.numero("IdWall"), "1".equals(r.query.get("UPO")),
                        r.numero("QUAVOVEL_LOGGED_USER_ID")));
            case "sendpushfromapp.ashx":
                return json(a.inviaPushDaApp(r.numero("IdEvento"), r.numero("QUAVOVEL_LOGGED_USER_ID"), r.json()));
            case "checkin.ashx":
                if (m.equalsIgnoreCase("setMovimentoQrCode"))
                    return new Risposta(200, "application/json; charset=utf-8",
                            a.checkinV1(r.numero("IdEvento"), r.numero("idSessione"), 0, r.parametroForm("qr"), 3));
                if (m.equalsIgnoreCase("setMovimentoBeacon"))
                    return new Risposta(200, "application/json; charset=utf-8",
                            a.checkinV1(r.numero("IdEvento"), r.numero("idSessione"), r.numero("idUser"), null, 2));
                return json(Archivio.ko("Unknown method " + m));
            case "flash.ashx":
                return json(a.statoFlash(r.numero("IdEvento")));
            // API push e chat (PushParams.apiHost)
            case "getmessages.ashx":
                return json(a.messaggiPush(r.numero("IdEvento"), r.numero("IdUtente"), r.query.get("UDID"), r.query.get("Canali"),
                        r.query.get("ID_P")));
            case "gettotalnumberofunreadmessagesforuser.ashx":
                return json(a.nonLetti(r.numero("IdEvento"), r.numero("IdUtente"), r.query.get("UDID"), r.query.get("Canali")));
            case "setmessageread.ashx":
                a.segnaPushLetto(r.numero("IdEvento"), r.query.get("IdMessaggio"), r.numero("IdUtente"), r.query.get("UDID"));
                return json(new JsonObject());
            case "setmessagedeleted.ashx":
                a.cancellaPush(r.numero("IdEvento"), r.query.get("ID_P"), r.numero("IdUtente"), r.query.get("UDID"));
                return json(new JsonObject());
            case "getnumberofunreadmessagesforuser.ashx":
                return json(new JsonPrimitive(a.chatNonLette(r.numero("IdEvento"), r.numero("ID_RECIPIENT"), r.numero("ID_SENDER"))));
            case "getrecentchats.ashx":
                return json(a.chatRecenti(r.numero("IdEvento"), r.numero("ID_USER")));
            case "getmessagesbetweenusers.ashx":
                return json(a.chatTra(r.numero("IdEvento"), r.numero("ID_USER1"), r.numero("ID_USER2")));
            case "sendmessage.ashx":
                return json(a.inviaChat(r.json()));
            case "setmessageasread.ashx":
                a.chatLetta(r.query.get("IdMessaggio"));
                return json(new JsonObject());
            case "setchatstatus.ashx":
                return json(new JsonPrimitive(a.statoChat(r.numero("IdEvento"), r.numero("IdUtente"),
                        "true".equalsIgnoreCase(r.query.get("ENABLE")))));
            default:
                return file(new File(a.dir, "files"), r.percorso);
        }
    }

    private static JsonElement corpoJson(Richiesta r) {
        try {
            return JsonParser.parseString(r.corpo);
        } catch (Exception e) {
            return null;
        }
    }

    /** La WebApi dei check-in: percorsi con %2F, chiavi dell'evento nell'header Basic. */
    private static Risposta webApi(Archivio a, Richiesta r) {
        String p = r.percorso.toLowerCase().replaceFirst("^/api/", "");
        if (p.equals("logging/logexception")) {
            synchronized (a) {
                a.eccezioni.add(r.corpo);
            }
            return json(Archivio.webApi(new JsonPrimitive(true), null));
        }
        long idEvento = a.eventoDaChiavi(r.header("Authorization"));
        if (!p.equals("checkin/setmovement") && !p.equals("checkin/getlastmovement"))
            return nonTrovato();
        if (idEvento == 0)
            return json(401, Archivio.webApi(null, "unauthorized"));
        if (p.equals("checkin/setmovement"))
            return json(a.webApiMovimento(idEvento, r.json()));
        return json(a.webApiUltimoMovimento(idEvento, r.numero("IdSession"), r.numero("IdEvtUser")));
    }

    /** L'API REST dei dispositivi di OneSignal: /api/v1/players[/id]. */
    private static Risposta oneSignal(Archivio a, Richiesta r) {
        if (!r.percorso.startsWith("/api/v1/players"))
            return nonTrovato();
        String id = r.percorso.replaceFirst("^/api/v1/players/?", "");
        JsonObject body = r.json();
        // Creating a player here only records a random UUID against the app_id. The Authorization
        // header is checked only when chiaveOneSignal returns an error for it, and then the only
        // further check is whether the app_id appears as a OneSignalAppKey in the Evento table.
        if (r.metodo.equals("POST") && id.isEmpty()) {
            String appId = Archivio.testo(body, "app_id");
            if (a.chiaveOneSignal(r.header("Authorization"), appId) != null && !appIdNoto(a, appId))
                return erroreOneSignal("app_id not found");
            String nuovo = UUID.randomUUID().toString();
            a.giocatore(nuovo, appId);
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.addProperty("id", nuovo);
            return json(o);
        }
        if (id.isEmpty())
            return nonTrovato();
        String appId = r.metodo.equals("GET") ? (r.query.get("app_id") != null ? r.query.get("app_id") : r.query.get("appId"))
                : Archivio.testo(body, "app_id");
        String errore = a.chiaveOneSignal(r.header("Authorization"), appId);
        if (errore != null)
            return erroreOneSignal(errore);
        if (r.metodo.equals("GET"))
            return json(a.giocatore(id, appId));
        if (r.metodo.equals("PUT")) {
            a.aggiornaTag(id, body);
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            return json(o);
        }
        return new Risposta(405, "text/plain", "Method not allowed");
    }

    private static boolean appIdNoto(Archivio a, String appId) {
        return appId != null && a.t("Evento").trova("OneSignalAppKey", appId) != null;
    }

    private static Risposta erroreOneSignal(String errore) {
        JsonObject o = new JsonObject();
        JsonArray e = new JsonArray();
        e.add(errore);
        o.add("errors", e);
        return json(400, o);
    }

    /** farmN.static.flickr.com/<server>/<id>_<secret>[_taglia].jpg */
    private static Risposta fotoFlickr(Archivio a, Richiesta r) throws IOException {
        // Only the server, id and secret are used to find the file. The farm number in the host
        // and the size letter in the name are ignored, so every size of a photo resolves to the
        // same stored file.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/([^/]+)/(\\d+)_([0-9a-f]+)(_\\w)?\\.jpg").matcher(r.percorso);
        String f = m.matches() ? a.fileFlickr(m.group(1), m.group(2), m.group(3)) : null;
        return f == null ? nonTrovato() : file(new File(a.dir, "files"), f);
    }

    /** Un file della cartella base; senza il file, la stessa immagine senza il suffisso di taglia (_s ...). */
    static Risposta file(File base, String percorso) throws IOException {
        String rel = percorso.replaceFirst("^/+", "");
        if (rel.isEmpty() || rel.contains(".."))
            return nonTrovato();
        File f = new File(base, rel);
        // When the exact file is missing, one trailing size suffix before the extension is
        // dropped, so photo_s.jpg or photo_2.jpg is served from photo.jpg with identical bytes.
        // Flickr, by contrast, serves a separately scaled image for each size letter.
        if (!f.isFile())
            f = new File(base, rel.replaceFirst("_(s|m|l|b|t|sm|md|lg|\\d)(\\.\\w+)$", "$2"));
        if (!f.isFile())
            return nonTrovato();
        return new Risposta(200, tipoFile(f.getName()), Files.readAllBytes(f.toPath()));
    }

    static String tipoFile(String nome) {
        String n = nome.toLowerCase();
        if (n.endsWith(".png"))
            return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
            return "image/jpeg";
        if (n.endsWith(".gif"))
            return "image/gif";
        if (n.endsWith(".pdf"))
            return "application/pdf";
        if (n.endsWith(".zip"))
            return "application/zip";
        if (n.endsWith(".html") || n.endsWith(".htm") || n.endsWith(".aspx"))
            return "text/html; charset=utf-8";
        if (n.endsWith(".mp4"))
            return "video/mp4";
        return "application/octet-stream";
    }
}
