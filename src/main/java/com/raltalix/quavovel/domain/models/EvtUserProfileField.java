/*
 * Maps one field of a named user profile to a database row via ORMLite: which custom field it
 * refers to (by id and by key), its order, and whether it is required, visible and editable. The
 * key predicates recognise the built-in fields listed in FieldKeys regardless of letter case,
 * while getFieldKeyEnum needs the exact constant name.
 */
package com.raltalix.quavovel.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "evt_user_extra_profile_fields")
public class EvtUserProfileField extends DomainModel {
    public enum FieldKeys {
        DGV_PROFILEFIELD_COMPANY, DGV_PROFILEFIELD_EMAIL, DGV_PROFILEFIELD_FIRSTNAME,
        DGV_PROFILEFIELD_LASTNAME, DGV_PROFILEFIELD_PASSWORD, DGV_PROFILEFIELD_ROLE,
        DGV_PROFILEFIELD_USERNAME
    }
    /*** Attributes ***/

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The column is named for the extra-field id but is exposed through getIdParametro and
     * setIdParametro, so those accessors read and write this same value.
     */
    @DatabaseField(columnName = "id_evt_user_extra")
    private long CustomFieldId;
    @DatabaseField(columnName = "custom_field_key")
    private String CustomFieldKey;
    /**
     * Links the field to its profile by name rather than by id.
     */
    @DatabaseField(columnName = "evt_user_profile_name")
    private String evtUserProfileName;
    @DatabaseField(columnName = "order")
    private int Order;
    @DatabaseField(columnName = "is_required")
    private boolean IsRequired;
    @DatabaseField(columnName = "is_visible")
    private boolean IsVisible;
    @DatabaseField(columnName = "can_edit")
    private boolean CanEdit;

    /**
     * Has no column annotation, so it is never loaded from or stored to the table.
     */
    private EvtUserExtra evtUserExtraField;

    public int getId() { return id; }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrder() {
        return Order;
    }

    public void setOrder(int order) {
        Order = order;
    }

    public boolean isCanEdit() {
        return CanEdit;
    }

    public void setCanEdit(boolean canEdit) {
        CanEdit = canEdit;
    }

    public boolean isRequired() {
        return IsRequired;
    }

    public void setRequired(boolean required) {
        IsRequired = required;
    }

    public boolean isVisible() {
        return IsVisible;
    }

    public void setVisible(boolean visible) {
        IsVisible = visible;
    }

    public long getIdParametro() {
        return CustomFieldId;
    }

    public void setIdParametro(long idEvtUserExtra) {
        this.CustomFieldId = idEvtUserExtra;
    }

    public String getCustomFieldKey() {
        return CustomFieldKey;
    }

    public void setCustomFieldKey(String customFieldKey) {
        CustomFieldKey = customFieldKey;
    }

    public String getEvtUserProfileName() {
        return evtUserProfileName;
    }

    public void setEvtUserProfileName(String evtUserProfileName) {
        this.evtUserProfileName = evtUserProfileName;
    }

    public EvtUserExtra getEvtUserExtraField() {
        return evtUserExtraField;
    }

    /*** Properties ***/

    public FieldKeys getFieldKeyEnum() {
        // valueOf matches only the exact, case-sensitive constant name and throws
        // IllegalArgumentException for anything else, such as "dgv_profilefield_email", which
        // isEmail would still accept; a null key throws NullPointerException.
        return FieldKeys.valueOf(this.CustomFieldKey);
    }

    /**
     * Each is* check calls equalsIgnoreCase on CustomFieldKey, so the key must be set first or a
     * NullPointerException is thrown.
     */
    public boolean isUsername() {
        return this.CustomFieldKey.equalsIgnoreCase(FieldKeys.DGV_PROFILEFIELD_USERNAME.toString());
    }
    public boolean isCompany() {
        return this.CustomFieldKey.equalsIgnoreCase(FieldKeys.DGV_PROFILEFIELD_COMPANY.toString());
    }
    public boolean isEmail() {
        return this.CustomFieldKey.equalsIgnoreCase(FieldKeys.DGV_PROFILEFIELD_EMAIL.toString());
    }
    public boolean isFirstName() {
        return this.CustomFieldKey.equalsIgnoreCase(FieldKeys.DGV_PROFILEFIELD_FIRSTNAME.toString());
    }
    public boolean isLastName() {
        return this.CustomFieldKey.equalsIgnoreCase(FieldKeys.DGV_PROFILEFIELD_LASTNAME.toString());
    }
    public boolean isPassword() {
        return this.CustomFieldKey.equalsIgnoreCase(FieldKeys.DGV_PROFILEFIELD_PASSWORD.toString());
    }
    public boolean isRole() {
        return this.CustomFieldKey.equalsIgnoreCase(FieldKeys.DGV_PROFILEFIELD_ROLE.toString());
    }
}
