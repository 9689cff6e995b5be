/*
 * Downloads the EvtUserChat list for the current user and groups through the base Gateway export
 * flow, supplying the export URL and a cache decision taken from CacheControlService; instances
 * come only from the static factory.
 */
package com.raltalix.quavovel.gateways;

import android.content.Context;

import com.raltalix.quavovel.application.IQuavovelContext;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.EvtUserChat;
import com.raltalix.quavovel.domain.services.CacheControlService;

import java.util.HashMap;
import java.util.Map;

public class EvtUserChatsGateway extends Gateway<EvtUserChat> {

    private EvtUserChatsGateway(Context ctx) {
        super(ctx, EvtUserChat.class);
    }

    @Override
    protected String getUrl() {
        Map<String, String> extraParams = new HashMap<>();
        // Gruppo and IdEvtUser are added on top of the base parameters set by buildExportUrl; an
        // extra key with a base name would overwrite it.
        extraParams.put("Gruppo", String.valueOf(ApplicationData.GROUPS()));
        extraParams.put("IdEvtUser", String.valueOf(ApplicationData.ID_USER()));
        return buildExportUrl(3, "EvtUserChat", extraParams);
    }

    @Override
    protected CacheControl getCacheResult() throws Exception {
        CacheControlService cacheControlService = ((IQuavovelContext) getApplicationContext()).getDomainService(CacheControlService.class);
        // The returned CacheControl decides in export whether the cached fetch is used and the
        // cache record then updated.
        return cacheControlService.isCacheEvtUserChatOk();
    }

    public static EvtUserChatsGateway instance(Context ctx) {
        return new EvtUserChatsGateway(ctx);
    }
}
