/*
 * Plain mutable holder for one check-in movement: its id, date, session id and an integer
 * session-type code, each stored and returned as given.
 */
package com.raltalix.quavovel.domain.models;

import java.util.Date;

@SuppressWarnings("unused")
public class CheckinMovimento {
    private Date Data;
    private long Id;
    private long IdSessione;
    /**
     * Kept as a raw int; no mapping to a named type happens in this class.
     */
    private int IdTipoSessione;

    public long getIdSessione() {
        return IdSessione;
    }

    @SuppressWarnings("WeakerAccess")
    public void setIdSessione(long value) {
        IdSessione = value;
    }

    public Date getData() {
        return Data;
    }

    public void setData(Date value) {
        Data = value;
    }

    public int getIdTipoSessione() {
        return IdTipoSessione;
    }

    public void setIdTipoSessione(int value) {
        IdTipoSessione = value;
    }

    public long getId() {
        return Id;
    }

    public void setId(long value) {
        Id = value;
    }

}
