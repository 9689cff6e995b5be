/*
 * Downloads the EvtUserParticipant list through the base export flow, building its URL by hand
 * instead of through buildExportUrl.
 */
package com.raltalix.quavovel.gateways;

import android.content.Context;

import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUserParticipant;

public class EvtUserParticipantsGateway extends Gateway<EvtUserParticipant> {

    private EvtUserParticipantsGateway(Context ctx) {
        super(ctx, EvtUserParticipant.class);
    }

    @Override
    protected String getUrl() {
        // Same keys buildExportUrl would give for engine release 3 plus Gruppo and IdEvtUser, here
        // in fixed order; getCacheResult is not overridden, so export always takes the uncached
        // fetch.
        return "https://export.events.example/Export.ashx?" +
                "TypeDevice=Android&" +
                "ReleaseParserEngine="+3+"&" +
                "IdEvento=" + ApplicationData.ID_EVENTO()+"&" +
                "Tipo=EvtUserParticipant&" +
                "Lingua="+ApplicationData.LINGUA+"&" +
                "Gruppo="+ApplicationData.GROUPS()+"&" +
                "IdEvtUser="+ApplicationData.ID_USER();
    }

    public static EvtUserParticipantsGateway instance(Context ctx) {
        return new EvtUserParticipantsGateway(ctx);
    }
}
