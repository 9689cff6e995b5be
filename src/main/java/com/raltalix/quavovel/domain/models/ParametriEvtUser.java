/*
 * Stores one user-parameter definition as an ORMLite row whose label is a JSON array of
 * per-culture translations. getLabel picks the translation for a culture, and getTipo maps the
 * stored integer to TipoParametro. copySettingsFromProfileField overwrites the display settings
 * from a profile field, and compare places URL parameters after all others, ordering the rest by
 * IdOrdine.
 */
package com.raltalix.quavovel.domain.models;

import android.os.Build;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "parametri_evt_user")
public class ParametriEvtUser extends DomainModel {
	/**
	 * id = true makes Id the primary key, supplied by the caller rather than generated.
	 */
	@DatabaseField(columnName = "id", id = true)
	private long Id;
	@DatabaseField(columnName = "key")
	private String Key;
	@DatabaseField(columnName = "label")
	private String Label;
	@DatabaseField(columnName = "id_tipo")
	private int IdTipo;
	@DatabaseField(columnName = "default_value")
	private String DefaultValue;
	@DatabaseField(columnName = "id_ordine")
	private long IdOrdine;
	@DatabaseField(columnName = "can_edit")
	private boolean CanEdit;
	@DatabaseField(columnName = "can_show")
	private boolean CanShow;
	@DatabaseField(columnName = "is_required")
	private boolean IsRequired;
	@DatabaseField(columnName = "is_standard")
	private boolean IsStandard;

	public long getId() {
		return Id;
	}
	public void setId(long id) {
		Id = id;
	}
	public String getKey() {
		return Key;
	}
	public void setKey(String key) {
		Key = key;
	}
	public String getLabel() {
        return this.getLabel(ApplicationData.LINGUA);
	}
    /**
     * Scans the whole array, so when several entries match the culture the last one wins; with no
     * match it falls back to the first entry's Valore. For example,
     * [{Culture:it,Valore:Nome},{Culture:en,Valore:Name}] gives Name for "EN" and Nome for "de". A
     * null or empty Label, invalid JSON, or a first entry without Valore gives "".
     */
    public String getLabel(String culture) {
        String label = "";

        if (Label == null || Label.isEmpty())
            return label;

        try {
            JSONArray arr = new JSONArray(Label);
            JSONObject jo;
            for (int i = 0; i < arr.length(); i++) {
                jo = arr.getJSONObject(i);
                if (jo.has("Culture") && jo.getString("Culture").equalsIgnoreCase(culture) && jo.has("Valore"))
                    label = jo.getString("Valore");
            }
            if (label.isEmpty() && arr.length() > 0)
                label = arr.getJSONObject(0).getString("Valore");
        } catch (JSONException e) {
            // Non e' un array JSON valido
            label = "";
        }

        return label;
    }
	public int getIdTipo() {
		return IdTipo;
	}
	public String getDefaultValue() {
		return DefaultValue;
	}
	public long getIdOrdine() {
		return IdOrdine;
	}
	public boolean isCanEdit() {
		return CanEdit;
	}
	public void setCanEdit(boolean canEdit) {
		CanEdit = canEdit;
	}
	public boolean isCanShow() {
		return CanShow;
	}
	public void setCanShow(boolean canShow) {
		CanShow = canShow;
	}
	public boolean isRequired() {
		return IsRequired;
	}
	public void setRequired(boolean required) {
		IsRequired = required;
	}
	public boolean isStandard() {
		return IsStandard;
	}
	
	/**
	 * The numbers are the stored IdTipo values, not the declaration order (Url is 5 but declared
	 * after Boolean 6), so lookups must go through fromValue and not ordinal().
	 */
	public static enum TipoParametro {
		 /*
         * DEVONO ESSERE ESATTAMENTE QUESTI 
         */
		Undefined		(0),
        String			(1),
        TextArea		(2),
        DateTime		(3),
        List			(4),            
        Boolean			(6),
        Url				(5);
		
		private final int value;
		private TipoParametro(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
		
		/**
		 * Linear search; an unknown number such as 7 maps to Undefined.
		 */
		public static TipoParametro fromValue(int value) {
			for (TipoParametro tp : TipoParametro.values()) {
				if (tp.getValue() == value) {
					return tp;
				}
			}
			
			return TipoParametro.Undefined; // default value
		}
	};

	public TipoParametro getTipo() {
		return TipoParametro.fromValue(IdTipo);
	}

	/**
	 * Overwrites only order, edit, visibility and required flags; Id, Key, Label, type, default
	 * value and IsStandard stay as they are.
	 */
	public void copySettingsFromProfileField(EvtUserProfileField profileField) {
		IdOrdine = profileField.getOrder();
		CanEdit = profileField.isCanEdit();
		CanShow = profileField.isVisible();
		IsRequired = profileField.isRequired();
	}

	/**
	 * A null rhs counts as equal. A URL sorts after a non-URL, and otherwise IdOrdine decides in
	 * ascending order. For example, IdOrdine 3 against 7 gives -1, unless this is a URL and rhs is
	 * not, which gives 1. The pre-KitKat branch yields the same result as Long.compare.
	 */
	public int compare(ParametriEvtUser rhs) {
		if (rhs == null)
			return 0;
		// Gli url in fondo sempre
		if (this.getTipo() == TipoParametro.Url && rhs.getTipo() != TipoParametro.Url)
			return 1;
		if (this.getTipo() != TipoParametro.Url && rhs.getTipo() == TipoParametro.Url)
			return -1;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			return Long.compare(this.getIdOrdine(), rhs.getIdOrdine());
		else {
			return this.getIdOrdine() < rhs.getIdOrdine() ? -1 : this.getIdOrdine() == rhs.getIdOrdine() ? 0 : 1;
		}
	}

}
