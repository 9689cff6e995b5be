package com.raltalix.quavovel.domain.models;

/**
 * One key/value parameter of the event (Tipo=ParametriEvento export). The field names are the
 * XML element names read by ObjectContentHandler.
 */
public class ParametroEvento {
    /**
     * No setters; only the parser fills these fields.
     */
    private String Key;
    private String Value;

    public String getKey() {
        return Key;
    }

    public String getValue() {
        return Value;
    }
}
