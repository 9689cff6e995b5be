/*
 * Second process-wide chat list kept under its own storage name, so recent chats do not overwrite
 * the full list in EvtUserChatsRepository.
 */
package com.raltalix.quavovel.repositories;

import com.raltalix.quavovel.domain.models.EvtUserChat;

public class EvtUserRecentChatsRepository extends Repository<EvtUserChat>
{
    private EvtUserRecentChatsRepository()
    {
        super(EvtUserChat.class);
    }

    @Override
    protected String getName()
    {
        // Gives "EvtUserChat_RECENTS", separate from the plain "EvtUserChat" store.
        return super.getName() + "_RECENTS";
    }

    private static EvtUserRecentChatsRepository instance = null;

    public static EvtUserRecentChatsRepository instance()
    {
        if (instance == null)
            instance = new EvtUserRecentChatsRepository();

        return instance;
    }
}
