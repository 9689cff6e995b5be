/*
 * Carries a pick-list row's id and text between activities as a Parcelable: writeToParcel writes
 * id then value, and CREATOR reads them back in that same order into a new instance.
 */
package com.raltalix.quavovel.domain.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Id and text of one row of a pick list, passed between activities.
 */
public class ListItem implements Parcelable {
    public static final Creator<ListItem> CREATOR = new Creator<ListItem>() {
        @Override
        public ListItem createFromParcel(Parcel source) {
            // The reads must follow the order of writeToParcel, because a Parcel stores no field
            // names; swapping them would swap id and value.
            ListItem item = new ListItem();
            item.id = source.readString();
            item.value = source.readString();
            return item;
        }

        @Override
        public ListItem[] newArray(int size) {
            return new ListItem[size];
        }
    };

    private String id;
    private String value;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(value);
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        id = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
