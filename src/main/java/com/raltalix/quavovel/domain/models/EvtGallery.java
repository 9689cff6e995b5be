/*
 * Gallery of an event, identified by Id and IdEvento, whose Description holds a JSON array of
 * objects with Culture and Valore members. getDescription returns the Valore whose Culture matches
 * ApplicationData.LINGUA, ignoring case.
 */
package com.raltalix.quavovel.domain.models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

@SuppressWarnings("unused")
public class EvtGallery extends DomainModel {

    private long Id;

    private long IdEvento;

    private long IdTipoOggetto;

    private String Description;

    public long getId() {
        return Id;
    }

    public String getDescription() {
        String desc = "";
        if(Description != null && !Description.isEmpty()) {
            // Example: [{"Culture":"it","Valore":"Foto"},{"Culture":"en","Valore":"Photos"}] with
            // LINGUA "EN" gives "Photos". With no match the result is "", not the first entry.
            // JSON that is not an array makes fromJson throw.
            JsonArray array = new Gson().fromJson(Description, JsonArray.class);
            String lang = ApplicationData.LINGUA;
            for (int i = 0; i < array.size(); i++) {
                String culture = array.get(i).getAsJsonObject().get("Culture").getAsString();
                if(culture.equalsIgnoreCase(lang)) {
                    return array.get(i).getAsJsonObject().get("Valore").getAsString();
                }
            }
        }
        return desc;
    }

    public long getIdEvento() {
        return IdEvento;
    }

    public long getIdTipoOggetto() {
        return IdTipoOggetto;
    }
    public void setIdTipoOggetto(long value) {
        IdTipoOggetto = value;
    }
}
