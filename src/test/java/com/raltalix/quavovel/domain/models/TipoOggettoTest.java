/*
 * Checks that the object list of a TipoOggetto comes back sorted by whichever field carries a true
 * "<field>@@ordineLista" flag: ascending by default, descending when "<field>@@tipoOrdinamento" is
 * "DESC", and with objects lacking a value at the end. Each test adds items out of order through
 * getOggetti, then fetches the list again and checks every position.
 */
package com.raltalix.quavovel.domain.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TipoOggettoTest {

    /**
     * Builds an item whose "Nome" field is marked for ordering with the "@@" attribute-key
     * convention; a null name still gets the marker.
     */
    private static Map<String, Object> oggetto(String nome) {
        Map<String, Object> o = new HashMap<>();
        o.put("Nome", nome);
        o.put("Nome@@ordineLista", Boolean.TRUE);
        return o;
    }

    @Test
    public void oggettiSortedByTheFieldMarkedForOrdering() {
        TipoOggetto t = new TipoOggetto();
        t.getOggetti().add(oggetto("Zeta"));
        t.getOggetti().add(oggetto("Alfa"));
        t.getOggetti().add(oggetto("Mu"));
        List<Map<String, Object>> l = t.getOggetti();
        assertEquals("Alfa", l.get(0).get("Nome"));
        assertEquals("Mu", l.get(1).get("Nome"));
        assertEquals("Zeta", l.get(2).get("Nome"));
    }

    /** The direction is the marked field's own "@@tipoOrdinamento" (issue 9). */
    @Test
    public void oggettiSortedDescendingWhenTheMarkedFieldSaysSo() {
        TipoOggetto t = new TipoOggetto();
        for (String nome : new String[] { "Alfa", "Zeta", "Mu" }) {
            Map<String, Object> o = oggetto(nome);
            o.put("Nome@@tipoOrdinamento", "DESC");
            t.getOggetti().add(o);
        }
        List<Map<String, Object>> l = t.getOggetti();
        assertEquals("Zeta", l.get(0).get("Nome"));
        assertEquals("Mu", l.get(1).get("Nome"));
        assertEquals("Alfa", l.get(2).get("Nome"));
    }

    /** An object without the marked field goes last instead of stopping the sort where it stands. */
    @Test
    public void oggettiSenzaIlCampoInFondo() {
        TipoOggetto t = new TipoOggetto();
        t.getOggetti().add(oggetto("Zeta"));
        // The marker is present but the value is null, so the null itself has to be placed by the
        // sort, not just skipped over.
        t.getOggetti().add(oggetto(null));
        t.getOggetti().add(oggetto("Alfa"));
        List<Map<String, Object>> l = t.getOggetti();
        assertEquals("Alfa", l.get(0).get("Nome"));
        assertEquals("Zeta", l.get(1).get("Nome"));
        assertEquals(null, l.get(2).get("Nome"));
    }
}
