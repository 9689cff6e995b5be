/*
 * One image of a gallery, with small, medium and large image URLs, a cover flag and a localized
 * Title. getTitle resolves Title against ApplicationData.LINGUA the same way EvtGallery resolves
 * its description.
 */
package com.raltalix.quavovel.domain.models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

@SuppressWarnings("unused")
public class EvtGalleryItem extends DomainModel {

    private long Id;

    private long IdGallery;

    private String ImgUrlSm;

    private String ImgUrlMd;

    private String ImgUrlLg;

    private String Title;

    private boolean IsCover;

    public long getId() {
        return Id;
    }

    public long getIdGallery() {
        return IdGallery;
    }

    public boolean isCover() {
        return IsCover;
    }

    public String getImgUrlSm() {
        return ImgUrlSm;
    }

    public String getImgUrlMd() {
        return ImgUrlMd;
    }

    public String getImgUrlLg() {
        return ImgUrlLg;
    }

    public String getTitle() {
        String title = "";
        if(Title != null && !Title.isEmpty()) {
            // The JSON is parsed again on each call; a null or empty Title gives "".
            JsonArray array = new Gson().fromJson(Title, JsonArray.class);
            String lang = ApplicationData.LINGUA;
            for (int i = 0; i < array.size(); i++) {
                // An element without a Culture member makes get return null, so getAsString throws
                // NullPointerException.
                String culture = array.get(i).getAsJsonObject().get("Culture").getAsString();
                if(culture.equalsIgnoreCase(lang)) {
                    return array.get(i).getAsJsonObject().get("Valore").getAsString();
                }
            }
        }
        return title;
    }
}
