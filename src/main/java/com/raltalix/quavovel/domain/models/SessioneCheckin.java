/*
 * Describes a check-in session: its name and event, beacon identifiers, validity windows, booking
 * flag, and the messages shown on check-in and check-out. It is a plain holder with no database
 * annotations. Booking, the booking and session windows, the photo requirement, CanCheckOut and
 * both messages have getters but no setters, so Java code keeps their defaults unless something
 * writes them by reflection.
 */
package com.raltalix.quavovel.domain.models;

import java.util.Date;

public class SessioneCheckin
{
	private long IdEvento;
	private long Id;
	private String Nome;
	private boolean StampaBadge;
	private String BeaconsUuid;
	/**
	 * Beacon major, minor and proximity are stored as raw ints with no range check.
	 */
	private int BeaconsMajor;
	private int BeaconsMinor;
	private int BeaconsProximity;
	private boolean Stato;
	/**
	 * Three separate windows are held: ValidoDal/ValidoAl, Booking_ and Sessione_. Nothing in this
	 * class relates them or checks that a start precedes its end.
	 */
	private Date ValidoDal;
	private Date ValidoAl;
	private String Location;
	private boolean Booking;
	private Date Booking_ValidoDal;
	private Date Booking_ValidoAl; // se booking
	private Date Sessione_ValidoDal;
	private Date Sessione_ValidoAl;
	private boolean BeaconsRequiredUserPhoto; // True se registro il check in dell'user me ma solo se ha la foto
	private boolean CanCheckOut; // True se la sessione prevede che l'utente possa effettuare i check out, altrimenti
									// registro il solo check in
    private String CheckinPostMessage; // messaggio da mostrare al checkin
    private String CheckoutPostMessage; // messaggio da mostrare al checkout

    public long getIdEvento() {
        return IdEvento;
    }

    public void setIdEvento(long idEvento) {
        IdEvento = idEvento;
    }

    /**
     * Trims and turns null into "", so "  Sala A " reads as "Sala A".
     */
    public String getNome() {
        return Nome != null ? Nome.trim() : "";
    }

    public void setNome(String nome) {
        Nome = nome;
    }

    public boolean isStampaBadge() {
        return StampaBadge;
    }

    public void setStampaBadge(boolean stampaBadge) {
        StampaBadge = stampaBadge;
    }

    public String getBeaconsUuid() {
        return BeaconsUuid;
    }

    public void setBeaconsUuid(String beaconsUuid) {
        BeaconsUuid = beaconsUuid;
    }

    public int getBeaconsMajor() {
        return BeaconsMajor;
    }

    public void setBeaconsMajor(int beaconsMajor) {
        BeaconsMajor = beaconsMajor;
    }

    public int getBeaconsMinor() {
        return BeaconsMinor;
    }

    public void setBeaconsMinor(int beaconsMinor) {
        BeaconsMinor = beaconsMinor;
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public int getBeaconsProximity() {
        return BeaconsProximity;
    }

    public void setBeaconsProximity(int beaconsProximity) {
        BeaconsProximity = beaconsProximity;
    }

    public boolean isStato() {
        return Stato;
    }

    public void setStato(boolean stato) {
        Stato = stato;
    }

    public Date getValidoDal() {
        return ValidoDal;
    }

    public void setValidoDal(Date validoDal) {
        ValidoDal = validoDal;
    }

    public Date getValidoAl() {
        return ValidoAl;
    }

    public void setValidoAl(Date validoAl) {
        ValidoAl = validoAl;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    public boolean isBooking() {
        return Booking;
    }

    public Date getBooking_ValidoDal() {
        return Booking_ValidoDal;
    }

    public Date getBooking_ValidoAl() {
        return Booking_ValidoAl;
    }

    public Date getSessione_ValidoDal() {
        return Sessione_ValidoDal;
    }

    public Date getSessione_ValidoAl() {
        return Sessione_ValidoAl;
    }

    public boolean isBeaconsRequiredUserPhoto() {
        return BeaconsRequiredUserPhoto;
    }

    public boolean isCanCheckOut() {
        return CanCheckOut;
    }

    /**
     * Both messages are returned as stored and may be null, unlike getNome, which substitutes "".
     */
    public String getCheckinPostMessage() {
        return CheckinPostMessage;
    }

    public String getCheckoutPostMessage() {
        return CheckoutPostMessage;
    }
}
