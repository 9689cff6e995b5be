package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.CacheControl;
import com.raltalix.quavovel.domain.models.EvtGalleryItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvtGalleryItemService extends DomainService<EvtGalleryItem> {
	/**
	 * Set by loadFromIdGallery just before load, so concurrent calls on the shared instance can
	 * swap the gallery between them.
	 */
	private long idGallery;
	
	public EvtGalleryItemService(Context appCtx) {
		super(EvtGalleryItem.class, appCtx);
	}
	
	@Override
	protected Map<String, Object> getQueryParams() {
		Map<String, Object> extraParams = new HashMap<String, Object>();
		extraParams.put("IdGallery", String.valueOf(this.idGallery));
		return extraParams;
	}
	
	/*
	 * Lancia il caricamento della galleria in background, con un handler sul callback che verrà chiamato
	 * al completamento dell'operazione. Il caricamento dei dati è relativo alla galleria il cui Id è stato 
	 * specificato nel parametro idGallery 
	 */
	public void loadFromIdGallery(long idGallery, final TaskCompleteHandler<List<EvtGalleryItem>> handler) {
		this.idGallery = idGallery;
		load(handler);
	}
	
	@Override
	protected CacheControl getCacheResultObject() throws Exception {
		// Shares the gallery cache flag with EvtGalleryService, so one cache decision covers both
		// galleries and their items.
		return getQuavovelContext().getDomainService(CacheControlService.class).isCacheGalleryOk();
	}
}
