/*
 * Tests Utility's object click dispatch, its web-page settings read from an object's keys, and the
 * booking session dialog. setUp rewrites the shared static ApplicationData before every test: an
 * event, three module types (900 a web module, 901 a card, 902 a web module that needs login) and
 * three objects, with no user. Each test calls a Utility method with a bare activity. It then
 * checks the intent that activity started, or the latest dialog, through Robolectric shadows.
 */
package com.raltalix.quavovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raltalix.quavovel.activities.DeaActivity;
import com.raltalix.quavovel.activities.HtmlActivity;
import com.raltalix.quavovel.activities.OggettoActivity;
import com.raltalix.quavovel.activities.PdfViewerActivity;
import com.raltalix.quavovel.activities.SigninActivity;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Evento;
import com.raltalix.quavovel.domain.models.Oggetto;
import com.raltalix.quavovel.domain.models.SessioneCheckin;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.ui.adapters.TypefacedDynamicAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Opening objects from lists and related rows (same rules as the Home dispatcher), the object
 * key-set settings for web pages, and the booking session view.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityObjectClickTest {

    /**
     * A concrete activity with no code of its own, used as the context that Utility starts intents
     * and shows dialogs from.
     */
    public static class ListaActivity extends DeaActivity {
    }

    private ListaActivity act;

    /**
     * Built through Gson from JSON, so the fields are filled by the model's own Gson mapping; Id
     * is the type id plus one, so 900 gives Id 901 and label "Modulo 900".
     */
    private static TipoOggetto modulo(long idTipoOggetto, String tipoBase, boolean richiedeLogin) {
        return new Gson().fromJson("{\"Id\":" + (idTipoOggetto + 1) + ",\"IdTipoOggetto\":" + idTipoOggetto
                + ",\"LabelTipoOggetto\":\"Modulo " + idTipoOggetto + "\",\"TipoBaseTipoOggetto\":\"" + tipoBase
                + "\",\"Tag\":\"\",\"RichiedeLogin\":" + richiedeLogin + "}", TipoOggetto.class);
    }

    /**
     * kv alternates key and value; an odd count throws ArrayIndexOutOfBoundsException. The
     * LinkedHashMap keeps Id and IdTipoOggetto first, followed by the pairs in the order given.
     */
    private static Map<String, Object> oggetto(long id, long idTipoOggetto, Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("Id", id);
        o.put("IdTipoOggetto", idTipoOggetto);
        for (int i = 0; i < kv.length; i += 2)
            o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    @Before
    public void setUp() {
        ApplicationData.ID_EVENTO(542);
        ApplicationData.setEvento(new Gson().fromJson("{\"Id\":542,\"Denominazione\":\"Opc 2018\",\"TimeZoneIANA\":\"Europe/Rome\"}", Evento.class));
        // No user is set, which is why the object of the login-only module 902 leads to sign-in.
        ApplicationData.USER_FULL(null);
        ApplicationData.ID_USER(null);
        ApplicationData.setGruppi(new ArrayList<>(Arrays.asList(
                modulo(900, "Modulo web", false), modulo(901, "Scheda", false), modulo(902, "Modulo web", true))));
        // 5001 holds a title and two toolbar settings under "@@" keys, 5002 is a card with several
        // fields, and 5003 holds only a Url in the login-only module.
        ApplicationData.setOggetti(new ArrayList<>(Arrays.asList(
                oggetto(5001, 900, "Titolo", "Sito", "Titolo@@titolo", true, "Url", "https://cms.example/p",
                        "Url@@toolbarPosition", "TOP", "Url@@backButtonVisible", "N"),
                oggetto(5002, 901, "Nome", "Anna Bi", "Nome@@titolo", true, "Ruolo", "Relatrice", "Bio", "..."),
                oggetto(5003, 902, "Url", "https://cms.example/riservata"))));
        // Only created, not started or resumed; that is enough for its shadow to record started
        // activities.
        act = Robolectric.buildActivity(ListaActivity.class).create().get();
    }

    @Test
    public void webModuleObjectOpensItsPageWithItsToolbarSettings() {
        Utility.listViewOggettiItemClick(act, 5001, 900);

        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://cms.example/p", i.getStringExtra("url"));
        assertEquals("Sito", i.getStringExtra("titolo"));
        // The stored "TOP" arrives lowercased as "top", while the back-button value "N" is passed
        // on as stored.
        assertEquals("top", i.getStringExtra("TOOLBAR_POSITION"));
        assertEquals("N", i.getStringExtra(DeaActivity.PARAM_BACK_BUTTON_VISIBLE));
    }

    @Test
    public void objectKeySettingsAreTheSameFromTheOggettoWithoutMetadataKeys() {
        // OggettoActivity builds its Oggetto without the "@@" keys
        Map<String, Object> map = ApplicationData.findOggetto(5001);
        // Only the keys without "@@" are copied, so "Url" is kept and "Url@@toolbarPosition" is
        // dropped; the assertions show the settings still come out the same.
        Oggetto o = new Oggetto();
        for (String key : map.keySet())
            if (!key.contains("@@"))
                o.addFieldFromMap(key, map);

        assertEquals("top", Utility.getHtmlToolbarPositionFromObjKeySet(o));
        assertEquals("N", Utility.getBackButtonVisibleFromObjKeySet(o));
        // without settings: HtmlActivity's default toolbar, back button shown
        assertNull(Utility.getHtmlToolbarPositionFromObjKeySet(ApplicationData.findOggetto(5002)));
        assertEquals("S", Utility.getBackButtonVisibleFromObjKeySet(ApplicationData.findOggetto(5002)));
    }

    @Test
    public void objectWithSeveralFieldsOpensOggettoActivityEvenFromAnotherModule() {
        // a related row passes the type of the object on screen, not its own
        Utility.listViewOggettiItemClick(act, 5002, 900);

        // Although type 900 is passed, the object's own fields decide the screen: OggettoActivity,
        // with the object id as a long.
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(OggettoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(5002L, i.getLongExtra("IdOggetto", 0));
    }

    @Test
    public void objectOfAModuleThatRequiresLoginAsksLoginFirst() {
        Utility.listViewOggettiItemClick(act, 5003, 902);

        // Module 902 requires login and no user is set, so sign-in opens first, carrying the
        // target class name and the url.
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(HtmlActivity.class.getName(), i.getStringExtra("clazz"));
        assertEquals("https://cms.example/riservata", i.getStringExtra("url"));
    }

    @Test
    public void objectListRowsOpenDocumentsAndIgnoreGroupHeaders() {
        // A row holding only "gruppo" is a group header.
        Map<String, Object> gruppo = new LinkedHashMap<>();
        gruppo.put("gruppo", "Documenti");
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("titolo", "Programma");
        doc.put("Id", 0L);
        doc.put("titolo@@titolo", true);
        doc.put("fabipdf", "docs/programma.pdf");
        List<Map<String, Object>> rows = new ArrayList<>(Arrays.asList(gruppo, doc));
        LinearLayout container = new LinearLayout(act);

        ListView lv = Utility.buildObjectList(act, container, rows, 0, true, false);

        assertSame(container, lv.getParent());
        assertTrue(lv.getAdapter() instanceof TypefacedDynamicAdapter);
        // Position 0 is the header and starts nothing; a null view is accepted.
        lv.getOnItemClickListener().onItemClick(lv, null, 0, 0);
        assertNull(shadowOf(act).getNextStartedActivity());
        // Position 1 is the document: its "fabipdf" path goes to PdfViewerActivity as "pdf" and
        // its "titolo" as the title.
        lv.getOnItemClickListener().onItemClick(lv, null, 1, 1);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("docs/programma.pdf", i.getStringExtra("pdf"));
        assertEquals("Programma", i.getStringExtra("titolo"));
    }

    @Test
    public void bookingSessionViewShowsTheSessionOrSaysItIsMissing() {
        // The pattern matches the JSON dates, which carry no time zone.
        SessioneCheckin sc = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(
                "{\"Id\":77,\"Nome\":\"Workshop <b>A</b>\",\"Location\":\"Sala 1\",\"Booking\":true,"
                        + "\"Sessione_ValidoDal\":\"2018-05-10T10:00:00\",\"Sessione_ValidoAl\":\"2018-05-10T11:00:00\","
                        + "\"Booking_ValidoDal\":\"2018-05-01T00:00:00\",\"Booking_ValidoAl\":\"2018-05-09T23:00:00\"}",
                SessioneCheckin.class);
        ApplicationData.setSessioniCheckin(new ArrayList<>(Collections.singletonList(sc)));

        Utility.showBookingSessionView(act, 77);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The name's HTML is stripped for the title: "Workshop <b>A</b>" becomes "Workshop A".
        assertEquals("Workshop A", shadowOf(d).getTitle().toString());
        String msg = shadowOf(d).getMessage().toString();
        assertTrue(msg, msg.contains("Sala 1"));
        // The message holds the location and, as Booking is true, the booking window.
        assertTrue(msg, msg.contains("Prenotazioni dal"));

        // For the unknown id 78 the dialog shows the string resource _004 instead.
        Utility.showBookingSessionView(act, 78);
        assertEquals(act.getString(R.string._004), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
