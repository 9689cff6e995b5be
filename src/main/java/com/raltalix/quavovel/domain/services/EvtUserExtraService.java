/*
 * Downloads the extra data of the current event user, passing that user's id as IdEvtUser.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUserExtra;

import java.util.HashMap;
import java.util.Map;

public class EvtUserExtraService extends DomainService<EvtUserExtra> {
	public EvtUserExtraService(Context appCtx) {
		super(EvtUserExtra.class, appCtx);
	}
	
	@Override
    protected Map<String, Object> getQueryParams() throws Exception {
    	// Without a positive user id this throws, so the inherited load fails rather than sending
    	// a request without a valid user.
    	if (ApplicationData.ID_USER() <= 0)
    		throw new Exception();
    	Map<String, Object> extraParams = new HashMap<String, Object>();
    	extraParams.put("IdEvtUser", ApplicationData.ID_USER()); 
    	return extraParams;
    }
}
