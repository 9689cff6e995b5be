/*
 * Keeps per-event files for the app: a URL-to-local-name map, AES-encrypted downloaded content,
 * plain-text bookmarks and ratings, and plain copies on external storage, in the cache dir or in a
 * chosen directory. Most download methods follow the same path: look the URL up through getMappa,
 * clear mappaInUso, download only if no name is known, write the bytes, then record and persist
 * the new name with aggiornaMappa. The static map and the mappaInUso flag are shared by every
 * method, so each caller must reset the flag right after using getMappa. It also checks
 * connectivity, logs in to store an auth cookie, unpacks remote zip archives and reports scanned
 * QR codes on a background thread.
 */
package com.raltalix.quavovel.synchro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.IQuavovelContext;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.exceptions.InternetConnectionException;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Only static members, so all state is process-wide and tied to whatever event
 * ApplicationData.ID_EVENTO() returns when each call runs.
 */
public class IoUtils {

    /**
     * Busy flag for the cache map: getMappa sets it and waits while it is true, and each caller
     * clears it once done, otherwise the next getMappa call would wait indefinitely.
     */
    private static boolean mappaInUso = false;

    /**
     * In-memory copy of the URL to local file name map, loaded lazily from the "files" file by
     * getMappa; null means not loaded yet, which init() forces again.
     */
    private static HashMap<String, String> files = null;

    /**
     * Its bytes become the AES key used by both encrypt and decrypt, so files written by saveFile
     * can only be read back with this same value.
     */
    private static String KEY = "AES_KEY_16_BYTES";

    /**
     * Builds the event directory as FILES_DIR/ID_EVENTO and creates it with mkdir (not mkdirs) if
     * missing, so FILES_DIR must already exist; the returned path ends with "/" so callers just
     * append a file name.
     */
    public static String buildPath() {
        String path = ApplicationData.FILES_DIR + "/" + ApplicationData.ID_EVENTO();
        File f = new File(path);
        if (!f.exists()) {
            f.mkdir();
        }

        return path + "/";
    }

    /**
     * Reads a file in the event directory that saveFile wrote encrypted and returns its decrypted
     * bytes; decrypt closes both streams itself.
     */
    public static byte[] readLocalFile(String fileName) throws Exception {
        FileInputStream fis = new FileInputStream(buildPath() + fileName);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        decrypt(fis, bos);
        return bos.toByteArray();
    }

    /**
     * Appends one "tipo:id" line to the bookmarks file, creating it if needed; duplicates are not
     * checked, so the same pair can appear more than once.
     */
    public static void saveBookmark(String tipo, String id) throws IOException {
        BufferedWriter bw = new BufferedWriter(new FileWriter(buildPath() + "bookmarks", true));
        bw.write(tipo + ":" + id);
        bw.newLine();
        bw.flush();
        bw.close();

        // ottengo l'oggetto per costruire il titolo
        long idObj = 0;
        try {
            idObj = Long.parseLong(id);
        } catch (Exception e) {
        }

        String titolo = id;

        if (idObj > 0) {
            Map<String, Object> oggetto = ApplicationData.findOggetto(idObj);

            for (String key : oggetto.keySet()) {
                if (oggetto.containsKey(key + "@@titolo")) {
                    titolo += oggetto.get(key) + " ";
                }
            }
        }

        // The confirmation toast is shown only after the bookmark line has been written; an
        // IOException from the write skips it.
        String message = ApplicationData.APPLICATION.getString(R.string.successsfully_added);
        Utility.showToast(ApplicationData.APPLICATION, message);

    }

