/*
 * Holds one node of an event's file tree: identifiers, a description, a type, a code, several
 * forms of path, an ordering value and a message for empty folders. Children sit in Entries, so a
 * directory node carries its contents as a nested list of the same type, and walking the tree
 * means recursing through getEntries.
 */
package com.raltalix.quavovel.domain.models;

import java.util.ArrayList;
import java.util.List;

public class FsEntry {


    /**
     * These type codes are declared as long, the same type as IdTipo; nothing in this class
     * compares them.
     */
    public static final long PDF = 2;
    public static final long DIRECTORY = 3;
    public static final long VIDEO = 4;


    private long Id;

    private long IdTipo;

    private long IdEvento;

    private String Descrizione;

    private String Path;

    private String Tipo;

    private String Codice;

    private long Ordine;

    private String PathFisico;
    private String PathCompleto;

    private String MsgCartellaVuota;

    /**
     * Starts as an empty list so a leaf can be walked without a null check; setEntries replaces
     * the list itself, and passing null removes that guarantee.
     */
    private List<FsEntry> Entries = new ArrayList<>();


    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public long getIdTipo() {
        return IdTipo;
    }

    public void setIdTipo(long idTipo) {
        IdTipo = idTipo;
    }

    public long getIdEvento() {
        return IdEvento;
    }

    public void setIdEvento(long idEvento) {
        IdEvento = idEvento;
    }

    public String getDescrizione() {
        return Descrizione;
    }

    public void setDescrizione(String descrizione) {
        Descrizione = descrizione;
    }

    public String getPathCompleto() { return PathCompleto; };
    public void setPathCompleto(String value) { PathCompleto = value; }

    public String getTipo() {
        return Tipo;
    }

    public void setTipo(String tipo) {
        Tipo = tipo;
    }

    public String getPath() {
        return Path;
    }

    public void setPath(String path) {
        Path = path;
    }

    public String getCodice() {
        return Codice;
    }

    public void setCodice(String codice) {
        Codice = codice;
    }

    public List<FsEntry> getEntries() {
        return Entries;
    }

    public void setEntries(List<FsEntry> entries) {
        Entries = entries;
    }

    public long getOrdine()  { return Ordine; }
    public void setOrdine(long value) { Ordine = value; }

    public String getPathFisico() { return PathFisico; }
    public void setPathFisico(String value) {PathFisico = value;}

    public String getMsgCartellaVuota() {return MsgCartellaVuota;}
    public void setMsgCartellaVuota(String value) {MsgCartellaVuota = value;}
}
