/*
 * Process-wide, lazily created list of push messages with the default storage name and no loading
 * done at creation.
 */
package com.raltalix.quavovel.repositories;

import com.garvezo.pushnotifications.dto.PushMessage;

public class PushMessageRepository extends Repository<PushMessage>
{
    private PushMessageRepository()
    {
        super(PushMessage.class);
    }

    private static PushMessageRepository instance = null;

    public static PushMessageRepository instance()
    {
        if (instance == null)
            instance = new PushMessageRepository();

        return instance;
    }
}
