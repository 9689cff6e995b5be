/*
 * Parses an XML document with SAX into a list of objects whose creation and filling are left to
 * subclasses. The root element triggers createResultList; each element met while no object is open
 * creates a new object, adds it to the results and records its name in openName; each element
 * inside it is a property whose text and attributes are converted and passed to setProperty. The
 * handler keeps the open object, its name, the property's attributes and the accumulated text in
 * fields shared across the SAX callbacks: startElement clears the text, characters appends to it,
 * and endElement converts it and resets the fields.
 */
package com.raltalix.quavovel.synchro;

import android.text.Html;

import com.raltalix.quavovel.QuavovelDateUtils;
import com.raltalix.quavovel.domain.models.Appuntamento;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.Date;

/**
 * Base class that handles some of the xml parsing related tasks
 */
abstract public class BaseContentHandler extends DefaultHandler {

    /**
     * Element name that triggers createResultList; setRootName must be called before parsing if
     * the document's root has a different name.
     */
    private String rootName = "root";

    /**
     * Use startElement and endElement methods to instantiate and fill in your objects
     */
    protected String openName;
    /**
     * Object being filled; null means the next non-root element opens a new object.
     */
    protected Object current = null;
    /**
     * Value of the property element's type attribute; endElement ignores any element whose type is
     * null.
     */
    private String currentType;
    private String preview;
    private String group;
    private String invisible;
    private String titolo;
    private String ordineLista;
    private String tipoOrdinamento;
    private String label;
    private String zoom;
    private String fullWidth;
    private String allineamento;
    private String sortOrder;
    private String isTemplate;
    /**
     * Text of the current element, built up in characters because SAX may deliver one element's
     * text in several chunks.
     */
    protected String elementValue;

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }

    protected abstract Object createNewObject();

    protected abstract void addResultObject(Object obj);

    protected abstract void createResultList();

    protected abstract void setProperty(Object newObject, String localName, Object value, String tipo, String preview, String group, String invisible, String titolo, String ordineLista, String label, String zoom, String fullWidth, String allineamento, String tipoOrdinamento, String sortOrder, String isTemplate);

    /**
     * Converts text by its declared type and returns null for unknown types. Int64, NUMERICO and
     * any type containing "@" try Long, then Double: "3.5" fails Long.valueOf and yields 3.5,
     * while "abc" fails both and raises IllegalArgumentException. Int32 lets NumberFormatException
     * escape.
     */
    protected Object parseWithType(String content, String type) {

        Object result = content;

        if ("Int64".equalsIgnoreCase(type) || "NUMERICO".equalsIgnoreCase(type) || type.contains("@")) {
            // Long
            try {
                result = Long.valueOf(content);
            } catch (NumberFormatException e) {
                try {
                    result = Double.valueOf(content);
                } catch (NumberFormatException e1) {
                    throw new IllegalArgumentException("Error parsing element: received type " + type + " and value " + content);

                }
            }
        } else if ("Int32".equalsIgnoreCase(type)) {
            // Integer
            result = Integer.valueOf(content);
        } else if ("String".equalsIgnoreCase(type) || "IMMAGINE".equalsIgnoreCase(type) || "TESTO".equalsIgnoreCase(type) || "MULTILINE".equalsIgnoreCase(type) || "TEMPLATE".equalsIgnoreCase(type) || "DOCUMENTO".equalsIgnoreCase(type) || "URL".equalsIgnoreCase(type) || "VIDEO".equalsIgnoreCase(type) || "MAPPA".equalsIgnoreCase(type)) {
            result = content;
        } else if ("boolean".equalsIgnoreCase(type)) {
            result = Boolean.valueOf(content);
        } else if ("DateTime".equalsIgnoreCase(type) || "DATA".equalsIgnoreCase(type)) {
            Date date = null;
            try {
                // openName is the enclosing object's element, so dates inside CheckInSessione are
                // read as UTC and all others use the default time zone.
                if (openName.equalsIgnoreCase("CheckInSessione")) {
                    // le date per il check-in vengono interpretate in UTC
                    date = QuavovelDateUtils.parseDateString(content, "yyyy-MM-dd'T'HH:mm:ss", "UTC");
                } else {
                    date = QuavovelDateUtils.parseDateString(content, "yyyy-MM-dd'T'HH:mm:ss");
                }

            } catch (Exception e) {
                throw new IllegalArgumentException("Error parsing element: received type " + type + " and value " + content);
            }

            result = date;
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);

        if (rootName.equals(localName)) {
            createResultList();
        } else {
            // No object is open, so this element starts one; attributes carried over from an
            // earlier property are cleared.
            if (current == null) {
                current = createNewObject();
                addResultObject(current);
                currentType = null;

                preview = null;
                group = null;
                invisible = null;
                titolo = null;
                ordineLista = null;
                tipoOrdinamento = null;
                label = null;
                zoom = null;
                fullWidth = null;
                allineamento = null;
                sortOrder = null;
                isTemplate = null;

                openName = localName;

            } else {
                // A property element; getValue returns null for any attribute that is absent.
                currentType = attributes.getValue("type");

                preview = attributes.getValue("preview");
                group = attributes.getValue("group");
                invisible = attributes.getValue("invisible");
                titolo = attributes.getValue("titolo");
                ordineLista = attributes.getValue("ordineLista");
                tipoOrdinamento = attributes.getValue("ordineListaTipoOrdinamento");
                label = attributes.getValue("label");
                zoom = attributes.getValue("zoom");
                fullWidth = attributes.getValue("fullwidth");
                allineamento = attributes.getValue("allineamento");
                sortOrder = attributes.getValue("sortOrder");
                isTemplate = attributes.getValue("isTemplate");

            }
        }

        // Text before a child element's start tag is discarded here, so only the text after the
        // last start tag reaches endElement.
        elementValue = null;
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        // Closing the object's own element clears current so the next element starts a new object.
        if (localName.equals(openName)) {
            current = null;
        } else {
            // Elements without a type attribute, or with blank text, set nothing.
            if (currentType != null && elementValue != null && elementValue.trim().length() > 0) {

                // converte l'HTML in testo semplice conservando gli a capo
                if (!"MULTILINE".equalsIgnoreCase(currentType) && !"TEMPLATE".equalsIgnoreCase(currentType) && !(current instanceof Appuntamento && (localName.equalsIgnoreCase("Dettaglio") || localName.equalsIgnoreCase("Testo")))) {
                    // Html.fromHtml drops plain newlines, so they are swapped for a placeholder
                    // and restored afterwards: "a\nb<b>c</b>" becomes "a{pic}b<b>c</b>", then
                    // "a{pic}bc", then "a\nbc". MULTILINE, TEMPLATE and an Appuntamento's
                    // Dettaglio and Testo keep their markup untouched.
                    elementValue = elementValue.replaceAll("\n", "{pic}");
                    elementValue = Html.fromHtml(elementValue).toString();
                    elementValue = elementValue.replaceAll("\\{pic\\}", "\n");
                }

                Object value = parseWithType(elementValue, currentType);
                // An unknown type still stores the text as a String.
                if (value == null) {
                    value = elementValue;
                }
                setProperty(current, localName, value, currentType, preview, group, invisible, titolo, ordineLista, label, zoom, fullWidth, allineamento, tipoOrdinamento, sortOrder, isTemplate);
            }
        }

        // Clears the property's state so its type and attributes do not carry over to the next
        // element.
        currentType = null;
        elementValue = null;
        preview = null;
        group = null;
        invisible = null;
        titolo = null;
        ordineLista = null;
        label = null;
        zoom = null;
        fullWidth = null;
        allineamento = null;
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {

        // The first chunk starts the text and later chunks are appended.
        if (elementValue == null) {
            elementValue = new String(ch, start, length);
        } else {
            elementValue += new String(ch, start, length);
        }
    }
}
