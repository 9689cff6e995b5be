/*
 * Carries one message record as plain mutable state: title, text, image, link, the OS and
 * app-version targeting fields and its validity window. Every method reads or writes exactly one
 * field and checks nothing, so keeping related fields consistent is left to whoever fills the
 * object.
 */
package com.raltalix.quavovel.domain.models;

import java.util.Date;

public class Messaggio 
{

    private long Id;

    private long IdEvento;
    private Date DataLettura;

    private String Titolo;
    /**
     * The validity window is held twice, as Date values here and as separate date and time strings
     * below. Each setter touches only its own field, so changing a Date does not update the
     * matching strings, and the reverse holds too.
     */
    private Date DataOraFineValidita;
    private Date DataOraInizioValidita;
    private String OraInizioValidita;
    private String TempoValidita;
    private String DataFineValidita;
    private String OraFineValidita;
    /**
     * Kept as raw text; nothing in this class parses it or compares it with Versione, Os or VerOs.
     */
    private String RangeVersione;
    private String DataInizioValidita;
    private String Os;
    private String VerOs;
    private String Versione;
    /**
     * Immagine and PathRelativeImmagine are independent strings; neither is derived from the
     * other.
     */
    private String Immagine;
    private String PathRelativeImmagine;


    private String Testo;

    private String url;

    /**
     * These two text identifiers are separate from the numeric Id, and no method links or derives
     * one from another.
     */
    private String messageObjectId;
    private String parseObjectId;

    public long getIdEvento() {
        return IdEvento;
    }

    public void setIdEvento(long idEvento) {
        IdEvento = idEvento;
    }

    /**
     * Returns the stored Date object itself, not a copy, so a caller that mutates it changes this
     * message too.
     */
    public Date getDataOraInizioValidita() {
        return DataOraInizioValidita;
    }

    public void setDataOraInizioValidita(Date dataOraInizioValidita) {
        DataOraInizioValidita = dataOraInizioValidita;
    }

    public Date getDataOraFineValidita() {
        return DataOraFineValidita;
    }

    public void setDataOraFineValidita(Date dataOraFineValidita) {
        DataOraFineValidita = dataOraFineValidita;
    }

    public String getTitolo() {
        return Titolo;
    }

    public void setTitolo(String titolo) {
        Titolo = titolo;
    }

    public String getImmagine() {
        return Immagine;
    }

    public void setImmagine(String immagine) {
        Immagine = immagine;
    }

    public String getPathRelativeImmagine() {
        return PathRelativeImmagine;
    }

    public void setPathRelativeImmagine(String pathRelativeImmagine) {
        PathRelativeImmagine = pathRelativeImmagine;
    }

    public String getVersione() {
        return Versione;
    }

    public void setVersione(String versione) {
        Versione = versione;
    }

    public String getOs() {
        return Os;
    }

    public void setOs(String os) {
        Os = os;
    }

    public String getVerOs() {
        return VerOs;
    }

    public void setVerOs(String verOs) {
        VerOs = verOs;
    }

    public String getDataInizioValidita() {
        return DataInizioValidita;
    }

    public void setDataInizioValidita(String dataInizioValidita) {
        DataInizioValidita = dataInizioValidita;
    }

    public String getOraInizioValidita() {
        return OraInizioValidita;
    }

    public void setOraInizioValidita(String oraInizioValidita) {
        OraInizioValidita = oraInizioValidita;
    }

    public String getTempoValidita() {
        return TempoValidita;
    }

    public void setTempoValidita(String tempoValidita) {
        TempoValidita = tempoValidita;
    }

    public String getDataFineValidita() {
        return DataFineValidita;
    }

    public void setDataFineValidita(String dataFineValidita) {
        DataFineValidita = dataFineValidita;
    }

    public String getOraFineValidita() {
        return OraFineValidita;
    }

    public void setOraFineValidita(String oraFineValidita) {
        OraFineValidita = oraFineValidita;
    }

    public String getRangeVersione() {
        return RangeVersione;
    }

    public void setRangeVersione(String rangeVersione) {
        RangeVersione = rangeVersione;
    }

    /**
     * Id is a primitive long, so it reads 0 until setId is called.
     */
    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public String getTesto() {
        return Testo;
    }

    public void setTesto(String testo) {
        Testo = testo;
    }

    public void setDataLettura(Date dataLettura) {
        DataLettura = dataLettura;
    }

    public void setParseObjectId(String parseObjectId) {
        this.parseObjectId = parseObjectId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMessageObjectId() {
        return messageObjectId;
    }

    public void setMessageObjectId(String messageObjectId) {
        this.messageObjectId = messageObjectId;
    }

}
