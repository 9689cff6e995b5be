package com.raltalix.quavovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.callbacks.DeviceIdReceivedCallback;
import com.garvezo.pushnotifications.dto.PushParams;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raltalix.quavovel.activities.DeaActivity;
import com.raltalix.quavovel.activities.OggettoActivity;
import com.raltalix.quavovel.activities.PdfViewerActivity;
import com.raltalix.quavovel.application.receivers.PushOpened;
import com.raltalix.quavovel.application.receivers.PushReceived;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.models.Oggetto;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.adapters.TypefacedDynamicAdapter;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Helper statici condivisi dalle schermate: identità del device, push, preferenze utente, URL,
 * immagini, font e colori, dialoghi, apertura degli oggetti.
 */
public final class Utility {

    /**
     * Both hosts end with '/', which buildExportUrl and drawableUrl rely on when they append
     * paths.
     */
    private static final String EXPORT_HOST = "https://export.eventhub.example/";
    private static final String PUSH_API_HOST = "https://export.eventhub.example/push/";

    /**
     * Metadata keys ("<campo>@@toolbarPosition", "<campo>@@backButtonVisible") that carry the
     * HtmlActivity extras inside an object's key set.
     */
    private static final String KEY_TOOLBAR_POSITION = "@@toolbarPosition";
    private static final String KEY_BACK_BUTTON_VISIBLE = "@@backButtonVisible";

    /**
     * volatile so an id set on one thread is seen by the others. Two threads may both compute it
     * the first time, from the same sources.
     */
    private static volatile String deviceId;

    private Utility() {
    }

    // ---- identità del device e versioni ----

    /**
     * Works out the device id once: ANDROID_ID, or a name-based UUID of the build when the system
     * gives none, so the value stays the same across launches.
     */
    public static String buildDeviceId(Context ctx) {
        if (deviceId == null) {
            String id = null;
            try {
                // Any failure here falls through to the derived id below.
                id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }
            if (id == null || id.trim().isEmpty()) {
                // Build.FINGERPRINT changes with system updates, so this fallback id changes with
                // them.
                String seed = ctx.getPackageName() + "|" + Build.FINGERPRINT + "|" + Build.MANUFACTURER + "|" + Build.MODEL;
                // getBytes uses the platform default charset. nameUUIDFromBytes is MD5-based, so
                // the same seed always gives the same UUID.
                id = UUID.nameUUIDFromBytes(seed.getBytes()).toString();
            }
            deviceId = id;
        }
        return deviceId;
    }

    public static String getDeviceId(Context ctx) {
        // With a null ctx the application context is used instead.
        if (deviceId == null)
            buildDeviceId(ctx != null ? ctx : ApplicationData.APPLICATION);
        return deviceId;
    }

    public static String getAppVersion(Context ctx) {
        PackageInfo pi = packageInfo(ctx);
        return pi != null && pi.versionName != null ? pi.versionName : "";
    }

    /**
     * versionName (versionCode), e.g. "1.4 (14)".
     */
    public static String getAppFullVersion(Context ctx) {
        PackageInfo pi = packageInfo(ctx);
        if (pi == null)
            return "";
        return (pi.versionName != null ? pi.versionName : "") + " (" + pi.versionCode + ")";
    }

