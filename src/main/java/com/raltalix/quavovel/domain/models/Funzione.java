/*
 * Holds one function entry of an event: its id, name, image, type, order and the object types it
 * contains. The string fields start as "" and TipiOggetto as an empty list, so the getters return
 * non-null values unless a setter is given null.
 */
package com.raltalix.quavovel.domain.models;

import java.util.ArrayList;
import java.util.List;

public class Funzione {
    private long Id;
    private long IdEvento;
    private String Nome = "";
    private String Immagine = "";
    private String Tipo = "";
    private long Ordine;

    /**
     * getTipiOggetto returns this list itself, so callers can change it in place.
     */
    private List<TipoOggetto> TipiOggetto = new ArrayList<>();

    public long getIdEvento() { return IdEvento; }
    public void setIdEvento(long value) { IdEvento = value; }

    public String getNome() {
        return Nome;
    }
    public void setNome(String value) { Nome = value; }

    public String getImmagine() {
        return Immagine;
    }
    public void setImmagine(String value) {Immagine = value;}

    public long getId() {
        return Id;
    }
    public void setId(long value) { Id = value; }

    public List<TipoOggetto> getTipiOggetto() {
        return TipiOggetto;
    }
    public void setTipiOggetto(List<TipoOggetto> value) {TipiOggetto = value;}

    public String getTipo() { return Tipo; }
    public void setTipo(String value) { Tipo = value; }

    public long getOrdine() { return Ordine; }
    public void setOrdine(long value) { Ordine = value; }
}
