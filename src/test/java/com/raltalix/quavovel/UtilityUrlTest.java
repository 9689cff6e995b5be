/*
 * Checks how Utility builds export URLs for the content host, rewrites one query parameter of a
 * page URL and resolves image paths. setUp writes the event id and language into static
 * ApplicationData before each test, and buildExportUrl reads them from there. The expected strings
 * fix the exact parameter order and encoding.
 */
package com.raltalix.quavovel;

import static org.junit.Assert.assertEquals;

import com.raltalix.quavovel.domain.models.ApplicationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URLs that Utility builds for the content host and rewrites for web pages.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityUrlTest {

    @Before
    public void setUp() {
        // ApplicationData is static and shared across tests, so setting it in every setUp keeps
        // each test independent of what an earlier one left.
        ApplicationData.ID_EVENTO(542);
        ApplicationData.LINGUA = "IT";
    }

    @Test
    public void exportUrlCarriesEventLanguageTypeThenExtrasInOrder() {
        // A LinkedHashMap keeps insertion order, which the expected string relies on, since extras
        // follow the fixed parameters.
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("Codice", "OPC18");
        assertEquals("https://export.eventhub.example/Export.ashx?TypeDevice=Android&ReleaseParserEngine=3"
                        + "&IdEvento=542&Tipo=Evento&Lingua=IT&Codice=OPC18",
                Utility.buildExportUrl(3, "Evento", extras));
        // no extras: the URL still ends with its own parameters, ready for "&DEVICEWIDTH=..."
        assertEquals("https://export.eventhub.example/Export.ashx?TypeDevice=Android&ReleaseParserEngine=3"
                        + "&IdEvento=542&Tipo=ParametriEvento&Lingua=IT",
                Utility.buildExportUrl(3, "ParametriEvento", null));
    }

    @Test
    public void urlParameterIsReplacedOnceAndFragmentStaysLast() {
        String url = "https://www.youtube.com/embed/abc?REL=1&x=2#t=5";
        // The key matches case-insensitively: REL=1 becomes rel=0 in its place, while x=2 and the
        // #t=5 fragment stay as they were.
        String once = Utility.checkUrlParameters(url, "rel", "0");
        assertEquals("https://www.youtube.com/embed/abc?rel=0&x=2#t=5", once);
        // HtmlActivity runs the same URL through twice
        assertEquals(once, Utility.checkUrlParameters(once, "rel", "0"));

        // With no query, a ? is added and the value is form-encoded, so the space becomes + and @
        // becomes %40.
        assertEquals("https://m.eventhost.example/p.aspx?QUAVOVEL_LOGGED_USER=anna+b%40x.it",
                Utility.checkUrlParameters("https://m.eventhost.example/p.aspx", "QUAVOVEL_LOGGED_USER", "anna b@x.it"));
        // A null value gives an empty value, and the new parameter goes before the fragment, not
        // after it.
        assertEquals("https://m.eventhost.example/p.aspx?a=1&QUAVOVEL_LOGGED_USER=#top",
                Utility.checkUrlParameters("https://m.eventhost.example/p.aspx?a=1#top", "QUAVOVEL_LOGGED_USER", null));
    }

    @Test
    public void imagePathsResolveOnContentHostWhateverTheVariant() {
        // A path with a leading slash resolves onto the content host's root without a doubled
        // slash.
        assertEquals("https://export.eventhub.example/img/542/splash.png", Utility.drawableUrl("/img/542/splash.png"));
        // the cache checks of ContentDownloader compare these forms with one another
        assertEquals(Utility.drawableUrl("img/542/bg.jpg"), Utility.drawableUrl("img/542/bg.jpg", 2));
        // An absolute URL comes back unchanged, and a null path gives an empty string rather than
        // an exception.
        assertEquals("https://cdn.example/a.png", Utility.drawableUrl("https://cdn.example/a.png", 1));
        assertEquals("", Utility.drawableUrl(null, 1));
    }
}