    /**
     * Rewrites the bookmarks file keeping every line that does not match both tipo (exact) and id
     * (ignoring case); any error, such as a missing file, is only printed.
     */
    public static void deleteBookmark(String tipo, String id) throws IOException {

        try {

            BufferedReader br = new BufferedReader(new FileReader(buildPath() + "bookmarks"));
            StringBuffer sb = new StringBuffer();
            while (true) {

                String s = br.readLine();
                if (s == null) {
                    break;
                }

                // Limit 2 keeps any further colons inside the id, e.g. "video:12:3" gives tipo
                // "video" and id "12:3".
                String[] parti = s.split(":", 2);

                if (!parti[0].equals(tipo) || !id.equalsIgnoreCase(parti[1])) {
                    sb.append(s).append("\n");
                }
            }
            br.close();

            // Overwrites the whole file (append false) with the kept lines, so all matching lines
            // are removed at once.
            BufferedWriter bw = new BufferedWriter(new FileWriter(buildPath() + "bookmarks", false));
            bw.write(sb.toString());
            bw.flush();
            bw.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses each bookmarks line into a map with "tipo" and "id"; on any error it returns what was
     * read so far, and an empty list when the file does not exist.
     */
    public static List<Map<String, Object>> readBookmarks() {
        List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();

        try {
            BufferedReader br = new BufferedReader(new FileReader(buildPath() + "bookmarks"));
            while (true) {

                String s = br.readLine();
                if (s == null) {
                    break;
                }

                String[] parti = s.split(":", 2);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("tipo", parti[0]);
                // A line without ":" has no parti[1], which throws and ends the loop, so later
                // lines are not returned.
                map.put("id", parti[1]);
                res.add(map);
            }
            br.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return res;
    }

    /**
     * Appends "tipo:id:rate", using the enum's toString for tipo; earlier ratings stay in the
     * file.
     */
    public static void saveRates(StatsManager.StatsType tipo, long id, int rate) throws IOException {
        BufferedWriter bw = new BufferedWriter(new FileWriter(buildPath() + "rates", true));
        bw.write(tipo + ":" + id + ":" + rate);
        bw.newLine();
        bw.flush();
        bw.close();
    }

    /**
     * Builds a map keyed "tipo:id" with the rate as value; because later lines overwrite earlier
     * keys, the last saved rating wins, e.g. lines "A:5:2" then "A:5:4" give "A:5" to 4.
     */
    public static Map<String, Integer> readRates() {
        Map<String, Integer> res = new HashMap<String, Integer>();
        try {
            BufferedReader br = new BufferedReader(new FileReader(buildPath() + "rates"));
            while (true) {

                String s = br.readLine();
                if (s == null) {
                    break;
                }
                // Splits on every colon, so a line must have exactly three fields in this order; a
                // malformed line throws and the silent catch stops reading.
                String[] parti = s.split(":");
                res.put(parti[0] + ":" + parti[1], Integer.parseInt(parti[2]));
            }
            br.close();
        } catch (Throwable t) {
        }
        return res;
    }

    /**
     * Takes a full path (callers pass buildPath() + name) and stores the buffer AES-encrypted;
     * encrypt closes the output stream.
     */
    public static void saveFile(String fileName, byte[] buffer) throws Exception {
        File f = new File(fileName);
        if (!f.exists()) {
            Log.d("EVENTAPP-CREATE_FILE", fileName);
            f.createNewFile();
        }

        FileOutputStream fos = new FileOutputStream(f);
        encrypt(new ByteArrayInputStream(buffer), fos);
    }

    public static File saveFileToSdCard(String url) throws Exception {
        return saveFileToSdCard(url, null);
    }

    /**
     * Downloads a URL unencrypted to a per-event folder on external storage, reusing the file if
     * the map already has a name for the URL; a cookie, if non-blank, is sent as the Cookie
     * header.
     */
    public static File saveFileToSdCard(String url, String cookie) throws Exception {
        String fileName = getMappa().get(url);
        // Releases the map flag straight away since only the lookup was needed.
        mappaInUso = false;
        // URLs ending in .apk are always downloaded again, ignoring any cached name.
        if (url.toLowerCase().endsWith(".apk")) {
            fileName = null;
        }

        File file = null;
        if (fileName == null) {
            // The new name keeps the URL's extension, e.g. ".../doc.pdf" becomes "<random
            // uuid>.pdf"; a URL without a dot makes lastIndexOf return -1 and substring throw.
            fileName = UUID.randomUUID().toString() + url.substring(url.lastIndexOf('.'));
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");

            if (cookie != null && cookie.trim().length() > 0) {
                con.setRequestProperty("Cookie", cookie);
            }

            InputStream is = con.getInputStream();

            File dir = new File("/sdcard/" + ApplicationData.ID_EVENTO() + "/");
            if (!dir.exists()) {
                dir.mkdir();
            }

            file = new File("/sdcard/" + ApplicationData.ID_EVENTO() + "/" + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int bb = 0;
            while ((bb = is.read(buf)) != -1) {
                out.write(buf, 0, bb);
            }
            is.close();
            con.disconnect();
            out.flush();
            out.close();
            // The map is updated only after the whole body has been written, so a failed download
            // leaves no entry and is retried next time.
            aggiornaMappa(url, fileName);
        } else {
            // Cache hit: returns the path without checking that the file still exists on disk.
            file = new File("/sdcard/" + ApplicationData.ID_EVENTO() + "/" + fileName);
        }

        return file;
    }

    /**
     * Scarica un file specificato da url salvandolo nella directory path
     */
    public static File downloadFile(String url, File path) throws Exception {
        // Same lookup, download and map update as saveFileToSdCard but into the given directory,
        // creating it with mkdirs, with no cookie and no .apk exception; a cached name is resolved
        // against the given path, not the directory used when it was first saved.
        String fileName = getMappa().get(url);
        mappaInUso = false;
        File file = null;
        if (fileName == null) {
            fileName = UUID.randomUUID().toString() + url.substring(url.lastIndexOf('.'));
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");

            InputStream is = con.getInputStream();

            if (!path.exists()) {
                path.mkdirs();
            }

            file = new File(path, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int bb = 0;
            while ((bb = is.read(buf)) != -1) {
                out.write(buf, 0, bb);
            }
            is.close();
            con.disconnect();
            out.flush();
            out.close();
            aggiornaMappa(url, fileName);
        } else {
            file = new File(path, fileName);
        }

        return file;
    }

    public static File saveFileToCacheDir(String url) throws Exception {
        return saveFileToCacheDir(url, null);
    }

    /**
     * Same flow as saveFileToSdCard, but the target is the app cache directory.
     */
    public static File saveFileToCacheDir(String url, String cookie) throws Exception {
        String fileName = getMappa().get(url);
        mappaInUso = false;
        if (url.toLowerCase().endsWith(".apk")) {
            fileName = null;
        }

        File file = null;
        if (fileName == null) {
            fileName = UUID.randomUUID().toString() + url.substring(url.lastIndexOf('.'));
            File dir = ApplicationData.APPLICATION.getCacheDir();

            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");

            if (cookie != null && cookie.trim().length() > 0) {
                con.setRequestProperty("Cookie", cookie);
            }

            InputStream is = con.getInputStream();

            if (!dir.exists()) {
                dir.mkdirs();
            }

            file = new File(dir, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int bb = 0;
            while ((bb = is.read(buf)) != -1) {
                out.write(buf, 0, bb);
            }
            is.close();
            con.disconnect();
            out.flush();
            out.close();
            aggiornaMappa(url, fileName);
        } else {
            // The cache dir is fetched again here because dir is only set in the download branch.
            file = new File(ApplicationData.APPLICATION.getCacheDir(), fileName);
        }

        return file;
    }

    /**
     * Reads all of fis and writes it AES-encrypted to fos in 8 KB chunks; closing the
     * CipherOutputStream writes the final padded block and closes fos, and fis is closed last.
     */
    public static void encrypt(InputStream fis, OutputStream fos) throws Exception {
        // The cipher uses the provider's default mode and padding for "AES", so decrypt must build
        // it the same way to read the data back.
        SecretKeySpec sks = new SecretKeySpec(KEY.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        CipherOutputStream cos = new CipherOutputStream(fos, cipher);
        byte[] d = new byte[8192];
        int b = 0;
        while ((b = fis.read(d)) != -1) {

            cos.write(d, 0, b);
        }
        cos.flush();
        cos.close();
        fis.close();
    }

    /**
     * Mirror of encrypt: streams fis through an AES decrypting stream into fos, then closes fos
     * and the cipher stream, which also closes fis.
     */
    public static void decrypt(InputStream fis, OutputStream fos) throws Exception {
        SecretKeySpec sks = new SecretKeySpec(KEY.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        CipherInputStream cis = new CipherInputStream(fis, cipher);
        byte[] d = new byte[8192];
        int b = 0;
        while ((b = cis.read(d)) != -1) {
            fos.write(d, 0, b);
        }
        fos.flush();
        fos.close();
        cis.close();
    }

    /**
     * Performs a blocking login call, so it must not run on the main thread; on status "ok"
     * (ignoring case) the Set-Cookie header is stored through the application's preference helper.
     */
    public static void login(Context ctx) throws Exception {

        Call<ServiceResponse<String>> call = ServiceFactory.getService().login("android", "LOGIN_PASSWORD");
        Response<ServiceResponse<String>> res = call.execute();

        if (res.body().status.equalsIgnoreCase("ok")) {

            // Only the first Set-Cookie header value is read, and it may be null if the server
            // sends none.
            String cookies = res.headers().get("Set-Cookie");
            ((IQuavovelContext) ctx.getApplicationContext()).getPrefHelper().authCookie(cookies);
        }
    }

    /**
     * Reports whether the map has a local name for the URL; any load error yields false.
     */
    public static boolean isUrlInCache(String url) {
        boolean b = false;
        try {
            String fileName = getMappa().get(url);
            mappaInUso = false;
            b = fileName != null;
        } catch (Exception e) {
        }

        return b;
    }

    public static byte[] readRemoteFile(String httpUrl) throws IOException {
        return readRemoteFile(httpUrl, null);
    }

    /**
     * Legge un file dalla url specificata
     */
    public static byte[] readRemoteFile(String httpUrl, String postData) throws IOException {

        if (!isNetworkConnected()) {
            return new byte[0];
        }
        HttpURLConnection con = (HttpURLConnection) new URL(httpUrl).openConnection();

        try {
            // Requests to the export hosts carry the saved AUTH_COOKIE; a push endpoint instead
            // gets the event's app and master keys as headers when an event is loaded.
            if (httpUrl.contains("export.eventapp.example") || httpUrl.contains("exporttest.eventapp.example")) {
                String cookie = Utility.loadUserPreference(ApplicationData.APPLICATION, "AUTH_COOKIE");
                con.setRequestProperty("Cookie", cookie);
            } else if (httpUrl.endsWith("/parse/1/push")) {
                Evento e = ApplicationData.evento();
                if (e != null) {
                    con.setRequestProperty("X-Parse-Application-Id", e.getParseAppKey());
                    con.setRequestProperty("X-Parse-Master-Key", e.getParseMasterKey());
                    con.setRequestProperty("Content-Type", "application/json");

                }
            }
            // Accept-Language is still set for every URL unless building the headers above throws,
            // in which case the error is printed and the request continues.
            con.setRequestProperty("Accept-Language", ApplicationData.LINGUA);
        } catch (Exception e) {
            e.printStackTrace();
        }

        con.setDoInput(true);

        // Images, PDFs and any URL containing "/public/" use GET; everything else is a POST whose
        // body is sent only when postData is non-blank.
        if (httpUrl.toLowerCase().endsWith("png") || httpUrl.toLowerCase().endsWith("jpg") || httpUrl.toLowerCase().endsWith("pdf")
                || httpUrl.toLowerCase().contains("/public/")) {
            con.setRequestMethod("GET");
        } else {
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            if (postData != null && postData.trim().length() > 0) {
                OutputStream os = con.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os);
                osw.write(postData);
                osw.flush();
                osw.close();

                os.flush();
                os.close();
            }
        }
        // Statuses below 400, including redirects that were not followed, are read as success.
        if (con.getResponseCode() < 400) {
            InputStream is = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buf = new byte[4096];
            int bb = 0;
            while ((bb = is.read(buf)) != -1) {
                out.write(buf, 0, bb);
            }
            is.close();
            return out.toByteArray();
        }
        return null;
    }

    /**
     * Cache-first read: returns decrypted local bytes if the map has the URL and reading works;
     * otherwise falls through to download.
     */
    public static byte[] getFile(String url) throws Exception {

        Log.d("EVENTAPP-READ", "LEGGO FILE " + url);

        // A local read failure is logged and then the file is downloaded again under a new name.
        String fileName = getMappa().get(url);
        mappaInUso = false;

        if (fileName != null) {
            try {
                Log.d("EVENTAPP-READ", "HO IL FILE IN LOCALE");
                // ho gia il file in locale
                byte[] buffer = readLocalFile(fileName);
                return buffer;
            } catch (Throwable t) {
                Log.d("EVENTAPP-READ", "ERRORE LETTURA IN LOCALE", t);
            }
        }

        Log.d("EVENTAPP-READ", "NON HO IL FILE IN LOCALE");

        // cerco il file in remoto
        fileName = UUID.randomUUID().toString();
        // readRemoteFile's empty and null results both skip saving, and that value is returned to
        // the caller.
        byte[] buffer = readRemoteFile(url);
        if (buffer != null && buffer.length > 0) {
            saveFile(buildPath() + fileName, buffer);
            aggiornaMappa(url, fileName);

            // anche l'url dell'immagine piccola punta allo stesso file
            String urlS = url.substring(0, url.lastIndexOf('.')) + "_s" + url.substring(url.lastIndexOf('.'));
            // Also maps the small-image URL to the same file, e.g. ".../pic.jpg" adds
            // ".../pic_s.jpg"; a URL without a dot would throw here after the main entry is saved.
            aggiornaMappa(urlS, fileName);
        }

        Log.d("EVENTAPP-READ", "FILE " + ((buffer != null && buffer.length > 0) ? "OK" : "KO"));

        return buffer;
    }

    /**
     * Downloads with the stored auth cookie into the event directory without encryption, only if
     * the map has no name for the URL; files saved here cannot be read with readLocalFile, which
     * always decrypts.
     */
    public static void saveFileNoCrypt(String url) throws Exception {
        String fileName = getMappa().get(url);
        mappaInUso = false;
        if (fileName == null) {

            fileName = UUID.randomUUID().toString();
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");
            String cookie = Utility.loadUserPreference(ApplicationData.APPLICATION, "AUTH_COOKIE");
            con.setRequestProperty("Cookie", cookie);

            InputStream is = con.getInputStream();
            File f = new File(buildPath() + fileName);
            if (!f.exists()) {
                f.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(f);
            byte[] buf = new byte[4096];
            int bb = 0;
            while ((bb = is.read(buf)) != -1) {
                out.write(buf, 0, bb);
            }
            is.close();
            out.flush();
            out.close();
            aggiornaMappa(url, fileName);
        }

    }

    /**
     * Same as saveFileNoCrypt but the body is streamed through encrypt, so readLocalFile and
     * getFile can read the result.
     */
    public static void saveFile(String url) throws Exception {

        String fileName = getMappa().get(url);
        mappaInUso = false;
        if (fileName == null) {

            fileName = UUID.randomUUID().toString();
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");
            String cookie = Utility.loadUserPreference(ApplicationData.APPLICATION, "AUTH_COOKIE");
            con.setRequestProperty("Cookie", cookie);

            InputStream is = con.getInputStream();
            File f = new File(buildPath() + fileName);
            if (!f.exists()) {
                f.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(f);
            encrypt(is, out);
            aggiornaMappa(url, fileName);
        }
    }

    /**
     * Forces a fresh download: deletes the currently mapped local file, then downloads and saves
     * under a new name; if the download fails the old map entry stays pointing at a deleted file.
     */
    public static byte[] getFileNoCache(String url) throws Exception {
        String fileName = getMappa().get(url);
        mappaInUso = false;
        if (fileName != null) {
            File f = new File(buildPath() + fileName);
            f.delete();
        }

        fileName = UUID.randomUUID().toString();
        byte[] buffer = readRemoteFile(url);
        if (buffer != null && buffer.length > 0) {
            saveFile(buildPath() + fileName, buffer);
            aggiornaMappa(url, fileName);
        }

        return buffer;
    }

    /**
     * Returns the shared map, loading it from the "files" file on first use; sets mappaInUso,
     * which the caller must clear.
     */
    private static synchronized HashMap<String, String> getMappa() throws IOException {
        // Waits in 10 ms steps until the previous user clears the flag; the method is
        // synchronized, so only one thread waits here at a time.
        while (mappaInUso) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mappaInUso = true;
        try {
            // Loads only once; later calls return the same object, so edits by callers act
            // directly on the cached map.
            if (files == null) {
                File f = new File(buildPath() + "files");
                if (f.exists()) {
                    try {
                        FileInputStream fis = new FileInputStream(f);
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        files = (HashMap<String, String>) ois.readObject();
                        ois.close();
                    } catch (Exception e) {
                        // An unreadable or incompatible map file is deleted and replaced by an
                        // empty map, which makes every URL count as not cached.
                        f.delete();
                        files = new HashMap<String, String>();
                    }
                } else {
                    files = new HashMap<String, String>();
                }
            }
            return files;
        } catch (Exception e) {
            // Any other failure, e.g. from buildPath, is rethrown as IOException with the original
            // message only.
            throw new IOException(e.toString());
        }
    }

    /**
     * Empties the in-memory map and deletes its file, so later lookups download again; the cached
     * content files themselves stay on disk.
     */
    public static void clearCache() {
        files = new HashMap<String, String>();
        File f = new File(buildPath() + "files");
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Adds or replaces one URL entry and rewrites the whole map file by Java serialization.
     */
    private static void aggiornaMappa(String url, String fileName) throws IOException {
        // The flag is cleared right after the put so the second getMappa call below does not wait
        // on it.
        getMappa().put(url, fileName);
        mappaInUso = false;
        FileOutputStream fos = new FileOutputStream(buildPath() + "files");
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        try {
            oos.writeObject(getMappa());
            oos.flush();
            fos.flush();
            oos.close();
            fos.close();
        } finally {
            // Clears the flag even when the write throws; the file streams are closed only on
            // success.
            mappaInUso = false;
        }
    }

    /**
     * True once at least one URL has been cached; a load error gives false.
     */
    public static boolean isLocalCacheBuilded() {
        boolean res = false;
        try {
            res = getMappa().size() > 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        mappaInUso = false;
        return res;
    }

    /**
     * Throws with the localized download_error message when there is no connected network, so
     * callers can stop before any request.
     */
    public static void checkInternetConnection(Context context) throws InternetConnectionException {
        if (!isNetworkConnected(context)) {
            throw new InternetConnectionException(context.getString(R.string.download_error));
        }
    }

    public static boolean isNetworkConnected() {
        return isNetworkConnected(ApplicationData.APPLICATION);
    }

    /**
     * Connected means an active network that reports isConnected; roaming does not change the
     * result.
     */
    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.isRoaming()) {
            return true;
        }
        return true;
    }

    /**
     * Builds the absolute path of the cached file for a URL from the event directory and its
     * mapped name.
     */
    public static String getFileName(String url) throws Exception {
        String res = buildPath() + getMappa().get(url);
        mappaInUso = false;
        return res;
    }

    /**
     * Drops the loaded map so the next getMappa reloads it from disk, e.g. after the event id has
     * changed.
     */
    public static void init() {
        files = null;
    }

    /**
     * Path of a web archive unpacked under a folder named by its id, e.g. id 42 gives "<event
     * dir>42/index.html".
     */
    public static String getWebArchivePath(long id) {
        return buildPath() + id + "/index.html";
    }

    /**
     * Scarica un file zip e lo scompatta nella directory baseDir
     */
    public static void unzipAndSave(String baseDir, String zip) throws MalformedURLException, ProtocolException {
        if (!zip.startsWith("http")) {
            zip = "https://export.eventapp.example/" + zip;
        }

        // Target folder is created inside the event directory, with any missing parents.
        String basePath = IoUtils.buildPath() + baseDir + "/";
        File dir = new File(basePath);
        if (!dir.exists()) {
            dir.mkdirs();

        }

        try {
            HttpURLConnection con = (HttpURLConnection) new URL(zip).openConnection();
            con.setRequestMethod("GET");
            String cookie = Utility.loadUserPreference(ApplicationData.APPLICATION, "AUTH_COOKIE");
            con.setRequestProperty("Cookie", cookie);

            InputStream is = con.getInputStream();
            ZipInputStream zs = new ZipInputStream(is);
            ZipEntry ze = zs.getNextEntry();
            // Canonical target path with a trailing separator, used to test that each entry stays
            // inside the folder.
            String dirCanonical = dir.getCanonicalPath() + File.separator;

            while (ze != null) {
                // salto le voci che uscirebbero dalla directory di destinazione
                if (!new File(basePath + ze.getName()).getCanonicalPath().startsWith(dirCanonical)) {
                    ze = zs.getNextEntry();
                    continue;
                }
                // Each entry's path is checked above, so any entry whose canonical path falls
                // outside the target folder is skipped and never written.
                if (ze.isDirectory()) {
                    File f = new File(basePath + ze.getName());
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                } else {
                    // e' un file
                    File f = new File(basePath + ze.getName());
                    if (!f.exists()) {
                        f.createNewFile();
                    }

                    FileOutputStream fos = new FileOutputStream(f);
                    byte[] buf = new byte[4096];

                    // zs.read returns at most the current entry's bytes, so this loop copies
                    // exactly one file per entry.
                    int count = zs.read(buf);
                    while (count > 0) {
                        fos.write(buf, 0, count);
                        count = zs.read(buf);
                    }
                    fos.flush();
                    fos.close();

                }

                ze = zs.getNextEntry();
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs on a new thread and reports through the callback on that thread, not the UI thread.
     */
    public static void sendGamificationQRCode(final String filter, final String qrCode, final AsyncCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null filter accepts any code; otherwise the code must equal the filter or
                    // contain it ignoring case, e.g. filter "abc" accepts "XABCY"; a null qrCode
                    // with a non-null filter throws here and goes to notifyError.
                    if (filter == null || qrCode.equalsIgnoreCase(filter) || qrCode.toUpperCase().contains(filter.toUpperCase())) {
                        // il codice corrisponde al filtro
                        String url = "https://" + ApplicationData.ID_EVENTO()
                                + "gamification.eventapp.example/QRRead.ashx?IdUser="
                                + ApplicationData.ID_USER() + "&IdEvento="
                                + ApplicationData.ID_EVENTO() + "&QR="
                                + (qrCode != null ? URLEncoder.encode(qrCode, "UTF-8") : qrCode)
                                + "&QUAVOVEL_LOGGED_USER=" + ApplicationData.USER();
                        String response = Utility.sendRequestGet(url);
                        // The server answers "1" for an accepted code; any other text gives false.
                        callback.notifyComplete(response.equals("1"));
                    } else {
                        callback.notifyComplete(false);
                    }
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        }).start();
    }

}
