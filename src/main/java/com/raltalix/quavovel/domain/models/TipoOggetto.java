/*
 * Holds a type of object together with its list of objects, each a map from field name to value.
 * The display name falls back from LabelTipoOggetto to Label to NomeTipoOggetto, while
 * getNomeTipoOggettoOrg gives the raw name. getOggetti sorts the list in place on every call,
 * driven by marker keys in the first object: a key ending in "@@ordineLista" with value true picks
 * the field to sort by, and that field's "@@tipoOrdinamento" entry picks the direction.
 */
package com.raltalix.quavovel.domain.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class TipoOggetto {


    private long IdFunzione;
    private long IdTipoOggetto;
    private String NomeTipoOggetto;

    private long Id;
    private List<Map<String, Object>> oggetti = new ArrayList<Map<String, Object>>();

    private String TipoBaseTipoOggetto;
    private long Ordine;
    private String Descrizione;
    private String LabelTipoOggetto;
    private String Label;
    private boolean RichiedeLogin;
    private String Tag;
    private boolean Rating;
    private boolean MostraHeader;


    public long getIdFunzione() {
        return IdFunzione;
    }

    public void setIdFunzione(long idFunzione) {
        IdFunzione = idFunzione;
    }

    public long getIdTipoOggetto() {
        return IdTipoOggetto;
    }

    public void setIdTipoOggetto(long idTipoOggetto) {
        IdTipoOggetto = idTipoOggetto;
    }

    /**
     * A label counts only if it has non-whitespace text: with LabelTipoOggetto "  ", Label "Sala"
     * and NomeTipoOggetto "Room" the result is "Sala"; if both labels are blank or null the raw
     * name is returned, which may itself be null.
     */
    public String getNomeTipoOggetto() {

        return LabelTipoOggetto != null && LabelTipoOggetto.trim().length() > 0 ?
                LabelTipoOggetto : Label != null && Label.trim().length() > 0 ? Label : NomeTipoOggetto;

    }

    /**
     * Ignores the labels and turns a null name into an empty string.
     */
    public String getNomeTipoOggettoOrg(){
        return NomeTipoOggetto == null ? "" : NomeTipoOggetto;
    }

    public void setNomeTipoOggetto(String nomeTipoOggetto) {
        NomeTipoOggetto = nomeTipoOggetto;
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    /**
     * The sort mutates the stored list, so a list returned earlier can change order; the list must
     * be non-null, and mutable whenever a marker key is present in the first item. An empty list
     * is returned untouched.
     */
    public List<Map<String, Object>> getOggetti() {
        if (oggetti.size() > 0) {
            Map<String, Object> first = oggetti.get(0);
            String ordinePer = null;
            boolean asc = true;
            // Only the first object is inspected, and with more than one flagged key the first met
            // in the map's iteration order wins. A flag value that is not a Boolean throws
            // ClassCastException out of this method.
            for (String key : first.keySet()) {
                if (key.endsWith("@@ordineLista")) {
                    Boolean ordineLista = (Boolean) first.get(key);
                    if(ordineLista != null && ordineLista) {
                        // The field name is the part before the first "@@": "Data@@ordineLista"
                        // sorts by "Data".
                        ordinePer = key.split("@@")[0];
                        // The direction is read from the chosen key's "@@tipoOrdinamento". Any value
                        // other than "asc" (ignoring case) sorts descending, and a missing value keeps ascending.
                        String tipoOrdinamento = (String) first.get(ordinePer + "@@tipoOrdinamento");
                        if(tipoOrdinamento != null && ! tipoOrdinamento.equalsIgnoreCase("asc"))
                            asc = false;
                    }
                }
                if( ordinePer != null)
                    break;
            }

            if(ordinePer != null){
                final String key = ordinePer;
                final boolean ascending = asc;
                Collections.sort(oggetti, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        int res = 0;
                        // A missing value sorts last in either direction. A non-Comparable value, or
                        // values of mismatched types, makes the pair compare as equal instead of
                        // stopping the sort.
                        try {
                            Comparable val1 = (Comparable) o1.get(key);
                            Comparable val2 = (Comparable) o2.get(key);
                            if (val1 == null || val2 == null)
                                res = (val1 == null ? 1 : 0) - (val2 == null ? 1 : 0);
                            else if (ascending)
                                res = val1.compareTo(val2);
                            else
                                res = val2.compareTo(val1);
                        }
                        catch (Exception exc) {
                            res = 0;
                            exc.printStackTrace();
                        }

                        return res;
                    }
                });
            }

        }

        return oggetti;
    }


    /**
     * Replaces the list by reference; it is sorted in place on the next getOggetti call.
     */
    public void setOggetti(List<Map<String, Object>> oggetti) {
        this.oggetti = oggetti;
    }

    public String getTipoBaseTipoOggetto() {
        return TipoBaseTipoOggetto;
    }

    public void setTipoBaseTipoOggetto(String tipoBaseTipoOggetto) {
        TipoBaseTipoOggetto = tipoBaseTipoOggetto;
    }

    public long getOrdine() {
        return Ordine;
    }

    public void setOrdine(long ordine) {
        Ordine = ordine;
    }

    public String getDescrizione() {
        return Descrizione;
    }

    public void setDescrizione(String descrizione) {
        Descrizione = descrizione;
    }

    public String getLabelTipoOggetto() {
        return LabelTipoOggetto;
    }

    public void setLabelTipoOggetto(String labelTipoOggetto) {
        LabelTipoOggetto = labelTipoOggetto;
    }

    public String getLabel() {
        return Label;
    }

    public void setLabel(String label) {
        Label = label;
    }

    public boolean isRichiedeLogin() {
        return RichiedeLogin;
    }

    public String getTag() {
        return Tag;
    }

    public void setTag(String tag) {
        Tag = tag;
    }

    public boolean isRating() {
        return Rating;
    }

    public void setRating(boolean rating) {
        Rating = rating;
    }

    public boolean isMostraHeader() {
        return MostraHeader;
    }

    public void setMostraHeader(boolean mostraHeader) {
        MostraHeader = mostraHeader;
    }
}
