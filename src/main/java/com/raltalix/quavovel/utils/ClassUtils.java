package com.raltalix.quavovel.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metodi di utilità per classi e relativi campi
 */
public final class ClassUtils {

    /**
     * Cerca ricorsivamente tutti i campi dichiarati della classe in oggetto ed eventuali superclassi
     *
     * @param type   classe di cui cercare i campi
     * @param fields lista da riempire con i field trovati
     */
    private static void findFields(Class type, List<Field> fields) {
        // Walks up the hierarchy and stops at a class whose simple name is "object" in any case,
        // so the fields of Object are never collected.
        if (type != null && !type.getSimpleName().equalsIgnoreCase("object")) {
            final Field[] fieldsAr = type.getDeclaredFields();
            // Subclass fields come before superclass fields; a field that hides one in a
            // superclass shows up once per declaring class.
            for (Field f : fieldsAr) {
                fields.add(f);
            }
            findFields(type.getSuperclass(), fields);
        }
    }

    /**
     * Cerca il field indicato in classe e superclassi
     *
     * @param type      classe in esame
     * @param fieldName nome del campo
     * @return field o null se non trovato
     */
    private static Field findField(Class type, String fieldName) {
        Field field = null;
        if (type != null && !type.getSimpleName().equalsIgnoreCase("object")) {
            try {
                // If the field is not declared here, the search continues in the superclass; the
                // first match, closest to the given class, wins.
                field = type.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                field = findField(type.getSuperclass(), fieldName);
            }
        }
        return field;
    }

    /**
     * Ritorna la lista di tutti i fields della classe in lavorazione e delle superclassi
     *
     * @param cls classe in lavorazione
     * @return lista di fields
     */
    public static List<Field> getFields(Class cls) {
        final List<Field> fields = new ArrayList<Field>();
        findFields(cls, fields);
        return fields;
    }

    /**
     * Ritorna il field cercandolo ricorsivamente nella classe e nelle relative superclassi
     *
     * @param cls       classe da esaminare
     * @param fieldName nome del campo da trovare
     * @return field o null se non trovato
     */
    public static Field getField(Class cls, String fieldName) {
        return findField(cls, fieldName);
    }

    /**
     * Inizializza i campi dell'oggetto su valori sentinella (MIN_VALUE per i numerici,
     * carattere nullo, stringa vuota, null per gli altri)
     *
     * @param item oggetto da inizializzare
     */
    public static void initializeFields(Object item) {
        final Class cls = item.getClass();
        final List<Field> fields = getFields(cls);
        for (Field f : fields) {
            final boolean wasAccessible = f.isAccessible();
            try {
                f.setAccessible(true);
                if ("byte".equalsIgnoreCase(f.getType().getSimpleName())) {
                    f.setByte(item, Byte.MIN_VALUE);
                } else if ("char".equalsIgnoreCase(f.getType().getSimpleName())) {
                    f.setChar(item, (char) 0);
                } else if ("short".equalsIgnoreCase(f.getType().getSimpleName())) {
                    f.setShort(item, Short.MIN_VALUE);
                } else if ("float".equalsIgnoreCase(f.getType().getSimpleName())) {
                    // Float.MIN_VALUE and Double.MIN_VALUE are the smallest positive values, not
                    // the most negative, so unlike the integer sentinels they are greater than
                    // zero.
                    f.setFloat(item, Float.MIN_VALUE);
                } else if ("long".equalsIgnoreCase(f.getType().getSimpleName())) {
                    f.setLong(item, Long.MIN_VALUE);
                } else if ("int".equalsIgnoreCase(f.getType().getSimpleName())) {
                    f.setInt(item, Integer.MIN_VALUE);
                } else if ("double".equalsIgnoreCase(f.getType().getSimpleName())) {
                    f.setDouble(item, Double.MIN_VALUE);
                } else if ("string".equalsIgnoreCase(f.getType().getSimpleName())) {
                    f.set(item, "");
                } else {
                    // Fails on an unrecognised primitive such as boolean, and also on static
                    // final fields; the exception is printed and the loop moves on.
                    f.set(item, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // ripristina l'accessibilità originale
                f.setAccessible(wasAccessible);
            }
        }
    }

    /**
     * Returns the fields of item whose value differs from the sentinels written by
     * initializeFields and is not null.
     */
    public static List<Field> getEnhancedFieldList(Object item) {
        final Class<?> cls = item.getClass();
        final List<Field> fields = getFields(cls);
        // Iterates backwards so that removing by index does not skip the next element.
        for (int i = fields.size() - 1; i >= 0; i--) {
            final Field f = fields.get(i);
            final boolean wasAccessible = f.isAccessible();
            try {
                fields.get(i).setAccessible(true);
                // scarta i campi ancora sui valori sentinella o null
                if ("byte".equalsIgnoreCase(fields.get(i).getType().getSimpleName()) && fields.get(i).getByte(item) == Byte.MIN_VALUE) {
                    fields.remove(i);
                } else if ("char".equalsIgnoreCase(fields.get(i).getType().getSimpleName()) && fields.get(i).getChar(item) == ((char) 0)) {
                    fields.remove(i);
                } else if ("short".equalsIgnoreCase(fields.get(i).getType().getSimpleName()) && fields.get(i).getShort(item) == Short.MIN_VALUE) {
                    fields.remove(i);
                } else if ("float".equalsIgnoreCase(fields.get(i).getType().getSimpleName()) && fields.get(i).getFloat(item) == Float.MIN_VALUE) {
                    fields.remove(i);
                } else if ("long".equalsIgnoreCase(fields.get(i).getType().getSimpleName()) && fields.get(i).getLong(item) == Long.MIN_VALUE) {
                    fields.remove(i);
                } else if ("int".equalsIgnoreCase(fields.get(i).getType().getSimpleName()) && fields.get(i).getInt(item) == Integer.MIN_VALUE) {
                    fields.remove(i);
                } else if ("double".equalsIgnoreCase(fields.get(i).getType().getSimpleName()) && fields.get(i).getDouble(item) == Double.MIN_VALUE) {
                    fields.remove(i);
                } else if (fields.get(i).get(item) == null) {
                    fields.remove(i);
                }
            } catch (Exception e) {
            } finally {
                f.setAccessible(wasAccessible);
            }
        }
        return fields;
    }

    public static Map<String, Object> getEnhancedFieldsMap(Object item) {
        final Map<String, Object> resultMap = new HashMap<>();
        final List<Field> fields = getEnhancedFieldList(item);
        for (Field f : fields) {
            final boolean wasAccessible = f.isAccessible();
            try {
                f.setAccessible(true);
                // When names repeat across the hierarchy, the later entry in the list, the
                // superclass field, overwrites the earlier one in the map.
                resultMap.put(f.getName(), f.get(item));
            } catch (Exception e) {
            } finally {
                f.setAccessible(wasAccessible);
            }
        }
        return resultMap;
    }

}
