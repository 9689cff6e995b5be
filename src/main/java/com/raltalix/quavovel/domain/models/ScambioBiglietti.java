/*
 * Stores one row with a caller-supplied Id, the id of the user read, and a note. All three fields
 * are ORMLite columns and marked @Expose, so a Gson configured to honour that annotation
 * serialises exactly these three.
 */
package com.raltalix.quavovel.domain.models;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "scambio_biglietti")
public class ScambioBiglietti extends DomainModel {
    @DatabaseField(columnName = "id", id = true)
    @Expose
    private long Id;

    @DatabaseField(columnName = "id_utente_letto")
    @Expose
    private long IdUtenteLetto;

    @DatabaseField(columnName = "nota")
    @Expose
    private String Nota;

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public long getIdUtenteLetto() {
        return IdUtenteLetto;
    }

    public void setIdUtenteLetto(long idUtenteLetto) {
        IdUtenteLetto = idUtenteLetto;
    }

    /**
     * Never returns null: a null note reads as "".
     */
    public String getNota() {
        return Nota == null ? "" : Nota;
    }

    public void setNota(String nota) {
        Nota = nota;
    }
}
