/*
 * Queues one check-in or check-out as an ORMLite row, recording the session, user, QR code,
 * movement type and time. copyFrom transfers every stored field except the generated id, so the
 * target keeps its own key.
 */
package com.raltalix.quavovel.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "pending_checkins")
public class PendingCheckIn extends DomainModel {
    /**
     * generatedId lets the database assign the key on insert; there is no setter, and the value is
     * 0 before that.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField(columnName = "is_check_in")
    private boolean bCheckIn; // se è true registro un checkin in, altrimenti un check out
    @DatabaseField(columnName = "movement_type")
    private int MovementType;
    @DatabaseField(columnName = "qr_code")
    private String QrCode;
    @DatabaseField(columnName = "id_sessione")
    private long IdSession;
    @DatabaseField(columnName = "id_evt_user")
    private long IdEvtUser;
    @DatabaseField(columnName = "date")
    private Date Data;

    public long getId() {
        return id;
    }

    public boolean isbCheckIn() {
        return bCheckIn;
    }
    public void setbCheckIn(boolean bCheckIn) {
        this.bCheckIn = bCheckIn;
    }

    public int getMovementType() {
        return MovementType;
    }
    public void setMovementType(int movementType) {
        MovementType = movementType;
    }

    public String getQrCode() {
        return QrCode;
    }
    public void setQrCode(String qrCode) {
        QrCode = qrCode;
    }

    public long getIdSessione() {
        return IdSession;
    }
    public void setIdSessione(long idSessione) {
        IdSession = idSessione;
    }

    public long getIdEvtUser() {
        return IdEvtUser;
    }
    public void setIdEvtUser(long idEvtUser) {
        IdEvtUser = idEvtUser;
    }

    public Date getData() {
        return Data;
    }
    public void setData(Date data) { Data = data; }

    /**
     * Data is copied by reference, so afterwards both objects share the same Date instance.
     */
    public void copyFrom(PendingCheckIn source) {
        bCheckIn = source.bCheckIn;
        MovementType = source.MovementType;
        QrCode = source.QrCode;
        IdSession = source.IdSession;
        IdEvtUser = source.IdEvtUser;
        Data = source.Data;

    }
}
