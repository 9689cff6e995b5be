package com.raltalix.quavovel.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.quavovel.Avvio;
import com.raltalix.quavovel.CalendarUtils;
import com.raltalix.quavovel.CalendarUtilsTest;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ShadowPdfProcessor;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Appuntamento;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.RatingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** The content jobs J10-J13, from the launcher as a user runs them, on the server stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

    private static final File PDF = new File("stubs/server/data/files/doc/542/programma.pdf");

    /** J10: a speaker's page shows its fields, related items and sessions; the user rates and bookmarks it. */
    @Test
    public void j10_leggiUnContenuto() throws Exception {
        Avvio avvio = new Avvio();
        avvio.avvia(HomeActivity.class);
        avvio.tocca("Speakers");
        // a related item with a group value shows as a group row
        ApplicationData.findOggetto(3003L).put("gruppo", "Moderatori");
        // The double space is matched exactly as the row shows it.
        Activity a = avvio.tocca("Andrea  Rossi");
        avvio.attendi();
        assertTrue(a instanceof OggettoActivity);
        Avvio.vista(a, "Role: Scientific director");
        Avvio.vista(a, "Anni di esperienza: 20");
        Avvio.vista(a, "Elena  Bianchi");
        Avvio.vista(a, "Moderatori");
        Avvio.vista(a, "Opening session");

        RatingView voto = Avvio.trova(a.getWindow().getDecorView(), RatingView.class);
        // Pressing the fourth child (index 3) of the second child must record a rate of 4 under
        // "MODULO:3001".
        Avvio.premi(((ViewGroup) voto.getChildAt(1)).getChildAt(3));
        Avvio.rispondi(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Integer.valueOf(4), IoUtils.readRates().get("MODULO:3001"));

        a.findViewById(R.id.button_extra).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.add_to_bookmarks, 0);
        Map<String, Object> preferito = IoUtils.readBookmarks().get(0);
        assertEquals("Oggetto", preferito.get("tipo"));
        assertEquals("3001", preferito.get("id"));
    }

    /**
     * J11: a function's modules, then a module's items sorted by the field marked for the list
     * (the descending case of that rule: TipoOggettoTest).
     */
    @Test
    public void j11_liste() throws Exception {
        Avvio avvio = new Avvio();
        avvio.avvia(HomeActivity.class);
        Activity a = avvio.tocca("Info");
        assertTrue(a instanceof TipoOggettoListaActivity);
        a = avvio.tocca("Exhibitors");
        assertTrue(a instanceof OggettoListaActivity);
        ViewGroup corpo = (ViewGroup) a.findViewById(R.id.llOggettoListaBody);
        // The list is taken as the last child of the body.
        ListView lista = (ListView) corpo.getChildAt(corpo.getChildCount() - 1);
        assertEquals(Arrays.asList("Biotech Italia", "Farmacorp", "Medilab"), titoli(lista));
        // a row shows only the fields meant for it: no module id, no body or link of the item's page
        assertEquals(Arrays.asList("Padiglione A  A12"), Avvio.testi(lista.getChildAt(1).findViewById(R.id.llDynamicRowSubtitle)));

        // a search puts a plain row in the place of a group row: the plain row keeps its arrow
        ApplicationData.findOggetto(3034L).put("gruppo", "Padiglione A");
        // The second search runs on the rows the first one filled. Row 1 is checked only after the
        // list has moved from one kind of row to the other.
        EditText cerca = (EditText) a.findViewById(R.id.etSearch);
        cerca.setText("Padiglione");
        avvio.attendi();
        cerca.setText("Medilab");
        avvio.attendi();
        assertEquals(View.VISIBLE, lista.getChildAt(1).findViewById(R.id.ivFrecciaLista).getVisibility());
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.START, ((LinearLayout) lista.getChildAt(1).findViewById(R.id.llDynamicRow)).getGravity());
    }

    /** J12: the programme day by day; a logged-in user adds and removes sessions of her agenda. */
    @Test
    public void j12_programma() throws Exception {
        Avvio avvio = new Avvio();
        avvio.avvia(HomeActivity.class);
        avvio.menu();
        avvio.tocca("Accedi");
        Activity a = avvio.accedi("laura.verdi", "Laura2018!");
        // Login may pass through up to three screens before home. The bound keeps a wrong flow
        // from looping forever.
        for (int n = 0; n < 3 && !(a instanceof HomeActivity); n++)
            a = avvio.segui();

        a = avvio.tocca("Programme");
        avvio.attendi();
        assertEquals("10 may 2018", ((TextView) a.findViewById(R.id.tvAgendaGiorno)).getText().toString());
        ListView lv = (ListView) a.findViewById(R.id.lvAgenda);
        assertEquals(Arrays.asList("Registration", "Opening session"), titoliAgenda(lv));
        View registrazione = lv.getChildAt(0).findViewById(R.id.ivEventoCalendario);
        View apertura = lv.getChildAt(1).findViewById(R.id.ivEventoCalendario);
        // Opening session starts out in the agenda (minus icon); Registration does not.
        assertEquals(R.string.fa_calendar_minus_o, apertura.getTag());

        // Declining the dialog still adds Registration to the agenda, as the tag check below
        // shows.
        Avvio.premi(registrazione);
        Avvio.rispondi(DialogInterface.BUTTON_NEGATIVE);
        // the user's own event starting with Opening session stays in the device calendar
        Robolectric.setupContentProvider(CalendarUtilsTest.CalendarioDispositivo.class, "com.android.calendar");
        Date inizio = ((Appuntamento) lv.getAdapter().getItem(1)).getDataOra();
        // This is a one-hour event (3600000 ms) with the same start as Opening session. Removing
        // the session must leave it in place, so a match on start time alone is not enough.
        long dentista = CalendarUtils.pushAppointmentsToCalender(a, "Dentista", "", "", 1, inizio.getTime(), inizio.getTime() + 3600000L, false, false);
        Avvio.premi(apertura);
        avvio.attendi();
        assertEquals(R.string.fa_calendar_minus_o, registrazione.getTag());
        assertEquals(R.string.fa_calendar_plus_o, apertura.getTag());
        assertEquals(dentista, CalendarUtils.findEventInCalendarByStartDate(a, inizio, "Dentista"));
        String mia = StandInServer.ricevuti("MyAgenda").toString();
        // The trailing comma stops the id from matching a longer id that begins with the same
        // digits. The added session must reach the server and the removed one must not.
        assertTrue(mia.contains("\"IdUtente\":1001,\"IdObject\":401,"));
        assertFalse(mia.contains("\"IdUtente\":1001,\"IdObject\":402,"));

        avvio.tocca(a.findViewById(R.id.btnAgendaAvanti));
        assertEquals("11 may 2018", ((TextView) a.findViewById(R.id.tvAgendaGiorno)).getText().toString());
        Avvio.vista(a, "Round table");

        avvio.menu();
        a = avvio.tocca("La mia agenda");
        avvio.attendi();
        Avvio.vista(a, "Registration");
        Avvio.vista(a, "Workshop A");
        // Opening session was removed above, so it must not appear on any day of the agenda.
        assertNull(Avvio.vista(a.getWindow().getDecorView(), "Opening session"));
    }

    /** J13: the folder tree, a PDF opened, saved to Downloads, and every document downloaded (Options). */
    @Test
    @Config(shadows = ShadowPdfProcessor.class)
    public void j13_documenti() throws Exception {
        Avvio avvio = new Avvio();
        avvio.avvia(HomeActivity.class);
        Activity a = avvio.tocca("Documents");
        assertEquals(Arrays.asList("Documents", "Presentations"), testiMedia(a));
        a = avvio.tocca(Avvio.vista(a.findViewById(R.id.lvMedia), "Documents"));
        assertEquals(Arrays.asList("Congress programme", "Floor plan", "Welcome video", "Abstract book"), testiMedia(a));
        // a document given by a full address opens from that address
        a = avvio.tocca(Avvio.vista(a.findViewById(R.id.lvMedia), "Abstract book"));
        avvio.attendi();
        assertTrue(a instanceof PdfViewerActivity);
        assertEquals(1, ((ListView) a.findViewById(R.id.lvPdf)).getAdapter().getCount());
        a.findViewById(R.id.button_extra).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.add_to_bookmarks, 0);
        // Going back returns to the folder list, which segui then yields.
        a.onBackPressed();
        a = avvio.segui();
        a = avvio.tocca(Avvio.vista(a.findViewById(R.id.lvMedia), "Congress programme"));
        avvio.attendi();
        assertTrue(a instanceof PdfViewerActivity);
        assertEquals(1, ((ListView) a.findViewById(R.id.lvPdf)).getAdapter().getCount());

        // the user allows the app to write to the shared storage
        Avvio.consenti(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.button_extra).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.download, 0);
        // The copy keeps the last path segment of the source file as its name.
        File copia = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "programma.pdf");
        assertArrayEquals(Files.readAllBytes(PDF.toPath()), Files.readAllBytes(copia.toPath()));

        avvio.menu();
        avvio.tocca("Opzioni");
        avvio.tocca("Scarica tutti i documenti");
        String url = "https://export.sample-host.example/doc/542/programma.pdf";
        assertTrue(IoUtils.isUrlInCache(url));
        // The cached file is found from the address alone, through getFileName.
        assertArrayEquals(Files.readAllBytes(PDF.toPath()), Files.readAllBytes(new File(IoUtils.getFileName(url)).toPath()));

        // the full-address document bookmarked above opens from the bookmarks list, and its viewer takes it back;
        // the bookmark of an item since gone from the content is left out
        IoUtils.saveBookmark("Oggetto", "3003");
        ApplicationData.getOggetti().remove(ApplicationData.findOggetto(3003L));
        avvio.menu();
        avvio.tocca("Preferiti");
        a = avvio.tocca("Abstract book");
        avvio.attendi();
        assertTrue(a instanceof PdfViewerActivity);
        a.findViewById(R.id.button_extra).performClick();
        Menu voci = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The document is already bookmarked, so only the remove entry may show.
        assertFalse(voci.findItem(R.id.add_to_bookmarks).isVisible());
        voci.performIdentifierAction(R.id.remove_from_bookmarks, 0);
        avvio.menu();
        a = avvio.tocca("Preferiti");
        // Zero rows: the Abstract book bookmark was just removed and the 3003 bookmark is left
        // out.
        assertEquals(0, Avvio.trova(a.findViewById(R.id.llOggettoListaBody), ListView.class).getCount());
    }

    /** The title shown on each row of an object list. */
    private static List<String> titoli(ListView lv) {
        List<String> t = new ArrayList<String>();
        for (int i = 0; i < lv.getChildCount(); i++)
            t.add(((TextView) ((ViewGroup) lv.getChildAt(i).findViewById(R.id.llDynamicRowTitle)).getChildAt(0)).getText().toString().trim());
        return t;
    }

    private static List<String> titoliAgenda(ListView lv) {
        List<String> t = new ArrayList<String>();
        for (int i = 0; i < lv.getChildCount(); i++)
            t.add(((TextView) lv.getChildAt(i).findViewById(R.id.tvTitoloAgenda)).getText().toString());
        return t;
    }

    private static List<String> testiMedia(Activity a) {
        ListView lv = (ListView) a.findViewById(R.id.lvMedia);
        List<String> t = new ArrayList<String>();
        for (int i = 0; i < lv.getChildCount(); i++)
            t.add(((TextView) lv.getChildAt(i).findViewById(R.id.tvDescrizioneMedia)).getText().toString());
        return t;
    }
}
