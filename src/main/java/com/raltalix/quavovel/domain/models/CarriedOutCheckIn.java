/*
 * ORMLite entity for rows of carried_out_checkins, one record per check-in with its session,
 * event-user id, entry and exit dates and an integer source code for each. getSourceIn and
 * getSourceOut turn those codes into Source values. getMovementType classifies the record by
 * comparing the dates with a fixed minimum-date sentinel. Construction goes through DomainModel,
 * whose constructor calls ClassUtils.initializeFields.
 */
package com.raltalix.quavovel.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("unused")
@DatabaseTable(tableName = "carried_out_checkins")
public class CarriedOutCheckIn extends DomainModel {

    /**
     * id = true makes Id the primary key ORMLite uses to find, update and delete the row.
     */
    @DatabaseField(columnName = "id", id = true)
    private long Id;

    @DatabaseField(columnName = "id_session")
    private long IdSessione;

    @DatabaseField(columnName = "id_evt_user")
    private long IdEvtUser;

    @DatabaseField(columnName = "date_in")
    private Date DataIn;

    @DatabaseField(columnName = "date_out")
    private Date DataOut;

    @DatabaseField(columnName = "id_session_type_in")
    private int IdTipoSessioneIn;

    @DatabaseField(columnName = "id_session_type_out")
    private int IdTipoSessioneOut;

    public long getId() {
        return Id;
    }

    public void setId(long value) {
        Id = value;
    }

    public long getIdSessione() {
        return IdSessione;
    }

    public void setIdSessione(long value) {
        IdSessione = value;
    }

    public long getIdEvtUser() {
        return IdEvtUser;
    }

    public void setIdEvtUser(long value) {
        IdEvtUser = value;
    }

    public Date getDataIn() {
        return DataIn;
    }

    public void setDataIn(Date value) {
        DataIn = value;
    }

    public Date getDataOut() {
        return DataOut;
    }

    public void setDataOut(Date value) {
        DataOut = value;
    }

    public int getIdTipoSessioneIn() {
        return IdTipoSessioneIn;
    }

    public void setIdTipoSessioneIn(int value) {
        IdTipoSessioneIn = value;
    }

    public int getIdTipoSessioneOut() {
        return IdTipoSessioneOut;
    }

    public void setIdTipoSessioneOut(int value) {
        IdTipoSessioneOut = value;
    }

    public Source getSourceIn() {
        return Source.fromValue(IdTipoSessioneIn);
    }

    public Source getSourceOut() {
        return Source.fromValue(IdTipoSessioneOut);
    }

    public enum Source {
        UNKNOWN(0),
        WEB(1),
        BEACON(2),
        QRCODE(3);

        private final int value;

        Source(final int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over the constants: 2 gives BEACON, while any code with no constant, such as
         * 7 or -1, gives UNKNOWN, the same as 0.
         */
        public static Source fromValue(final int value) {
            for (Source source : Source.values()) {
                if (source.getValue() == value) {
                    return source;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Tipo di movimentazione del check-in corrente; la data minima è 0001-01-01T00:00:00:
     * se DataIn è la data minima il check-in non è ancora eseguito;
     * altrimenti, se DataOut è la data minima, il check-in è eseguito ma il check-out no;
     * in tutti gli altri casi sono stati eseguiti sia il check-in sia il check-out.
     */
    public enum Type {
        CHECK_IN_NOT_YET_DONE,
        CHECK_IN_DONE,
        CHECK_OUT_DONE
    }

    public Type getMovementType() {
        // The pattern has no zone, so the sentinel is parsed as midnight of 0001-01-01 in the
        // default time zone; Date.equals then needs the stored date to hold exactly that
        // millisecond value.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date dataCmp = format.parse("0001-01-01T00:00:00");
            // Only ParseException is caught, so a null DataIn, or a null DataOut when DataIn is
            // not the sentinel, throws NullPointerException out of this method.
            if (DataIn.equals(dataCmp)) {
                return Type.CHECK_IN_NOT_YET_DONE;
            } else if (DataOut.equals(dataCmp)) {
                return Type.CHECK_IN_DONE;
            } else {
                // Reached for any DataOut that is not the sentinel; whether DataOut comes after
                // DataIn is not checked.
                return Type.CHECK_OUT_DONE;
            }
        } catch (ParseException e) {
            // Only a failure to parse the fixed literal lands here, and the record is then treated
            // as not yet checked in.
            return Type.CHECK_IN_NOT_YET_DONE;
        }
    }
}
