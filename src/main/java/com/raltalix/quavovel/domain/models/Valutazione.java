/*
 * Builds a rating record, a score with an optional note for one item, which Gson serializes under
 * the names in its SerializedName annotations; event and user come from ApplicationData and the
 * device id from Utility.
 */
package com.raltalix.quavovel.domain.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.ui.components.StatsManager;

public class Valutazione {

    @SerializedName("IdEvento")
    private long idEvento;

    @SerializedName("IdUser")
    private long idUser;

    @SerializedName("IdCurrentType")
    private long idCurrentType;

    @SerializedName("IdCurrent")
    private long idCurrent;

    @SerializedName("UUID")
    private String uuid;

    @SerializedName("Note")
    private String note;

    @SerializedName("Rating")
    private int rate;

    /**
     * The item type is stored as the ordinal of StatsManager.StatsType, so it shifts if the enum's
     * constants are reordered. rate and note are stored as given, with no range or null check.
     */
    public Valutazione(Context ctx, long id, StatsManager.StatsType cType, int rate, String note){
        this.idCurrent = id;
        this.idCurrentType = cType.ordinal();
        // Event and user are read once here; later changes in ApplicationData do not update this
        // record.
        this.idEvento = ApplicationData.ID_EVENTO();
        this.idUser = ApplicationData.ID_USER();
        this.uuid = Utility.getDeviceId(ctx);
        this.note = note;
        this.rate = rate;
    }

    public long getIdCurrent() {
        return idCurrent;
    }

    public void setIdCurrent(long idCurrent) {
        this.idCurrent = idCurrent;
    }

    public long getIdCurrentType() {
        return idCurrentType;
    }

    public void setIdCurrentType(long idCurrentType) {
        this.idCurrentType = idCurrentType;
    }

    public long getIdEvento() {
        return idEvento;
    }

    public void setIdEvento(long idEvento) {
        this.idEvento = idEvento;
    }

    public long getIdUser() {
        return idUser;
    }

    public void setIdUser(long idUser) {
        this.idUser = idUser;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
