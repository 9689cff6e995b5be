/*
 * Maps an XML stream with a root element named root onto objects of a given class by reflection.
 * parseList walks the children of root, creates an instance for each element named like the
 * class's simple name (case-insensitively) and hands it to parseXml, which copies attributes into
 * a companion object from createAttributeObject and then feeds child events to NodeParser.
 * NodeParser dispatches by event type: a start tag recurses into parseXml with the same result
 * object, and text goes to the field named after the enclosing tag, or to setValue when no such
 * field exists. DataConverter turns text into each field's declared type; parseList rebuilds both
 * static helpers on each call before parseXml uses them.
 */
package com.raltalix.quavovel;

import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.utils.ClassUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlParseUtil {

    /**
     * A null namespace lets require() match any namespace, fitting the disabled namespace
     * processing below.
     */
    private static final String ns = null;

    public static DataConverter dataConverter;
    public static NodeParser nodeParser;

    /**
     * Returns null when the XML, the stream or instantiation fails, and an empty list when no
     * element matches; an element whose parsing throws is dropped and the loop goes on.
     */
    public static <T> List<T> parseList(Class<T> classType, InputStream xml) {

        dataConverter = new DataConverter();
        nodeParser = new NodeParser();

        List<T> ret = null;

        try {
            ret = new ArrayList<T>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(xml, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, ns, "root");
            // The loop stops at the first END_TAG read at this level, so each matched element must
            // be consumed through its own end tag by parseXml.
            while (parser.next() != XmlPullParser.END_TAG) {
                XmlParseableObject result = null;
                if (parser.getEventType() == XmlPullParser.START_TAG && classType.getSimpleName().equalsIgnoreCase(parser.getName())) {
                    // newInstance needs an accessible no-argument constructor, and the cast
                    // requires classType to implement XmlParseableObject.
                    result = (XmlParseableObject) classType.newInstance();
                    if (result == null)
                        throw new IllegalAccessException(classType.getSimpleName() + ": missing XmlParseableObject implementation");
                    try {
                        parseXml(result, parser, parser.getName());
                        ret.add((T) result);
                    } catch (Exception e) {
                    }
                }
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            ret = null;
        } catch (IOException e) {
            e.printStackTrace();
            ret = null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            ret = null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * Returns the first parsed object or null; every exception from parseList is swallowed here
     * despite the throws clause.
     */
    public static <T> T parse(Class<T> classType, InputStream xml) throws Exception {
        T ret = null;

        try {
            List<T> list = parseList(classType, xml);
            if (list != null && list.size() > 0) {
                ret = list.get(0);
            }
        } catch (Exception e) {
        }
        return ret;
    }

    private static class DataConverter {
        /**
         * The pattern has no zone field, so timestamps are read in the default time zone; text
         * that does not match yields a null Date.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        /**
         * Keys are exact declared field types, so a field declared as Integer, double or List has
         * no converter.
         */
        private Map<Class<?>, Converter> converters = new HashMap<Class<?>, Converter>();

        DataConverter() {
            converters.put(long.class, new Converter() {
                @Override
                public Object convert(Field field, String value) {
                    // Non-numeric text throws NumberFormatException, which the calling code
                    // catches.
                    return Long.parseLong(value);
                }
            });

            converters.put(int.class, new Converter() {
                @Override
                public Object convert(Field field, String value) {
                    return Integer.parseInt(value);
                }
            });

            converters.put(String.class, new Converter() {
                @Override
                public Object convert(Field field, String value) {
                    return value;
                }
            });

            converters.put(boolean.class, new Converter() {
                @Override
                public Object convert(Field field, String value) {
                    // Only "true" in any letter case gives true; every other string gives false
                    // without throwing.
                    return Boolean.parseBoolean(value);
                }
            });

            converters.put(Date.class, new Converter() {
                @Override
                public Object convert(Field field, String value) {
                    Date date = null;
                    try {
                        date = dateFormat.parse(value);
                    } catch (ParseException e) {
                    }
                    return date;
                }
            });

            // the list content is a JSON array of the field's element type
            converters.put(ArrayList.class, new Converter() {
                @Override
                public Object convert(Field field, String value) {
                    List ret = null;
                    // The element class comes from the first type argument, e.g. ArrayList<Foo>
                    // makes Gson build each array item as a Foo; input that is not a JSON array
                    // makes the converter return null.
                    ParameterizedType pt = (ParameterizedType)field.getGenericType();
                    if (pt == null) return null;
                    if (pt.getActualTypeArguments().length == 0) return null;
                    try {
                        Class<?> arrayClass = (Class)pt.getActualTypeArguments()[0];
                        ret = (List)field.getType().newInstance();
                        Gson gson = new Gson();
                        JsonParser parser = new JsonParser();
                        JsonArray json = parser.parse(value).getAsJsonArray();
                        for (int i = 0; i < json.size(); i++) {
                            Object o = gson.fromJson(json.get(i), arrayClass);
                            ret.add(o);
                        }
                    } catch (Exception e) {
                        ret = null;
                    }
                    return ret;
                }
            });

            converters.put(CacheControl.Sezione.class, new Converter() {
                @Override
                public Object convert(Field field, String value) {
                    // valueOf throws IllegalArgumentException unless the text exactly matches a
                    // constant name.
                    return CacheControl.Sezione.valueOf(CacheControl.Sezione.class, value);
                }
            });
        }

        Object convert(Field field, Class<?> dataType, String value) {
            // A type with no registered converter makes get return null and this call throw
            // NullPointerException.
            return converters.get(dataType).convert(field, value);
        }

    }

    interface Converter {
        Object convert(Field field, String value);
    }

    /**
     * The parser must sit on the start tag named checkTagName, or require throws.
     */
    private static void parseXml(XmlParseableObject result, XmlPullParser parser, String checkTagName) throws Exception {
        parser.require(XmlPullParser.START_TAG, ns, checkTagName);
        int attrCount = parser.getAttributeCount();
        if (attrCount > 0) {
            // Attributes go to a separate object picked by tag name; null means they are ignored,
            // names with no matching field are skipped, and a failed conversion leaves that field
            // unchanged.
            XmlParseableObject attrObj = result.createAttributeObject(checkTagName);
            if (attrObj != null) {
                for (int ind=0; ind<parser.getAttributeCount(); ind++) {
                    String attrName = parser.getAttributeName(ind);
                    Field f = ClassUtils.getField(attrObj.getClass(), attrName);
                    if (f == null) continue;
                    boolean accessible = f.isAccessible();
                    f.setAccessible(true);
                    try {
                        f.set(attrObj, dataConverter.convert(f, f.getType(), parser.getAttributeValue(ind)));
                    } catch (Exception e) {}
                    // The field's previous accessibility is restored after each assignment.
                    f.setAccessible(accessible);
                }
            }
        }

        // Reads the element's content until an END_TAG; a true result from nodeParser also stops
        // the loop once the nested handling has reached the closing tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (nodeParser.parse(result, parser, checkTagName))
                break;
        }
    }

    private static class NodeParser {
        private Map<Integer, Parser> parsers = new HashMap<Integer, Parser>();

        NodeParser() {
            // Nested elements are parsed into the same result object, so child text fills fields
            // named after the child tag: for an item element containing a name element with text
            // x, x is set on the item's field name.
            parsers.put(XmlPullParser.START_TAG, new Parser() {
                @Override
                public boolean parse(XmlParseableObject result, XmlPullParser parser, String tagName) throws Exception {
                    parseXml(result, parser, parser.getName());
                    // Moves past the nested end tag; when the next event already closes the
                    // parent, returns true so the parent loop stops, and a sibling that follows at
                    // once is parsed here.
                    parser.next();
                    if (parser.getEventType() == XmlPullParser.END_TAG)
                        return true;
                    if (parser.getEventType() == XmlPullParser.START_TAG)
                        return parse(result, parser, tagName);
                    return false;
                }
            });

            parsers.put(XmlPullParser.TEXT, new Parser() {
                @Override
                public boolean parse(XmlParseableObject result, XmlPullParser parser, String tagName) throws Exception {
                    // Text is assigned to the field named after the enclosing tag, converted to
                    // that field's declared type.
                    Field f = ClassUtils.getField(result.getClass(), tagName);
                    if (f != null) {
                        boolean accessible = f.isAccessible();
                        f.setAccessible(true);
                        try {
                            f.set(result, dataConverter.convert(f, f.getType(), parser.getText()));
                        } catch (Exception e) {
                            f.set(result, dataConverter.convert(f, f.getType(), parser.getText()));
                        }
                        f.setAccessible(accessible);
                    } else {
                        // Text without a matching field goes to setValue under the enclosing tag's
                        // name, unconverted.
                        result.setValue(tagName, parser.getText());
                    }
                    return false;
                }
            });
        }

        boolean parse(XmlParseableObject result, XmlPullParser parser, String tagName) throws Exception {
            // Only START_TAG and TEXT have handlers; any other event type reaching here makes get
            // return null and the call throw NullPointerException.
            return parsers.get(parser.getEventType()).parse(result, parser, tagName);
        }
    }

    interface Parser {
        boolean parse(XmlParseableObject result, XmlPullParser parser, String tagName) throws Exception;
    }

    /**
     * Implementations are matched to XML elements by their simple class name and created by
     * newInstance.
     */
    public interface XmlParseableObject {
        void setValue(String key, String value);
        XmlParseableObject createAttributeObject(String name);
    }
}
