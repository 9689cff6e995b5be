/*
 * Event list where each instance() call builds a new repository and loads it from storage
 * immediately.
 */
package com.raltalix.quavovel.repositories;

import com.raltalix.quavovel.domain.models.Evento;

public class EventoRepository extends Repository<Evento>
{
    public EventoRepository()
    {
        super(Evento.class);
    }

    public static EventoRepository instance()
    {
        EventoRepository repo = new EventoRepository();
        repo.load();

        return repo;
    }
}
