/*
 * Loads EvtGallery records, letting the gallery cache state from CacheControlService decide
 * whether the inherited load reads the database or downloads again.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.EvtGallery;

/*
 * Servizio di gestione per le gallerie
 */
public class EvtGalleryService extends DomainService<EvtGallery> {
	public EvtGalleryService(Context appCtx) {
		super(EvtGallery.class, appCtx.getApplicationContext());
	}
	
	@Override
	protected CacheControl getCacheResultObject() throws Exception {
		return getQuavovelContext().getDomainService(CacheControlService.class).isCacheGalleryOk();
	};
}
