/*
 * Persists one extra profile value of a user through ORMLite, linking a user id to a parameter id
 * and a string value; the parameter object, the profile field and the change flag live only in
 * memory and are not columns.
 */
package com.raltalix.quavovel.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The primary key is not generated by the database, so each row's Id must be set before it is
 * stored.
 */
@DatabaseTable(tableName = "evt_user_extra_fields")
public class EvtUserExtra extends DomainModel {

    /*** Attributes ***/

    @DatabaseField(columnName = "id", generatedId = false, id = true)
    private long Id;

    @DatabaseField(columnName = "id_evt_user")
    private long IdEvtUser;

    @DatabaseField(columnName = "id_parametro")
    private long IdParametro;

    @DatabaseField(columnName = "value", canBeNull = true)
    private String Value;

    /**
     * Not persisted; tracks edits in memory only.
     */
    private boolean isChanged;

    private ParametriEvtUser parametriEvtUser;

    private EvtUserProfileField profileField;


    /*** Properties ***/

    public long getId() {
        return Id;
    }

    public long getIdEvtUser() {
        return IdEvtUser;
    }

    public long getIdParametro() {
        return IdParametro;
    }


    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public ParametriEvtUser getParametro() {
        return parametriEvtUser;
    }

    /**
     * value must not be null, because its id is read to keep IdParametro in step with the attached
     * parameter.
     */
    public void setParametro(ParametriEvtUser value) {
        parametriEvtUser = value;
        IdParametro = value.getId();
    }

    public EvtUserProfileField getProfileField() {
        return profileField;
    }

    public void setProfileField(EvtUserProfileField profileField) {
        this.profileField = profileField;
    }

    public void setIsChanged(boolean chg) {
        isChanged = chg;
    }
    public boolean isChanged() {
        return isChanged;
    }

}
