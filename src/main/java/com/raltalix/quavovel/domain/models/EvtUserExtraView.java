/*
 * Describes an extra user field for display: its type, order, visibility, edit and required flags,
 * its current value, and a label stored as JSON translations. getTipo turns the stored int into
 * ParametriEvtUserType, and getLabel picks the translation for ApplicationData.LINGUA or for a
 * given culture.
 */
package com.raltalix.quavovel.domain.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class EvtUserExtraView extends DomainModel {

    public enum ParametriEvtUserType {
        Undefined(0),
        String(1),
        TextArea(2),
        DateTime(3),
        List(4),
        Url(5);

        private final int value;

        ParametriEvtUserType(int i) { this.value = i; }

        public int getValue() {
            return value;
        }

        /**
         * Searches the constants one by one, and any unmatched code maps to Undefined; for
         * example, 4 gives List and 9 gives Undefined.
         */
        public static ParametriEvtUserType fromValue(int val)
        {
            return Arrays.stream(ParametriEvtUserType.values())
                    .filter(p -> p.getValue() == val)
                    .findFirst().orElse(ParametriEvtUserType.Undefined);
        }
    }

    /*** Attributes ***/

    private long Id;

    private long IdParametro;

    private String Key;

    private int Tipo;

    private long Ordine;

    private boolean CanEdit;

    private boolean CanShow;

    private boolean IsRequired;

    private String Label;

    private String Value;


    /*** Properties ***/

    public ParametriEvtUserType getTipo() {
        return ParametriEvtUserType.fromValue(Tipo);
    }

    public long getId() { return Id; }

    public long getIdParametro() {
        return IdParametro;
    }

    public String getKey() {
        return Key;
    }

    public long getOrdine() {
        return Ordine;
    }

    public void setOrdine(long value) {Ordine = value;}

    public boolean canEdit() { return CanEdit; }
    public void setCanEdit(boolean value) { CanEdit = value; }

    public boolean canShow() { return CanShow; }
    public void setCanShow(boolean value) { CanShow = value; }

    public boolean isRequired() {
        return IsRequired;
    }

    public void setRequired(boolean value) {
        IsRequired = value;
    }

    public String getValue() {
        return Value == null ? "" : Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public String getLabel() {
        return getLabel(ApplicationData.LINGUA);
    }

    /**
     * Label is expected to be a JSON array of objects with Culture and Valore. The loop does not
     * stop on a match, so the last entry whose culture matches (ignoring case) wins. With no
     * match, or with a matched empty Valore, the first entry's Valore is used, and malformed JSON
     * or a first entry without Valore yields "". For example, [{Culture it, Valore X}, {Culture
     * en, Valore Y}] gives Y for culture "EN" and X for "fr".
     */
    public String getLabel(String culture) {
        String trad = "";
        if (Label != null && !Label.isEmpty()) {
            try {
                JSONArray array = new JSONArray(Label);
                for (int i = 0 ; i< array.length();i++)
                {
                    JSONObject jo = array.getJSONObject(i);
                    if (jo.has("Culture") && jo.getString("Culture").equalsIgnoreCase(culture) && jo.has("Valore")) {
                        trad = jo.getString("Valore");
                    }
                }
                if (trad.isEmpty() && array.length() > 0) {
                    trad = array.getJSONObject(0).getString("Valore");
                }
            } catch (JSONException e) {
                trad = "";
            }
        }
        return trad;
    }

}
