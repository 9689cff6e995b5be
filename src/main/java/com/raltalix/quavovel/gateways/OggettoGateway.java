/*
 * Downloads Oggetto records for the current groups through the base export flow with no cache
 * decision, so every fetch skips the cache.
 */
package com.raltalix.quavovel.gateways;

import android.content.Context;

import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Oggetto;

import java.util.HashMap;
import java.util.Map;

public class OggettoGateway extends Gateway<Oggetto> {

    /**
     * Public, unlike the other gateways' constructors, so it can be created directly as well as
     * through instance.
     */
    public OggettoGateway(Context appContext) {
        super(appContext, Oggetto.class);
    }

    @Override
    protected String getUrl() {
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("Gruppo", ApplicationData.GROUPS());
        return buildExportUrl(3, "Oggetto", extraParams);
    }

    public static OggettoGateway instance(Context appContext) {
        return new OggettoGateway(appContext);
    }

}
