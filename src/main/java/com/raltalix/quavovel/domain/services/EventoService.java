/*
 * Loads and finds Evento records through the inherited web-and-database logic, with no overrides.
 */
package com.raltalix.quavovel.domain.services;

import android.content.Context;

import com.raltalix.quavovel.domain.models.Evento;

public class EventoService extends DomainService {
	public EventoService(Context appCtx) {
		super(Evento.class, appCtx);
	}
}
