/*
 * Feeds hand-written export XML through the app's SAX handlers and parse helper, and checks the
 * values and keys the screens rely on. ObjectContentHandler fills model fields from typed
 * elements, MapContentHandler builds one ordered map per item with "field@@attribute" keys,
 * PositionPreserveMap is checked directly for key order, and XmlParseUtil.parseList reads models
 * from a byte stream. The first test instead reads the cache export through StandInServer, so it
 * starts that server and resets the static ContentDownloader.cache before calling readCache.
 */
package com.raltalix.quavovel.synchro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltalix.quavovel.QuavovelDateUtils;
import com.raltalix.quavovel.XmlParseUtil;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.EventoVersioneApp;
import com.raltalix.quavovel.domain.models.ParametroEvento;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import standin.StandInServer;

/**
 * Export XML into models (ObjectContentHandler, XmlParseUtil) and into ordered maps
 * (MapContentHandler), with the attribute conventions the screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentHandlersTest {

    @Test
    public void cacheExportReadFromTheServerDatesEverySection() throws Exception {
        StandInServer.start();
        // ContentDownloader.cache is a static field, so it is reset here before readCache runs.
        ContentDownloader.cache = null;
        Map<CacheControl.Sezione, Date> cache = ContentDownloader.readCache(false);

        // Every enum constant must have a date, and the constant's name is the assertion message,
        // so a failure names the section left undated.
        for (CacheControl.Sezione s : CacheControl.Sezione.values())
            assertTrue(s.name(), cache.get(s) != null);
    }

    /** Namespace-aware, like the device's default SAX parser, so localName is filled. */
    private static void parse(DefaultHandler handler, String xml) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        XMLReader reader = spf.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void eventParametersFillTheFieldsNamedLikeTheTypedElements() throws Exception {
        // The handler is given the model class; each ParametroEvento element yields one instance
        // in getObject's list, in document order.
        ObjectContentHandler<ParametroEvento> handler = new ObjectContentHandler<ParametroEvento>(ParametroEvento.class);
        // Three items cover a plain String value, a TESTO value holding escaped HTML, and an item
        // whose Key lacks a type attribute and whose Value is a single space.
        parse(handler, "<root>"
                + "<ParametroEvento><Key type=\"String\">EVENT_CODE</Key><Value type=\"String\">true</Value></ParametroEvento>"
                + "<ParametroEvento><Key type=\"String\">PRIVACY_TEXT</Key><Value type=\"TESTO\">&lt;b&gt;Privacy&lt;/b&gt; ok</Value></ParametroEvento>"
                + "<ParametroEvento><Key>NO_TYPE</Key><Value type=\"String\"> </Value></ParametroEvento>"
                + "</root>");
        List<Object> list = handler.getObject();

        assertEquals(3, list.size());
        assertEquals("EVENT_CODE", ((ParametroEvento) list.get(0)).getKey());
        // The text "true" stays the String "true" because its element is typed String; no boolean
        // conversion happens for this field.
        assertEquals("true", ((ParametroEvento) list.get(0)).getValue());
        // HTML in a text value arrives as plain text
        assertEquals("Privacy ok", ((ParametroEvento) list.get(1)).getValue());
        // an element without type, or with blank text, sets nothing
        assertNull(((ParametroEvento) list.get(2)).getKey());
        assertNull(((ParametroEvento) list.get(2)).getValue());
    }

    @Test
    public void objectMapKeepsFieldOrderTypedValuesAndPresentAttributes() throws Exception {
        MapContentHandler handler = new MapContentHandler();
        // One Oggetto covers each typed conversion (Int64 to Long, DateTime to Date, a URL under
        // an encoded element name, a related-object id, an empty String field), plus display
        // attributes on Titolo and ordering attributes on Data.
        parse(handler, "<root><Oggetto>"
                + "<Titolo type=\"TESTO\" titolo=\"true\" preview=\"true\" allineamento=\"C\" sortOrder=\"2\">Sala A</Titolo>"
                + "<Id type=\"Int64\">12</Id>"
                + "<Data type=\"DateTime\" ordineLista=\"true\" ordineListaTipoOrdinamento=\"DESC\">2018-05-10T09:30:00</Data>"
                + "<Archivio_x0020_Web type=\"URL\">https://export.eventapp.example/web/mappa.zip</Archivio_x0020_Web>"
                + "<IdOggettoRelazionato type=\"Int64\" label=\"Vedi anche\">40</IdOggettoRelazionato>"
                + "<Note type=\"String\"></Note>"
                + "</Oggetto></root>");
        // getMap holds one map per Oggetto element; index 0 is the only one here.
        Map<String, Object> o = handler.getMap().get(0);
        List<String> keys = new ArrayList<String>(o.keySet());

        // Keys keep the order of the elements in the XML: Titolo before Id before Data.
        assertTrue(keys.indexOf("Titolo") < keys.indexOf("Id") && keys.indexOf("Id") < keys.indexOf("Data"));
        // Int64 text becomes a Long, hence 12L; an Integer 12 would not be equal to it.
        assertEquals(12L, o.get("Id"));
        // The expected Date is built with the same helper and pattern, so this compares the parsed
        // instant rather than any formatting.
        assertEquals(QuavovelDateUtils.parseDateString("2018-05-10T09:30:00", "yyyy-MM-dd'T'HH:mm:ss"), o.get("Data"));
        assertEquals("TESTO", o.get("Titolo@@type"));
        // Flag attributes holding "true" are stored as Boolean, while allineamento and sortOrder
        // stay strings, so the expected sortOrder is the String "2".
        assertEquals(Boolean.TRUE, o.get("Titolo@@titolo"));
        assertEquals(Boolean.TRUE, o.get("Titolo@@preview"));
        assertEquals("C", o.get("Titolo@@allineamento"));
        assertEquals("2", o.get("Titolo@@sortOrder"));
        assertEquals(Boolean.TRUE, o.get("Data@@ordineLista"));
        // The ordineListaTipoOrdinamento attribute is stored under the shorter key
        // Data@@tipoOrdinamento, the same key shape the TipoOggetto tests use for sort direction.
        assertEquals("DESC", o.get("Data@@tipoOrdinamento"));
        // only the attributes an element carries are stored, and empty fields not at all
        assertFalse(o.containsKey("Id@@titolo"));
        assertFalse(o.containsKey("Note"));
        // the list screen casts every key about ordineLista to Boolean
        for (String k : keys) {
            // contains catches every key with ordineLista in it, such as Data@@ordineLista; the
            // direction went to @@tipoOrdinamento, so its "DESC" string is not caught here.
            if (k.contains("ordineLista"))
                assertTrue(k, o.get(k) instanceof Boolean);
        }
        // encoded names are decoded; related objects are a list of ids, even when only one
        assertEquals("https://export.eventapp.example/web/mappa.zip", o.get("Archivio Web"));
        // Arrays.asList(40L) equals any List holding just the Long 40, so the concrete List class
        // is not pinned.
        assertEquals(Arrays.asList(40L), o.get("IdOggettoRelazionato"));
    }

    /** The ordered map lists the keys it holds after a copy, putAll, remove and clear. */
    @Test
    public void objectMapListsTheKeysItHoldsAfterCopyAndChanges() throws Exception {
        // Keys are expected in insertion order, which a plain HashMap would not give.
        PositionPreserveMap<String, Object> o = new PositionPreserveMap<String, Object>();
        o.put("Titolo", "Sala A");
        o.put("Id", 12L);
        // The copy constructor must keep the source's key order.
        PositionPreserveMap<String, Object> copia = new PositionPreserveMap<String, Object>(o);
        assertEquals(Arrays.asList("Titolo", "Id"), new ArrayList<String>(copia.keySet()));

        copia.remove("Titolo");
        copia.putAll(Collections.<String, Object>singletonMap("Note", "x"));
        copia.put("Data", "2018-05-10");
        // Removing Titolo drops it from the order; putAll and put then append after Id in the
        // order they were called.
        assertEquals(Arrays.asList("Id", "Note", "Data"), new ArrayList<String>(copia.keySet()));
        copia.clear();
        assertTrue(copia.keySet().isEmpty());
    }

    /** Models read by XmlParseUtil, with the fields and items written one right after another. */
    @Test
    public void modelFieldsWrittenWithoutSpacesBetweenThem() throws Exception {
        // No whitespace between tags: the first item has two fields, the second only
        // VersioneAndroid.
        String xml = "<root><EventoVersioneApp><VersioneAndroid>2.1.45</VersioneAndroid><ObbligatorioAndroid>true</ObbligatorioAndroid>"
                + "</EventoVersioneApp><EventoVersioneApp><VersioneAndroid>3.0.7</VersioneAndroid></EventoVersioneApp></root>";
        List<EventoVersioneApp> list = XmlParseUtil.parseList(EventoVersioneApp.class, new ByteArrayInputStream(xml.getBytes("UTF-8")));

        assertEquals(2, list.size());
        // The getters read VersioneAndroid as getVersionName and ObbligatorioAndroid as
        // isRequired.
        assertEquals("2.1.45", list.get(0).getVersionName());
        assertTrue(list.get(0).isRequired());
        // The second item carries only its version text, so the build number 7 comes from "3.0.7".
        assertEquals(7, list.get(1).getBuild());
    }
}
