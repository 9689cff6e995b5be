/*
 * Represents one personal-agenda row that stands for either an agenda entry or a booking, told
 * apart by TypeMyAgenda. Every accessor reads or writes a single field without checks, so a type
 * value other than the two constants passes through unchanged.
 */
package com.raltalix.quavovel.domain.models;

import java.util.Date;

public class MyAgendaView {

    /**
     * Values intended for TypeMyAgenda; setTypeMyAgenda does not enforce them.
     */
    public static final long TYPE_AGENDA = 1;
    public static final long TYPE_BOOKING = 2;

    private long TypeMyAgenda;
    private long IdObject;
    /**
     * Start and end are kept both as time strings and as Dates, and each setter updates only its
     * own field.
     */
    private String StartTime;
    private String EndTime;
    private Date StartDate;
    private Date EndDate;
    private String Note;

    /**
     * Two independent strings; neither setter derives one from the other.
     */
    private String TmstInsOrd;
    private String TmstInsToString;

    private long IdUtente;

    public Date getStartDate() {
        return StartDate;
    }

    public void setStartDate(Date startDate) {
        StartDate = startDate;
    }

    public Date getEndDate() {
        return EndDate;
    }

    public void setEndDate(Date endDate) {
        EndDate = endDate;
    }

    public long getIdUtente() {
        return IdUtente;
    }

    public void setIdUtente(long idUtente) {
        IdUtente = idUtente;
    }

    public long getIdObject() {
        return IdObject;
    }

    public void setIdObject(long idObject) {
        IdObject = idObject;
    }

    public long getTypeMyAgenda() {
        return TypeMyAgenda;
    }

    public void setTypeMyAgenda(long typeMyAgenda) {
        TypeMyAgenda = typeMyAgenda;
    }

    public String getNote() {
        return Note;
    }

    public void setNote(String note) {
        Note = note;
    }

    public String getStartTime() {
        return StartTime;
    }

    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public void setEndTime(String endTime) {
        EndTime = endTime;
    }

    public String getTmstInsOrd() {
        return TmstInsOrd;
    }

    public void setTmstInsOrd(String tmstInsOrd) {
        TmstInsOrd = tmstInsOrd;
    }

    public String getTmstInsToString() {
        return TmstInsToString;
    }

    public void setTmstInsToString(String tmstInsToString) {
        TmstInsToString = tmstInsToString;
    }
}
