/*
 * Reports whether the ParametriEvtUser cache is fresh by delegating to CacheControlService's
 * parameters check, while all loading and storage come from DomainService.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.ParametriEvtUser;

public class ParametriEvtUserService extends DomainService<ParametriEvtUser>
{
    public ParametriEvtUserService(Context appCtx)
    {
        super(ParametriEvtUser.class, appCtx);
    }


    @Override
    protected CacheControl getCacheResultObject() throws Exception
    {
        return getQuavovelContext().getDomainService(CacheControlService.class).isCacheParametriOk();
    }
}
