/*
 * Rebuilds the recent-chats list from the server when online, keeping only ids that resolve to a
 * known chat user, and falls back to the locally stored list when offline. The async overload runs
 * the same work on a new thread and reports through an AsyncCallback.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.domain.models.EvtUserChat;
import com.raltalix.quavovel.gateways.EvtUserRecentChatsGateway;
import com.raltalix.quavovel.repositories.EvtUserChatsRepository;
import com.raltalix.quavovel.repositories.EvtUserRecentChatsRepository;
import com.raltalix.quavovel.synchro.AsyncCallback;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.List;

public final class EvtUserRecentChatsService extends DomainService
{
    public EvtUserRecentChatsService(Context appCtx)
    {
        super(Long.class, appCtx);
    }

    public static void load(final Context ctx, final AsyncCallback<Boolean> callback)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    load(ctx);
                    callback.notifyComplete(true);
                }
                catch (Exception e)
                {
                    // On failure the stored list is reloaded so the repository still holds data
                    // before the error is reported. notifyComplete is not called on this path.
                    EvtUserRecentChatsRepository.instance().load();
                    callback.notifyError(e);
                }
            }
        }).start();
    }

    public static void load(Context ctx) throws Exception
    {
        if(IoUtils.isNetworkConnected())
        {
            List<Long> recentChats = EvtUserRecentChatsGateway.instance(ctx).get();
            // Clearing comes after the gateway fetch, so a fetch that throws leaves the existing
            // list untouched.
            EvtUserRecentChatsRepository.instance().clear();
            for (long idUser : recentChats)
            {
                EvtUserChat u = EvtUserChatsRepository.instance().findItem(idUser);
                if(u != null)
                {
                    EvtUserRecentChatsRepository.instance().addItem(u);
                }
            }
            EvtUserRecentChatsRepository.instance().save();
        }
        else
        {
            EvtUserRecentChatsRepository.instance().load();
        }
    }
}
