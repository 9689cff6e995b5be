/*
 * Plain mutable bean for one scheduled entry: start and end date-time, title, text, detail and
 * agenda strings, main-event and show-time flags, ids tying it to an event, a meeting type and an
 * object type, and a list of associated objects as key-value maps. There is no logic here. Every
 * setter stores its argument and every getter returns the stored reference, so Date and List
 * values are shared with the caller rather than copied.
 */
package com.raltalix.quavovel.domain.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class Appuntamento {
    private String Agenda;
    private Date DataOra;
    private Date DataOraFine;
    private String Dettaglio;
    private boolean EventoPrincipale;
    private long Id;
    private long IdEvento;
    /**
     * Associated-object ids are kept as one String, separate from the oggetti list and from
     * NumeroOggettiAssociati; nothing in this class keeps the three consistent.
     */
    private String IdOggettiAssociati;
    private long IdTipoIncontro;
    private long IdTipoOggetto;
    private boolean MostraOra;
    private long NumeroOggettiAssociati;
    private String Testo;
    private String Titolo;
    /**
     * Starts as an empty list, so getOggetti returns a usable list on a new instance; only
     * setOggetti(null) makes it null.
     */
    private List<Map<String, Object>> oggetti = new ArrayList<>();

    public long getIdEvento() {
        return IdEvento;
    }

    public void setIdEvento(long value) {
        IdEvento = value;
    }

    public long getIdTipoIncontro() {
        return IdTipoIncontro;
    }

    public void setIdTipoIncontro(long value) {
        IdTipoIncontro = value;
    }

    public Date getDataOra() {
        return DataOra;
    }

    public void setDataOra(Date value) {
        DataOra = value;
    }

    public String getTesto() {
        return Testo;
    }

    public void setTesto(String value) {
        Testo = value;
    }

    public String getTitolo() {
        return Titolo;
    }

    public void setTitolo(String value) {
        Titolo = value;
    }

    public String getAgenda() {
        return Agenda;
    }

    public void setAgenda(String value) {
        Agenda = value;
    }

    public long getNumeroOggettiAssociati() {
        return NumeroOggettiAssociati;
    }

    public void setNumeroOggettiAssociati(long value) {
        NumeroOggettiAssociati = value;
    }

    public String getIdOggettiAssociati() {
        return IdOggettiAssociati;
    }

    public void setIdOggettiAssociati(String value) {
        IdOggettiAssociati = value;
    }

    public long getIdTipoOggetto() {
        return IdTipoOggetto;
    }

    public void setIdTipoOggetto(long value) {
        IdTipoOggetto = value;
    }

    public long getId() {
        return Id;
    }

    public void setId(long value) {
        Id = value;
    }

    public List<Map<String, Object>> getOggetti() {
        return oggetti;
    }

    /**
     * Replaces the list reference, so later changes the caller makes to the passed list show
     * through getOggetti.
     */
    public void setOggetti(List<Map<String, Object>> value) {
        oggetti = value;
    }

    public boolean isEventoPrincipale() {
        return EventoPrincipale;
    }

    public void setEventoPrincipale(boolean value) {
        EventoPrincipale = value;
    }

    public boolean isMostraOra() {
        return MostraOra;
    }

    public void setMostraOra(boolean value) {
        MostraOra = value;
    }

    public Date getDataOraFine() {
        return DataOraFine;
    }

    public void setDataOraFine(Date value) {
        DataOraFine = value;
    }

    public String getDettaglio() {
        return Dettaglio;
    }

    public void setDettaglio(String value) {
        Dettaglio = value;
    }

}
