/*
 * Process-wide chat list with id lookup and QR-code lookup. Both lookups scan the list in memory
 * and return the first match or null; the list stays empty until load or setData is called.
 */
package com.raltalix.quavovel.repositories;

import com.raltalix.quavovel.domain.models.EvtUserChat;

public class EvtUserChatsRepository extends Repository<EvtUserChat>
{
    private EvtUserChatsRepository()
    {
        super(EvtUserChat.class);
    }

    @Override
    public EvtUserChat findItem(Object id)
    {
        // Parses the id's string form, so a Long or a numeric String both work; non-numeric text
        // throws NumberFormatException.
        long idParticipant = Long.parseLong(id.toString());

        for (EvtUserChat userChat : getData())
            if (userChat.getId() == idParticipant)
                return userChat;

        return null;
    }

    public EvtUserChat findItemByQrCode(String qrCode)
    {
        // The comparison ignores case, so "ab12" matches a stored "AB12".
        for (EvtUserChat userChat : getData())
            if (userChat.getQrCode().equalsIgnoreCase(qrCode))
                return userChat;

        return null;
    }

    private static EvtUserChatsRepository instance = null;

    public static EvtUserChatsRepository instance()
    {
        if (instance == null)
            instance = new EvtUserChatsRepository();

        return instance;
    }
}
