package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.raltalix.quavovel.Avvio;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ShadowPdfProcessor;
import com.raltalix.quavovel.domain.models.EvtGalleryItem;
import com.raltalix.quavovel.domain.models.SessioneCheckin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.zip.ZipFile;

/**
 * J14 media, J15 web modules, J16 credits, session calendar, light show and my QR badge, from the
 * launcher through the app's screens on the server stand-in's data.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaWebJobsTest {

    private static final String SITO = "https://cms.eventhost.example/web/542/sito.html";

    /** J14: photo gallery module and image viewer, Flickr stream, an object's video. */
    @Test
    public void media() throws Exception {
        Avvio avvio = new Avvio();
        HomeActivity home = avvio.avvia(HomeActivity.class);

        // the galleries of the module, then the photos of "Day 1"
        avvio.tocca("Photos");
        Activity galleria = avvio.tocca("Day 1");
        GridView foto = (GridView) galleria.findViewById(R.id.gvFoto);
        // Titles come in the adapter's order, so the check covers the order as well as the
        // content.
        assertEquals(Arrays.asList("Arrivals", "Plenary"), titoli(foto.getAdapter()));
        // Tapping the second cell opens the viewer on that photo: two pages, with current index 1.
        ImageViewActivity viewer = (ImageViewActivity) avvio.tocca(foto.getChildAt(1));
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.vpImmagini)).getAdapter().getCount());
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.vpImmagini)).getCurrentItem());
        assertEquals("https://export.eventhub.example/img/galleria/foto2.jpg", viewer.getIntent().getStringExtra("image"));

        // the Flickr search of the module's NSID and TAGS: the two photos tagged opc2018
        Activity media = avvio.tocca(Avvio.vista(home, "Media"));
        Activity flickr = avvio.tocca("Flickr");
        GridView stream = (GridView) flickr.findViewById(R.id.gallery);
        assertEquals(2, stream.getAdapter().getCount());
        viewer = (ImageViewActivity) avvio.tocca(stream.getChildAt(1));
        assertEquals("https://farm2.static.flickr.com/7002/29180002_f6a7b8c9d0_b.jpg", viewer.getIntent().getStringExtra("image"));
        // "urls" carries the whole stream in grid order so the pager can move between photos;
        // "image" is the one tapped.
        assertArrayEquals(new String[] { "https://farm1.static.flickr.com/7001/29180001_a1b2c3d4e5_b.jpg",
                "https://farm2.static.flickr.com/7002/29180002_f6a7b8c9d0_b.jpg" }, viewer.getIntent().getStringArrayExtra("urls"));
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.vpImmagini)).getCurrentItem());

        // the video of an object, played from the document host
        avvio.tocca(Avvio.vista(media, "Video"));
        Activity video = avvio.tocca("Guarda il video");
        assertTrue(video instanceof VideoViewActivity);
        assertEquals("https://export.eventhost.example/video/542/benvenuto.mp4",
                shadowOf((VideoView) video.findViewById(R.id.vvVideo)).getVideoPath());
    }

    /** J15: a web page with the user's parameters, its toolbar, links and upload; a web archive; a PDF. */
    @Test
    @Config(shadows = ShadowPdfProcessor.class)
    public void moduliWeb() throws Exception {
        Avvio avvio = new Avvio();
        avvio.avvia(HomeActivity.class);

        Activity web = avvio.tocca("Web");
        HtmlActivity sito = (HtmlActivity) avvio.tocca("Event website");
        WebView wv = (WebView) sito.findViewById(R.id.web_view);
        Uri caricato = Uri.parse(shadowOf(wv).getLastLoadedUrl());
        assertTrue(caricato.toString().startsWith(SITO + "?"));
        assertEquals("542", caricato.getQueryParameter("IdEvento"));
        // This test has no login, so the user id goes as "0", but the device id must still be
        // filled.
        assertEquals("0", caricato.getQueryParameter("QUAVOVEL_LOGGED_USER_ID"));
        assertFalse(caricato.getQueryParameter("UDID").isEmpty());
        // DEVICEWIDTH carries the screen width in pixels.
        assertEquals(String.valueOf(sito.getResources().getDisplayMetrics().widthPixels), caricato.getQueryParameter("DEVICEWIDTH"));
        assertEquals(View.VISIBLE, sito.findViewById(R.id.toolbar_html).getVisibility());
        // the pages load from now on (onPageFinished)
        shadowOf(wv).performSuccessfulPageLoadClientCallbacks();

        // the page's links: PDF, image and video open their viewers, the QR link the scanner,
        // whose code is loaded with the user's parameters
        ShadowActivity pagina = shadowOf(sito);
        // shouldOverrideUrlLoading must return true, meaning the app takes these links instead of
        // loading them in the WebView.
        Intent i = link(wv, "https://export.eventhub.example/doc/542/programma.pdf");
        assertEquals(PdfViewerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://export.eventhub.example/doc/542/programma.pdf", i.getStringExtra("pdf"));
        i = link(wv, "https://export.eventhub.example/img/piantina.png");
        assertEquals(ImageViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://export.eventhub.example/img/piantina.png", i.getStringExtra("image"));
        i = link(wv, "https://export.eventhub.example/video/542/benvenuto.mp4");
        assertEquals(VideoActivity.class.getName(), i.getComponent().getClassName());
        link(wv, "https://m.eventhost.example/oggetto.aspx?IdOggetto=3014&filtro=OPC2018");
        ShadowActivity.IntentForResult scanner = pagina.getNextStartedActivityForResult();
        // The scanner is started for result with code 101 and takes its filter from the link's
        // filtro parameter.
        assertEquals(101, scanner.requestCode);
        assertEquals("OPC2018", scanner.intent.getStringExtra("filtro"));
        // The scanned URL already has a query, so the user's parameters are appended with "&"
        // rather than "?".
        pagina.receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("data", "https://m.eventhost.example/premio.aspx?c=7"));
        caricato = Uri.parse(shadowOf(wv).getLastLoadedUrl());
        assertTrue(caricato.toString().startsWith("https://m.eventhost.example/premio.aspx?c=7&QUAVOVEL_LOGGED_USER="));
        assertEquals("542", caricato.getQueryParameter("IdEvento"));
        // a link to another site that names the event's host gets none of the user's parameters
        link(wv, "https://www.partner.example/news.html?via=cms.eventhost.example");
        assertEquals("https://www.partner.example/news.html?via=cms.eventhost.example", shadowOf(wv).getLastLoadedUrl());

        // a file input of the page: permissions, then a picture from the gallery goes to the form
        final List<Uri> scelti = new ArrayList<Uri>();
        // Called directly, as the WebView would for a file input accepting images. The callback
        // collects what the form receives.
        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                scelti.addAll(Arrays.asList(value));
            }
        }, new Selettore("image/*"));
        consenti(sito);
        // In this dialog the neutral button is the gallery, and its request is the next one
        // started for result.
        Avvio.rispondi(AlertDialog.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult galleria = pagina.getNextStartedActivityForResult();
        Uri immagine = Uri.parse("content://media/external/images/media/42");
        pagina.receiveResult(galleria.intent, Activity.RESULT_OK, new Intent().setData(immagine));
        // The picked Uri reaches the callback exactly once, unchanged.
        assertEquals(Arrays.asList(immagine), scelti);

        // the web archive, unzipped at the start under the object's id
        HtmlActivity mappa = (HtmlActivity) avvio.tocca(Avvio.vista(web, "Interactive map"));
        String url = shadowOf((WebView) mappa.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The archive is unpacked into a directory named after the object id 3015, and the page is
        // loaded from local storage.
        assertTrue(url, url.startsWith("file://") && url.endsWith("/3015/index.html"));
        ZipFile zip = new ZipFile("stubs/server/data/files/web/542/mappa.zip");
        try {
            // The entry's recorded size sizes the buffer, and readFully reads exactly that many
            // bytes. The comparison is therefore on the whole file.
            byte[] atteso = new byte[(int) zip.getEntry("index.html").getSize()];
            new DataInputStream(zip.getInputStream(zip.getEntry("index.html"))).readFully(atteso);
            assertArrayEquals(atteso, Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()));
            // A sibling file shows that the whole archive is unpacked, not only the start page.
            assertTrue(new File(Uri.parse(url).getPath()).getParentFile().toPath().resolve("style.css").toFile().isFile());
        } finally {
            zip.close();
        }

        // a web module without a tag whose address is a PDF: the viewer opens it
        Activity pdf = avvio.tocca(Avvio.vista(web, "Programme in PDF"));
        assertTrue(String.valueOf(pdf), pdf instanceof PdfViewerActivity);
        // urlDocumento turns the extra back into the document address before the comparison.
        assertEquals("https://export.eventhub.example/doc/542/programma.pdf", PdfViewerActivity.urlDocumento(pdf.getIntent().getStringExtra("pdf")));
    }

    /**
     * J15, the camera page with the finger mask that another event's web module opens: with the
     * camera refused there is no preview, and its capture and switch buttons leave it as it is.
     */
    @Test
    public void improntaSenzaFotocamera() throws Exception {
        Avvio avvio = new Avvio();
        HomeActivity home = avvio.avvia(HomeActivity.class);
        Activity impronta = avvio.apri(new Intent(home, OverlayAlleanzaActivity.class));
        ShadowActivity.PermissionsRequest richiesta = shadowOf(impronta).getLastRequestedPermission();
        // the system's permission dialog, refused
        shadowOf(impronta).getNextStartedActivityForResult();
        // The permission request also lands in the application's queue of started activities.
        // Clearing it keeps it from being taken for a screen the app opened.
        shadowOf(impronta.getApplication()).clearNextStartedActivities();
        int[] esiti = new int[richiesta.requestedPermissions.length];
        Arrays.fill(esiti, PackageManager.PERMISSION_DENIED);
        impronta.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions, esiti);

        // tocca returns the top activity, so getting the same instance back means neither button
        // started anything.
        assertTrue(avvio.tocca(impronta.findViewById(R.id.capture_button_layout)) == impronta);
        assertTrue(avvio.tocca(impronta.findViewById(R.id.switch_button_layout)) == impronta);
        assertFalse(impronta.isFinishing());
    }

    /**
     * J15, issue 9: the social wall's my-posts filter, set by the event with ?UPO=1, recognised
     * and toggled in both forms (?UPO=1 and &UPO=1) of the URL with the user's parameters.
     */
    @Test
    public void bachecaSocialFiltroMieiPost() throws Exception {
        Avvio avvio = new Avvio();
        avvio.avvia(HomeActivity.class);

        avvio.tocca("Social");
        HtmlActivity bacheca = (HtmlActivity) avvio.accedi("laura.verdi", "Laura2018!");
        WebView wv = (WebView) bacheca.findViewById(R.id.web_view);
        TextView filtro = (TextView) bacheca.findViewById(R.id.button_extra);
        String url = shadowOf(wv).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://cms.eventhost.example/social/wall.aspx?UPO=1&QUAVOVEL_LOGGED_USER=laura.verdi&"));
        assertEquals("1001", Uri.parse(url).getQueryParameter("QUAVOVEL_LOGGED_USER_ID"));
        assertEquals(bacheca.getString(R.string.fa_user), filtro.getText().toString());
        // the pages load from now on (onPageFinished)
        shadowOf(wv).performSuccessfulPageLoadClientCallbacks();

        // all posts
        avvio.tocca(filtro);
        url = shadowOf(wv).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://cms.eventhost.example/social/wall.aspx?QUAVOVEL_LOGGED_USER=laura.verdi&"));
        assertFalse(url, url.toUpperCase().contains("UPO=1"));
        assertEquals(bacheca.getString(R.string.fa_users), filtro.getText().toString());

        // my posts again
        avvio.tocca(filtro);
        url = shadowOf(wv).getLastLoadedUrl();
        assertTrue(url, url.endsWith("&UPO=1"));
        assertEquals(bacheca.getString(R.string.fa_user), filtro.getText().toString());
    }

    /**
     * J16: credits from the drawer, the session calendar's sessions of a day, the light show
     * configured by its own module's entry (issue 9), my QR badge after the login.
     */
    @Test
    public void creditsCalendarioLuciQr() throws Exception {
        Avvio avvio = new Avvio();
        HomeActivity home = avvio.avvia(HomeActivity.class);

        avvio.menu();
        Activity credits = avvio.tocca("Credits");
        ListView righe = (ListView) ((ViewGroup) credits.findViewById(R.id.llCreditsBody)).getChildAt(0);
        assertEquals(1, righe.getAdapter().getCount());
        assertEquals(3032L, ((Map<?, ?>) righe.getAdapter().getItem(0)).get("Id"));
        assertEquals("Versione 1.0 (1)", ((TextView) credits.findViewById(R.id.tvVersione)).getText().toString());

        // back to May 2018, the sessions of the 10th by start time
        Activity calendario = avvio.tocca(Avvio.vista(home, "Session calendar"));
        Calendar oggi = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so MAY is 4. From March 2020 this gives 24 + 2 - 4 = 22
        // presses back to May 2018; before May 2018 the result is negative and the loop does not
        // run.
        int mesi = (oggi.get(Calendar.YEAR) - 2018) * 12 + oggi.get(Calendar.MONTH) - Calendar.MAY;
        for (int m = 0; m < mesi; m++)
            calendario.findViewById(R.id.btnBack).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        avvio.attendi();
        assertTrue(((TextView) calendario.findViewById(R.id.currentMonth)).getText().toString().endsWith(" 2018"));
        avvio.tocca("10");
        Adapter sessioni = ((ListView) calendario.findViewById(R.id.lvSessioni)).getAdapter();
        List<String> nomi = new ArrayList<String>();
        for (int s = 0; s < sessioni.getCount(); s++)
            nomi.add(((SessioneCheckin) sessioni.getItem(s)).getNome());
        assertEquals(Arrays.asList("Plenaria", "Workshop A", "Cena di gala"), nomi);
        // from the 31st, the month before is April
        avvio.tocca("31");
        calendario.findViewById(R.id.btnBack).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("April 2018", ((TextView) calendario.findViewById(R.id.currentMonth)).getText().toString());

        // the light show: camera permission, then the module's DURATION/FREQUENCY/MESSAGE/URL
        Activity luci = avvio.tocca(Avvio.vista(home, "Light show"));
        assertEquals("Accendi la luce per la cena di gala!", ((TextView) luci.findViewById(R.id.flash_text)).getText().toString());
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, consenti(luci));
        Switch torcia = (Switch) luci.findViewById(R.id.flash_switch);
        // This polls up to 100 rounds of 50 ms, about 5 s of real time, for the switch to turn on.
        // The main looper is idled each round so that results posted from the background reach the
        // view.
        for (int n = 0; n < 100 && !torcia.isChecked(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // on: the URL's status is 1; off again after DURATION (10 s)
        assertTrue(torcia.isEnabled() && torcia.isChecked());
        avvio.attendi();
        assertFalse(torcia.isChecked());

        // my QR badge after the login: the user's QR code, name, company and role
        avvio.tocca(Avvio.vista(home, "My QR code"));
        Activity qr = avvio.accedi("laura.verdi", "Laura2018!");
        assertTrue(qr instanceof MyQrActivity);
        assertEquals("Laura Verdi", ((TextView) qr.findViewById(R.id.tvFullName)).getText().toString());
        assertEquals("Ospedale San Carlo", ((TextView) qr.findViewById(R.id.tvAzienda)).getText().toString());
        Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.ivQrCode)).getDrawable()).getBitmap();
        // getPixels gives ARGB ints, the form RGBLuminanceSource takes. Decoding the image back
        // checks the encoded text, not only that a picture is there.
        int[] pixel = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixel, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        assertEquals("GOAPP_CHECKIN_USR_542_1001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixel)))).getText());

        // turned while the code is still being made: the wait dialog goes with the old screen
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
            }
        });
        // It is built directly, not through the launcher, so its setup runs under the stalled
        // executor.
        ActivityController<MyQrActivity> girata = Robolectric.buildActivity(MyQrActivity.class).setup();
        Dialog attesa = ShadowDialog.getLatestDialog();
        girata.recreate();
        assertFalse(attesa.isShowing());
        // Null puts back the default executor for what follows.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** The user allows the permissions the screen asked for; returns them. */
    private static String[] consenti(Activity a) {
        ShadowActivity.PermissionsRequest richiesta = shadowOf(a).getLastRequestedPermission();
        // the system's permission dialog
        shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a.getApplication()).clearNextStartedActivities();
        // Permissions are granted before the result callback runs, so whatever the screen does on
        // the result finds them given.
        Avvio.consenti(richiesta.requestedPermissions);
        int[] esiti = new int[richiesta.requestedPermissions.length];
        Arrays.fill(esiti, PackageManager.PERMISSION_GRANTED);
        a.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions, esiti);
        return richiesta.requestedPermissions;
    }

    /** The page's link url tapped: the screen it starts (null if none). */
    private static Intent link(WebView wv, String url) {
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url));
        // This reads the application's queue and gives null when the link started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static List<String> titoli(Adapter a) {
        List<String> l = new ArrayList<String>();
        for (int n = 0; n < a.getCount(); n++)
            l.add(((EvtGalleryItem) a.getItem(n)).getTitle());
        return l;
    }

    /** The file input's parameters, as the WebView passes them. */
    private static class Selettore extends WebChromeClient.FileChooserParams {
        private final String tipo;

        Selettore(String tipo) {
            this.tipo = tipo;
        }

        @Override
        public int getMode() {
            // MODE_OPEN asks for a single existing file.
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[] { tipo };
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return null;
        }
    }
}