    private static PackageInfo packageInfo(Context ctx) {
        try {
            // Flags 0 is enough: only versionName and versionCode are read.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // ---- push ----

    /**
     * Configures PushParams for the current event and user and starts the push library. Nothing
     * happens without an event or without its push app key.
     */
    public static void initPushProvider(Context ctx) {
        // The callback below outlives the calling screen, so it keeps only the application
        // context.
        final Context appCtx = ctx.getApplicationContext();
        Evento evento = ApplicationData.evento();
        if (evento == null || evento.getOneSignalAppKey() == null || evento.getOneSignalAppKey().trim().isEmpty())
            return;

        final Preferences prefs = Preferences.instance(appCtx);
        long idUser = ApplicationData.ID_USER();
        PushParams.instance()
                .setEventId(ApplicationData.ID_EVENTO())
                .setUserId(idUser)
                .setUDID(getDeviceId(appCtx))
                .setLanguage(ApplicationData.LINGUA)
                .setAppKey(evento.getOneSignalAppKey())
                .setClientKey(evento.getOneSignalRESTKey() != null ? evento.getOneSignalRESTKey() : "")
                .setApiHost(PUSH_API_HOST)
                .setAuthCookie(prefs.authCookie())
                .setPushChannels(buildPushChannel(appCtx))
                .setChatChannel(idUser != 0 ? "chat_" + idUser : "")
                .setPushOpenedCallback(new PushOpened())
                .setPushReceivedCallback(new PushReceived())
                .setDeviceIdReceived(new DeviceIdReceivedCallback() {
                    @Override
                    public void notify(String pushDeviceId) {
                        if (pushDeviceId == null || pushDeviceId.isEmpty())
                            return;
                        // the push player id is what login and logout subscribe the channels with
                        prefs.pushClientDeviceId(pushDeviceId);
                        // The channel list is read from PushParams when the id arrives, not when
                        // this callback is built.
                        if (PushManager.libraryInitialized())
                            PushManager.provider().subscribeChannels(pushDeviceId, PushParams.instance().getPushChannels());
                    }
                });

        // Runs only after every PushParams setting above is in place.
        PushManager.initializeLibrary(appCtx);
    }

    /**
     * Channels of the current state: "evento_<id>" for every device of the event, plus
     * "evento_<id>_gruppo_<g>" for each group of the user. Never null; empty without an event.
     */
    public static List<String> buildPushChannel(Context ctx) {
        List<String> channels = new ArrayList<String>();
        long idEvento = ApplicationData.ID_EVENTO();
        if (idEvento <= 0)
            return channels;

        channels.add("evento_" + idEvento);
        String groups = ApplicationData.GROUPS();
        if (groups != null) {
            // Example: event 12 with GROUPS "3, 0,5,3,," gives evento_12, evento_12_gruppo_3,
            // evento_12_gruppo_5.
            for (String g : groups.split(",")) {
                g = g.trim();
                String channel = "evento_" + idEvento + "_gruppo_" + g;
                // Blank entries and group "0" are skipped, and a repeated group is added once.
                if (!g.isEmpty() && !"0".equals(g) && !channels.contains(channel))
                    channels.add(channel);
            }
        }
        return channels;
    }

    public static void deleteNotification(int androidNotificationId) {
        try {
            // Any failure is ignored, including ApplicationData.APPLICATION not yet being set.
            // Cancelling an id that is not showing does nothing.
            NotificationManager nm = (NotificationManager) ApplicationData.APPLICATION.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(androidNotificationId);
        } catch (Exception e) {
        }
    }

    // ---- preferenze utente (stesso file e stessa cifratura di Preferences) ----

    public static String loadUserPreference(Context ctx, String key) {
        return loadUserPreference(ctx, key, "");
    }

    /**
     * Never null and never throws: a value that cannot be decoded reads as the default.
     */
    public static String loadUserPreference(Context ctx, String key, String defValue) {
        try {
            // Goes through Preferences, so reads match what saveUserPreference writes.
            String value = Preferences.instance(ctx).getString(key, defValue);
            return value != null ? value : defValue;
        } catch (Exception e) {
            return defValue != null ? defValue : "";
        }
    }

    public static void saveUserPreference(Context ctx, String key, String value) {
        Preferences.instance(ctx).putString(key, value);
    }

    // ---- URL e rete ----

    /**
     * Export URL on the content host: TypeDevice, ReleaseParserEngine, IdEvento, Tipo, Lingua,
     * then the extra parameters in their order (an extra with a base name replaces it).
     */
    public static String buildExportUrl(int releaseParserEngine, String tipo, Map<String, String> extraParams) {
        // LinkedHashMap keeps the base parameters first. An extra with an existing key replaces
        // the value in place, and new keys follow in the caller's order.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("TypeDevice", "Android");
        params.put("ReleaseParserEngine", String.valueOf(releaseParserEngine));
        params.put("IdEvento", String.valueOf(ApplicationData.ID_EVENTO()));
        params.put("Tipo", tipo);
        params.put("Lingua", ApplicationData.LINGUA);
        if (extraParams != null)
            params.putAll(extraParams);

        StringBuilder url = new StringBuilder(EXPORT_HOST + "Export.ashx?");
        String sep = "";
        for (Map.Entry<String, String> p : params.entrySet()) {
            // Values are appended as given, with no URL encoding; callers pass values already safe
            // for a query string. Example: buildExportUrl(3, "News", {Lingua=en, Page=2}) for
            // event 12 gives
            // "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=12&Tipo=News&Lingua=en&Page=2".
            url.append(sep).append(p.getKey()).append('=').append(p.getValue());
            sep = "&";
        }
        return url.toString();
    }

    /**
     * Sets the query parameter name (matched ignoring case) to value, URL-encoded: an existing
     * value is replaced, otherwise the parameter is appended; any #fragment stays last.
     */
    public static String checkUrlParameters(String url, String name, String value) {
        if (url == null || name == null || name.isEmpty())
            return url;

        String fragment = "";
        // The fragment is cut off first so a '?' or '&' inside it is not taken for query syntax.
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }

        String param;
        try {
            // Example: "a?x=1&Page=2&page=3#top" with name "page" and value "a b" gives
            // "a?x=1&page=a+b#top". The replaced parameter takes the case of name.
            param = name + "=" + URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException. UTF-8 is always available, so the
            // raw value is only a formal fallback.
            param = name + "=" + value;
        }

        int q = url.indexOf('?');
        if (q < 0)
            return url + "?" + param + fragment;

        StringBuilder query = new StringBuilder();
        boolean found = false;
        for (String part : url.substring(q + 1).split("&")) {
            // Empty parts left by "&&" or a trailing '&' are dropped.
            if (part.isEmpty())
                continue;
            int eq = part.indexOf('=');
            String key = eq >= 0 ? part.substring(0, eq) : part;
            if (key.equalsIgnoreCase(name)) {
                // Later copies of the same name are dropped, so it appears only once.
                if (found)
                    continue;
                part = param;
                found = true;
            }
            if (query.length() > 0)
                query.append('&');
            query.append(part);
        }
        if (!found) {
            if (query.length() > 0)
                query.append('&');
            query.append(param);
        }
        // Keeps everything up to and including '?'. "a?" becomes "a?" followed by the parameter.
        return url.substring(0, q + 1) + query + fragment;
    }

    /**
     * Plain GET; the trimmed body, or "" on any failure.
     */
    public static String sendRequestGet(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");
            // getInputStream throws for error statuses, so those return "" before any read.
            if (con.getResponseCode() >= 400)
                return "";
            InputStream is = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            is.close();
            // Always decoded as UTF-8, whatever charset the response declares.
            return new String(out.toByteArray(), "UTF-8").trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    // ---- immagini, file, QR ----

    /**
     * Download URL of a CMS image: a relative path goes under the content host, an absolute URL
     * stays as it is; "" for an empty path.
     */
    public static String drawableUrl(String path) {
        if (path == null || path.trim().isEmpty())
            return "";
        path = path.trim();
        // The "http" prefix also covers "https".
        if (path.toLowerCase(Locale.US).startsWith("http"))
            return path;
        // Strips every leading slash so the host's own '/' is not doubled: "/img/a.png" becomes
        // the host followed by "img/a.png".
        while (path.startsWith("/"))
            path = path.substring(1);
        return EXPORT_HOST + path;
    }

    /**
     * The variant only changes how createDrawable decodes the image, so every variant has the
     * same URL (and the same cache entry).
     */
    public static String drawableUrl(String path, int variant) {
        return drawableUrl(path);
    }

    public static Drawable createDrawable(String path) throws Exception {
        return createDrawable(path, 1);
    }

    /**
     * Fetches the image through the IoUtils cache and decodes it. variant is the reduction:
     * 1 full size, 2 half width and height (backgrounds, thumbnails). Throws when the image
     * cannot be had, never returns null.
     */
    public static Drawable createDrawable(String path, int variant) throws Exception {
        String url = drawableUrl(path, variant);
        if (url.isEmpty())
            throw new IllegalArgumentException("Empty image path");

        byte[] data = IoUtils.getFile(url);
        if (data == null || data.length == 0)
            throw new IOException("Image not available: " + url);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inSampleSize 2 decodes at half width and height, a quarter of the pixels. The decoder
        // rounds to a power of two, so 3 acts like 2. Values below 1 become 1.
        opts.inSampleSize = Math.max(1, variant);
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (bmp == null)
            throw new IOException("Not an image: " + url);

        // Without the application, system resources are used; their density may differ from the
        // app's.
        Resources res = ApplicationData.APPLICATION != null ? ApplicationData.APPLICATION.getResources() : Resources.getSystem();
        return new BitmapDrawable(res, bmp);
    }

    public static String getContentType(String fileName) {
        String ext = extension(fileName);
        if ("pdf".equals(ext))
            return "application/pdf";
        String type = ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "*/*";
    }

    public static boolean isUrlImage(String url) {
        String ext = extension(url);
        return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")
                || ext.equals("bmp") || ext.equals("webp");
    }

    public static boolean isUrlPdf(String url) {
        return extension(url).equals("pdf");
    }

    public static boolean isUrlVideo(String url) {
        String ext = extension(url);
        return ext.equals("mp4") || ext.equals("m4v") || ext.equals("3gp") || ext.equals("mov")
                || ext.equals("avi") || ext.equals("mkv") || ext.equals("webm");
    }

    /**
     * Lower-case extension of the path part (query and fragment ignored), "" when none.
     */
    private static String extension(String url) {
        if (url == null)
            return "";
        int cut = url.length();
        int q = url.indexOf('?');
        if (q >= 0)
            cut = q;
        int h = url.indexOf('#');
        if (h >= 0 && h < cut)
            cut = h;
        String path = url.substring(0, cut);
        int dot = path.lastIndexOf('.');
        // A dot before the last '/' belongs to a directory, not the file. "/a.b/file?x=y.pdf"
        // gives "", while "/docs/Guide.PDF?v=2" gives "pdf" and "file." gives "".
        if (dot < 0 || dot < path.lastIndexOf('/'))
            return "";
        return path.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * QR code of the logged-in user's badge code, three quarters of the shorter screen side;
     * null without a user or a code.
     */
    public static Bitmap generateMyQrCode(Context ctx) {
        EvtUser user = ApplicationData.USER_FULL();
        if (user == null || user.getQrCode().isEmpty())
            return null;

        Point size = getDisplaySize(ctx instanceof Activity ? (Activity) ctx : null);
        // Example: a 1080x1920 screen gives a 810 px square.
        int side = Math.min(size.x, size.y) * 3 / 4;
        // Fallback for a size of 0.
        if (side <= 0)
            side = 480;

        try {
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A one-module margin lets the code fill more of the bitmap.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(user.getQrCode(), BarcodeFormat.QR_CODE, side, side, hints);

            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Row-major layout, as setPixels expects with stride w.
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // Sized from the matrix, not from side, because the encoder may return a different
            // size.
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, w, 0, 0, w, h);
            return bmp;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- metriche dello schermo (act può essere null) ----

    private static DisplayMetrics displayMetrics(Activity act) {
        // The activity first, then the application, then system resources, which carry no app
        // configuration.
        if (act != null)
            return act.getResources().getDisplayMetrics();
        if (ApplicationData.APPLICATION != null)
            return ApplicationData.APPLICATION.getResources().getDisplayMetrics();
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float getDensity(Activity act) {
        return displayMetrics(act).density;
    }

    /**
     * Screen size in pixels (x width, y height).
     */
    @SuppressWarnings("deprecation")
    public static Point getDisplaySize(Activity act) {
        Point p = new Point();
        if (act != null) {
            act.getWindowManager().getDefaultDisplay().getSize(p);
        } else {
            DisplayMetrics dm = displayMetrics(null);
            p.set(dm.widthPixels, dm.heightPixels);
        }
        return p;
    }

    // ---- font e colori ----

    /**
     * Gives every TextView under root the app font: bold for titles (tag ending in "@@titolo")
     * and bold text, normal for the rest. FontAwesome icons keep their font; a missing font
     * leaves the view as it is.
     */
    public static void setAppFont(ViewGroup root, Context ctx) {
        if (root == null)
            return;
        // The fonts are looked up once for the whole tree.
        Typeface awesome = FontSettings.getFontAwesome();
        Typeface normal = FontSettings.getFontNormal();
        Typeface bold = FontSettings.getFontBold();
        setAppFont(root, awesome, normal, bold);
    }

    private static void setAppFont(ViewGroup vg, Typeface awesome, Typeface normal, Typeface bold) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup) {
                setAppFont((ViewGroup) v, awesome, normal, bold);
            } else if (v instanceof TextView) {
                TextView tv = (TextView) v;
                Typeface current = tv.getTypeface();
                // Compared by identity: only views holding this exact FontAwesome Typeface are
                // skipped.
                if (awesome != null && current == awesome)
                    continue;
                boolean titolo = tv.getTag() instanceof String && ((String) tv.getTag()).endsWith("@@titolo");
                // current == bold keeps a view this method already made bold as bold on a later
                // pass, e.g. on recycled list rows.
                boolean isBold = titolo || (bold != null && current == bold) || (current != null && current.isBold());
                Typeface font = isBold ? bold : normal;
                // A missing font leaves the view unchanged.
                if (font != null)
                    tv.setTypeface(font);
            }
        }
    }

    public static void setTextViewTypeface(TextView tv) {
        Typeface font = FontSettings.getFontNormal();
        if (tv == null || font == null)
            return;
        Typeface current = tv.getTypeface();
        // Passing the current style keeps bold or italic. Android synthesizes the style when the
        // font lacks it.
        tv.setTypeface(font, current != null ? current.getStyle() : Typeface.NORMAL);
    }

    public static void setTextViewColor(TextView tv, int color) {
        if (tv != null)
            tv.setTextColor(color);
    }

    /**
     * Sets the colour of every TextView under vg, icons included.
     */
    public static void setViewGroupTextColor(ViewGroup vg, int color) {
        if (vg == null)
            return;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup)
                setViewGroupTextColor((ViewGroup) v, color);
            else if (v instanceof TextView)
                ((TextView) v).setTextColor(color);
        }
    }

