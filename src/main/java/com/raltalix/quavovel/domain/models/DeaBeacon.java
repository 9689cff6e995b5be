/*
 * Beacon reading that Android can pass between components as a Parcelable. writeToParcel writes
 * the uuid, major, minor and proximity, and the Parcel constructor, reached through CREATOR, reads
 * them back in the same order. The uuid is lowercased by setUdid, getUdid and toString.
 */
package com.raltalix.quavovel.domain.models;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class DeaBeacon implements Parcelable {
    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public DeaBeacon createFromParcel(Parcel source) {
            return new DeaBeacon(source);
        }

        @Override
        public DeaBeacon[] newArray(int size) {
            return new DeaBeacon[size];
        }
    };

    private String	udid;
    private int 	major;
    private int 	minor;
    private int 	proximity;

    public DeaBeacon() {}

    /**
     * Stores uuid as given, without lowercasing; getUdid lowercases it on read, but writeToParcel
     * sends the original case.
     */
    public DeaBeacon(String uuid, int major, int minor, int proximity) {
        udid = uuid;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
    }

    /**
     * Reads a string and then three ints; this must stay in the order writeToParcel writes.
     */
    public DeaBeacon(Parcel input) {
        udid = input.readString();
        major = input.readInt();
        minor = input.readInt();
        proximity = input.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(udid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(proximity);
    }

    public String getUdid() {
        return (udid==null) ? (udid) : (udid.toLowerCase());
    }
    public void setUdid(String value) {
        if (value == null)
            udid = value;
        else
            udid = value.toLowerCase();
    }

    public int getMajor() {
        return major;
    }
    public void setMajor(int value) {
        major = value;
    }

    public int getMinor() {
        return minor;
    }
    public void setMinor(int value) {
        minor = value;
    }

    public int getProximity() {
        return proximity;
    }
    public void setProximity(int value) {
        proximity = value;
    }

    @Override
    public String toString() {
        // Proximity is not included in the text.
        return (udid != null) ? ("DeaBeacon [udid=" + udid.toLowerCase() + ", major=" + major + ", minor=" + minor + "]")
                : ("DeaBeacon [udid=" + udid + ", major=" + major + ", minor=" + minor + "]");
    }
}
