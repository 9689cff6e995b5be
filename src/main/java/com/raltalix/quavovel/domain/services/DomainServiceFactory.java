/*
 * Keeps one service instance per class, built on first request through the class's public
 * constructor that takes a Context; CheckInService is built as soon as the factory is created. A
 * class that lacks that constructor, or whose construction throws, is not stored. getDomainService
 * then returns null for it and retries on the next call.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DomainServiceFactory {
	private final Object domainServiceLocker = new Object();
	private Context context;
	private Map<Class, IDomainService> domainServiceList;

	public DomainServiceFactory(Context context) {
		this.context = context;
		this.domainServiceList = new HashMap<Class, IDomainService>();
		registerDomainService(CheckInService.class);
	}

	private <T> void registerDomainService(Class<T> type) {
		try {
			if (!domainServiceList.containsKey(type)) {
				Constructor ctor = type.getConstructor(new Class[] { Context.class });
				domainServiceList.put(type, (IDomainService) ctor.newInstance(new Object[] { context }));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getDomainService(Class<T> type) {
		synchronized(domainServiceLocker) {
			if (!domainServiceList.containsKey(type))
				registerDomainService(type);
			return (T) domainServiceList.get(type);
		}
	}
	
	public Collection<IDomainService> getDomainServiceList() {
		synchronized (domainServiceLocker) {
			// The returned collection is the map's live values view; the lock covers only
			// obtaining it, not later iteration.
			return domainServiceList.values();
		}
	}
}
