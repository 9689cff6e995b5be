/*
 * Lists the user ids of recent chats held by the push notification library, overriding get so no
 * export request or XML parsing takes place.
 */
package com.raltalix.quavovel.gateways;

import android.content.Context;

import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.services.PushService;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.ArrayList;
import java.util.List;

public class EvtUserRecentChatsGateway extends Gateway<Long> {

    private EvtUserRecentChatsGateway(Context ctx) {
        super(ctx, Long.class);
    }

    @Override
    public List<Long> get(String... params) throws Exception {

        // Connectivity is still required even though the ids come from PushManager; offline it
        // throws with the localized download error text.
        if (!IoUtils.isNetworkConnected()) {
            throw new Exception(ApplicationData.APPLICATION.getString(R.string.download_error));
        }

        List<Long> result = new ArrayList<>();
        // When the push library is not initialized an empty list is returned rather than an error.
        if (PushManager.libraryInitialized()) {
            List<PushService.RecentChatItem> recents = PushManager.provider().getRecentChats();
            for (PushService.RecentChatItem rc : recents) {
                result.add(Long.valueOf(rc.nIdUser));
            }
        }
        return result;
    }

    public static EvtUserRecentChatsGateway instance(Context ctx) {
        return new EvtUserRecentChatsGateway(ctx);
    }

}
