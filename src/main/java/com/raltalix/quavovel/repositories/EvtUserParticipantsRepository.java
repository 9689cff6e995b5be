/*
 * Process-wide, lazily created participant list that uses the base storage name and base behaviour
 * unchanged; its data is not loaded automatically.
 */
package com.raltalix.quavovel.repositories;

import com.raltalix.quavovel.domain.models.EvtUserParticipant;

public class EvtUserParticipantsRepository extends Repository<EvtUserParticipant>
{
    private EvtUserParticipantsRepository()
    {
        super(EvtUserParticipant.class);
    }

    private static EvtUserParticipantsRepository instance = null;

    public static EvtUserParticipantsRepository instance()
    {
        if (instance == null)
            instance = new EvtUserParticipantsRepository();

        return instance;
    }
}
