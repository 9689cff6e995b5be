/*
 * Describes a beacon tied to an event: its identity (Uuid, Major, Minor, Proximity), a name,
 * title, message and URL, an on/off state, a long TmstInsOrd and a validity window.
 * getPreferenceSaveTag folds id, major, minor and the window into one string key.
 */
package com.raltalix.quavovel.domain.models;

import com.raltalix.quavovel.Utility;

import java.util.Date;

@SuppressWarnings("unused")
public class Beacon {
    private long Id;
    private long IdEvento;
    private String Messaggio;
    private String Nome;
    /**
     * Major, Minor, Proximity, ValidoDal and ValidoAl have getters but no setters in this class,
     * so code here never assigns them after construction.
     */
    private int Major;
    private int Minor;
    private String Uuid;
    private int Proximity;
    private String Url;
    private Date ValidoDal;
    private Date ValidoAl;
    private boolean Stato;
    private long TmstInsOrd;
    private String Titolo;

    public long getIdEvento() {
        return IdEvento;
    }

    public void setIdEvento(long value) {
        IdEvento = value;
    }

    public String getNome() {
        return Nome;
    }

    public void setNome(String value) {
        Nome = value;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String value) {
        Url = value;
    }

    public int getProximity() {
        return Proximity;
    }

    public String getUuid() {
        return Uuid;
    }

    public void setUuid(String value) {
        Uuid = value;
    }

    public int getMajor() {
        return Major;
    }

    public int getMinor() {
        return Minor;
    }

    public boolean isStato() {
        return Stato;
    }

    public void setStato(boolean value) {
        Stato = value;
    }

    public Date getValidoDal() {
        return ValidoDal;
    }

    public Date getValidoAl() {
        return ValidoAl;
    }

    public String getMessaggio() {
        return Messaggio;
    }

    public void setMessaggio(String value) {
        Messaggio = value;
    }

    public String getTitolo() {
        return Titolo;
    }

    public void setTitolo(String value) {
        Titolo = value;
    }

    public long getId() {
        return Id;
    }

    public void setId(long value) {
        Id = value;
    }

    public long getTmstInsOrd() {
        return TmstInsOrd;
    }

    public void setTmstInsOrd(long value) {
        TmstInsOrd = value;
    }

    /**
     * Chiave da salvare sulle Preferences, composta da id, major, minor e intervallo di validità
     * (inizio e fine valgono 0 se l'anno di fine validità non supera il 2000).
     */
    public String getPreferenceSaveTag() {
        long inizio = 0;
        long fine = 0;
        // A null ValidoAl counts as year 0 (Utility.dammiAnno) and leaves both bounds 0; past
        // this check a null ValidoDal throws NullPointerException.
        if (Utility.dammiAnno(ValidoAl) > 2000) {
            inizio = ValidoDal.getTime();
            fine = ValidoAl.getTime();
        }
        // Example: Id 7, Major 100, Minor 3 and ValidoAl in 2024 give "_7_100_3_<ValidoDal
        // ms>_<ValidoAl ms>_", while ValidoAl in 1999 gives "_7_100_3_0_0_". Changing the window
        // changes the key, so a value saved under an older key no longer matches.
        return "_" + Id + "_" + Major + "_" + Minor + "_" + inizio + "_" + fine + "_";
    }
}