    // ---- toast, dialoghi, errori, permessi ----

    public static void showToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context ctx, int msgResId) {
        Toast.makeText(ctx, msgResId, Toast.LENGTH_LONG).show();
    }

    public static void showAlert(Context ctx, String msg) {
        showAlert(ctx, null, msg, null);
    }

    public static void showAlert(Context ctx, int msgResId) {
        showAlert(ctx, null, ctx.getString(msgResId), null);
    }

    public static void showAlert(Context ctx, int msgResId, DialogInterface.OnClickListener onOk) {
        showAlert(ctx, null, ctx.getString(msgResId), onOk);
    }

    /**
     * One-button dialog; a null title shows the app name, a null onOk just closes it.
     */
    public static void showAlert(Context ctx, String title, String msg, DialogInterface.OnClickListener onOk) {
        // ctx must be an Activity that can show windows, and the call must run on the UI thread.
        new AlertDialog.Builder(ctx)
                .setTitle(title != null ? title : ctx.getString(R.string.app_name))
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    /**
     * Confirm dialog (OK / Cancel) with the message msgResId; a non-null text adds an input field
     * (id android.R.id.edit) holding it.
     */
    public static void showInputDialog(Context ctx, int msgResId, String text,
                                       DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setTitle(R.string.app_name)
                .setMessage(msgResId)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onCancel);
        if (text != null) {
            EditText et = new EditText(ctx);
            // The fixed id lets onOk read the field with ((AlertDialog)
            // dialog).findViewById(android.R.id.edit).
            et.setId(android.R.id.edit);
            et.setText(text);
            builder.setView(et);
        }
        builder.show();
    }

    /**
     * The usual "please wait" dialog, already shown; indeterminate is its progress style.
     */
    public static ProgressDialog showWaitDialog(Context ctx, boolean indeterminate) {
        // Returned already showing; the caller must dismiss it.
        return ProgressDialog.show(ctx, ctx.getString(R.string.app_name), ctx.getString(R.string.please_wait), indeterminate);
    }

    /**
     * Logs the error to log.txt and tells the user: its message, or the connection error text.
     */
    public static void traceAndNotifyError(Context ctx, Exception e) {
        e.printStackTrace();
        QuavovelLogUtils.trace(ctx, e.getClass().getName() + ": " + e.getMessage());
        String msg = e.getMessage();
        if (msg == null || msg.trim().isEmpty())
            msg = ctx.getString(R.string.download_error);
        showAlert(ctx, msg);
    }

    /**
     * True when every permission is granted; otherwise asks for all the missing ones at once
     * with requestCode and returns false.
     */
    public static boolean checkPermissions(Activity act, int requestCode, String... permissions) {
        // Before API 23 permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        List<String> missing = new ArrayList<String>();
        for (String p : permissions) {
            if (act.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        }
        if (missing.isEmpty())
            return true;
        // The answer arrives in the activity's onRequestPermissionsResult with requestCode. false
        // here means "not yet", not "denied".
        act.requestPermissions(missing.toArray(new String[missing.size()]), requestCode);
        return false;
    }

    // ---- apertura degli oggetti ----

    /**
     * TOOLBAR_POSITION extra for HtmlActivity from the object's "<campo>@@toolbarPosition" key
     * ("top", "bottom", "none"); null (HtmlActivity's bottom) when absent.
     */
    public static String getHtmlToolbarPositionFromObjKeySet(Map<String, Object> obj) {
        Object value = metadata(obj, KEY_TOOLBAR_POSITION);
        if (value == null || value.toString().trim().isEmpty())
            return null;
        // Lower-cased so "Top" and "TOP" are read as "top".
        return value.toString().trim().toLowerCase(Locale.US);
    }

    public static String getHtmlToolbarPositionFromObjKeySet(Oggetto obj) {
        return getHtmlToolbarPositionFromObjKeySet(mapOf(obj));
    }

    /**
     * BACK_BUTTON_VISIBLE extra from the object's "<campo>@@backButtonVisible" key: "N" for
     * N/false/0, else "S". Never null.
     */
    public static String getBackButtonVisibleFromObjKeySet(Map<String, Object> obj) {
        Object value = metadata(obj, KEY_BACK_BUTTON_VISIBLE);
        if (value != null) {
            String v = value.toString().trim();
            // "false", "0" and "n" give "N"; "no" or any other value gives "S".
            if (v.equalsIgnoreCase("N") || v.equalsIgnoreCase("false") || v.equals("0"))
                return "N";
        }
        return "S";
    }

    public static String getBackButtonVisibleFromObjKeySet(Oggetto obj) {
        return getBackButtonVisibleFromObjKeySet(mapOf(obj));
    }

    private static Object metadata(Map<String, Object> obj, String suffix) {
        if (obj == null)
            return null;
        String lower = suffix.toLowerCase(Locale.US);
        // Example: a key "Testo@@ToolbarPosition" matches. When several fields carry the suffix,
        // the map's iteration order decides which value is used.
        for (Map.Entry<String, Object> e : obj.entrySet()) {
            if (e.getKey() != null && e.getKey().toLowerCase(Locale.US).endsWith(lower))
                return e.getValue();
        }
        return null;
    }

    /**
     * The object's full map (with its "@@" keys, which Oggetto leaves out), found by its Id.
     */
    private static Map<String, Object> mapOf(Oggetto obj) {
        if (obj == null)
            return null;
        // A missing or non-numeric Id reads as 0 and gives null.
        long id = toLong(obj.attrValueByName("Id"));
        return id > 0 ? ApplicationData.findOggetto(id) : null;
    }

    /**
     * Adds to container a ListView of the objects, with a TypefacedDynamicAdapter whose rows get
     * the app font. clickable: a tap opens the row's object; wrapContent: the list is as tall as
     * its rows instead of filling the container.
     */
    public static ListView buildObjectList(final Activity act, LinearLayout container, List<Map<String, Object>> oggetti,
                                           final long idTipoOggetto, boolean clickable, boolean wrapContent) {
        ListView lv = new ListView(act);
        lv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                wrapContent ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT));
        // A transparent cache colour hint stops the list painting a solid colour over the
        // background while scrolling.
        lv.setCacheColorHint(Color.TRANSPARENT);

        // new Handler() binds to the calling thread's Looper, so this method must run on the UI
        // thread.
        TypefacedDynamicAdapter adapter = new TypefacedDynamicAdapter(act, oggetti, new Handler()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Applied on every getView because recycled rows are reused views.
                if (row instanceof ViewGroup)
                    setAppFont((ViewGroup) row, act);
                return row;
            }
        };
        lv.setAdapter(adapter);

        if (clickable) {
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    // The adapter holds the Maps passed in oggetti, so each item is one of them.
                    openListItem(act, (Map<String, Object>) parent.getItemAtPosition(position), idTipoOggetto);
                }
            });
        }

        // container must be a LinearLayout, to match the LinearLayout.LayoutParams set above.
        container.addView(lv);
        return lv;
    }

    /**
     * A list row: group headers do nothing, a bookmarked document (Id 0 with "fabipdf") opens
     * the PDF viewer, any other row opens its object.
     */
    private static void openListItem(Activity act, Map<String, Object> obj, long idTipoOggetto) {
        // Rows with "gruppo" are section headers.
        if (obj == null || obj.get("gruppo") != null)
            return;
        long id = toLong(obj.get("Id"));
        // A non-numeric Id also counts as 0 here.
        if (id <= 0 && obj.get("fabipdf") != null) {
            Intent i = new Intent(act, PdfViewerActivity.class);
            i.putExtra("pdf", obj.get("fabipdf").toString());
            i.putExtra("titolo", obj.get("titolo") != null ? obj.get("titolo").toString() : "");
            act.startActivity(i);
        } else if (id > 0) {
            listViewOggettiItemClick(act, id, idTipoOggetto);
        }
    }

    /**
     * Opens an object as a module holding only that object would open from Home (DeaActivity's
     * createIntentForTO and avviaActivity, login first when the module requires it), and records
     * the LIST stat with idTipoOggetto (the list's module, 0 if none) as owner. An object whose
     * module is unknown opens in OggettoActivity.
     */
    public static void listViewOggettiItemClick(Activity act, long idOggetto, long idTipoOggetto) {
        Map<String, Object> obj = ApplicationData.findOggetto(idOggetto);
        if (obj == null)
            return;

        TipoOggetto to = null;
        // The object's own module comes first; the list's module is used only when it is missing
        // or unknown.
        long idTo = toLong(obj.get("IdTipoOggetto"));
        if (idTo > 0)
            to = ApplicationData.findTipoOggetto(idTo);
        if (to == null && idTipoOggetto > 0)
            to = ApplicationData.findTipoOggetto(idTipoOggetto);

        // Built before the branch. On the DeaActivity path it is handed to avviaActivity;
        // otherwise it is added here.
        Statistica stat = new Statistica(act, idOggetto, StatsManager.StatsType.LIST, idTipoOggetto, StatsManager.StatsType.MODULO);

        // Any other activity opens OggettoActivity even when the module is known.
        if (to != null && act instanceof DeaActivity) {
            DeaActivity dea = (DeaActivity) act;
            Intent i = DeaActivity.createIntentForTO(null, dea, moduleOf(to, obj));
            DeaActivity.avviaActivity(dea, stat, to, i);
        } else {
            StatsManager.getInstance().addStats(stat);
            Intent i = new Intent(act, OggettoActivity.class);
            i.putExtra("IdOggetto", idOggetto);
            act.startActivity(i);
        }
    }

    /**
     * A copy of the module that holds only obj, for the dispatcher's one-object rules.
     */
    private static TipoOggetto moduleOf(TipoOggetto to, Map<String, Object> obj) {
        TipoOggetto single = new TipoOggetto();
        single.setId(to.getId());
        single.setIdFunzione(to.getIdFunzione());
        single.setIdTipoOggetto(to.getIdTipoOggetto());
        single.setNomeTipoOggetto(to.getNomeTipoOggettoOrg());
        single.setTipoBaseTipoOggetto(to.getTipoBaseTipoOggetto());
        single.setOrdine(to.getOrdine());
        single.setDescrizione(to.getDescrizione());
        single.setLabelTipoOggetto(to.getLabelTipoOggetto());
        single.setLabel(to.getLabel());
        single.setTag(to.getTag());
        single.setRating(to.isRating());
        single.setMostraHeader(to.isMostraHeader());
        // A mutable copy, so changes to this list never reach the original module or a fixed-size
        // singleton list.
        single.setOggetti(new ArrayList<Map<String, Object>>(Collections.singletonList(obj)));
        return single;
    }

    /**
     * Details of a bookable check-in session: when, where and the booking period.
     */
    public static void showBookingSessionView(Activity act, long idSessione) {
        SessioneCheckin sc = ApplicationData.findSessioneCheckin(idSessione);
        if (sc == null) {
            showAlert(act, R.string._004);
            return;
        }

        // The session's own dates win over the record's dates.
        Date start = sc.getSessione_ValidoDal() != null ? sc.getSessione_ValidoDal() : sc.getValidoDal();
        Date end = sc.getSessione_ValidoAl() != null ? sc.getSessione_ValidoAl() : sc.getValidoAl();

        StringBuilder msg = new StringBuilder();
        if (start != null) {
            msg.append(QuavovelDateUtils.formatDateTime(act, start, false));
            // Only the end time is shown, and only when the end is after the start.
            if (end != null && end.after(start))
                msg.append(" - ").append(QuavovelDateUtils.formatTime(act, end, false));
        }
        if (sc.getLocation() != null && !sc.getLocation().trim().isEmpty()) {
            if (msg.length() > 0)
                msg.append("\n");
            msg.append(act.getString(R.string.utility_booking_location)).append(": ")
                    .append(Html.fromHtml(sc.getLocation()).toString().trim());
        }
        // Shown only for bookable sessions that have both booking dates.
        if (sc.isBooking() && sc.getBooking_ValidoDal() != null && sc.getBooking_ValidoAl() != null) {
            if (msg.length() > 0)
                msg.append("\n\n");
            msg.append(act.getString(R.string.utility_booking_period,
                    QuavovelDateUtils.formatDateTime(act, sc.getBooking_ValidoDal(), false),
                    QuavovelDateUtils.formatDateTime(act, sc.getBooking_ValidoAl(), false)));
        }

        String title = sc.getNome() != null ? Html.fromHtml(sc.getNome()).toString().trim() : null;
        // An empty name gets the app name as title.
        showAlert(act, title != null && !title.isEmpty() ? title : null, msg.toString(), null);
    }

    // ---- testi e date ----

    /**
     * Replaces [[[name]]], [[[surname]]] (from user, "" without one) and [[[event_name]]]. Never
     * null.
     */
    public static String replaceUserVars(Context ctx, EvtUser user, String text) {
        if (text == null)
            return "";
        Evento evento = ApplicationData.evento();
        // Placeholders are case-sensitive, and every occurrence is replaced.
        return text.replace("[[[name]]]", user != null ? nonNull(user.getNome()) : "")
                .replace("[[[surname]]]", user != null ? nonNull(user.getCognome()) : "")
                .replace("[[[event_name]]]", evento != null ? nonNull(evento.getDenominazione()) : "");
    }

    /**
     * "José" becomes "Jose".
     */
    public static String stripAccent(String s) {
        if (s == null)
            return "";
        // NFD splits letters from their combining marks, which are then removed. Letters with no
        // decomposition, such as "ø", stay as they are.
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Midnight (local time) of the same day.
     */
    public static Date truncDate(Date d) {
        // Uses the default time zone. d must not be null, unlike dammiAnno.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Year of the date, 0 for null.
     */
    public static int dammiAnno(Date d) {
        if (d == null)
            return 0;
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.YEAR);
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }

    private static long toLong(Object o) {
        if (o instanceof Number)
            return ((Number) o).longValue();
        if (o != null) {
            try {
                // "12 " gives 12, while "12.0" or "abc" fall through to 0.
                return Long.parseLong(o.toString().trim());
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }
}
