/*
 * Process-wide user list that adds lookup by numeric id through a linear scan returning the first
 * match or null.
 */
package com.raltalix.quavovel.repositories;

import com.raltalix.quavovel.domain.models.EvtUser;

public class EvtUserRepository extends Repository<EvtUser>
{
    private EvtUserRepository()
    {
        super(EvtUser.class);
    }

    @Override
    public EvtUser findItem(Object id)
    {
        // Accepts any object whose string form is a number, e.g. 7L or "7".
        long idUser = Long.parseLong(id.toString());

        for (EvtUser user : getData())
            if (user.getId() == idUser)
                return user;

        return null;
    }

    private static EvtUserRepository instance = null;

    public static EvtUserRepository instance()
    {
        if (instance == null)
            instance = new EvtUserRepository();

        return instance;
    }
}
