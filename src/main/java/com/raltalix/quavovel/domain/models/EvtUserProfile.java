package com.raltalix.quavovel.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

@DatabaseTable(tableName = "evt_user_profiles")
public class EvtUserProfile extends DomainModel {

    public enum ProfileNames {
        DGV_PROFILE_CHECKIN, DGV_PROFILE_MYUSER, DGV_PROFILE_NETWORKING, DGV_PROFILE_REGISTRATION;
    }

    /*** Attributes ***/

    @DatabaseField(columnName = "id", generatedId = false, id = true)
    private long Id;

    @DatabaseField(columnName = "name")
    private String Name;

    private ArrayList<EvtUserProfileField> Fields;

    /*** Properties ***/

    public long getId() { return Id; }

    public String getName() {
        return Name;
    }
    public void setName(String value) { Name = value; }

    /**
     * Never returns null; when Fields is unset, it is set to a new empty list, so adding to it
     * changes the profile.
     */
    public ArrayList<EvtUserProfileField> fields()
    {
        if (Fields == null) Fields = new ArrayList<>();
        return Fields;
    }

}
