package com.raltalix.quavovel.domain.services;

/**
 * Marker of the services kept by DomainServiceFactory.
 */
public interface IDomainService {
}
