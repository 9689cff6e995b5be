package com.raltalix.quavovel.domain.models;

import java.util.Date;

/**
 * Cache decision for one section of the event's data: useCache is true when the local copy is
 * as recent as the server's last update of that section.
 */
public class CacheControl {

    /**
     * Section names as the server's Tipo=CacheControl export writes them.
     */
    public enum Sezione {
        SplashScreen, Sfondo, Header, Tasti, Parametri, Contenuti, Font, Repository,
        Agenda, SessioniCheckin, Beacon, EvtUserChat, MyAgendaView, Gallery, EvtUserProfile
    }

    /**
     * All three values are fixed by the constructor; there are no setters.
     */
    private boolean useCache;
    private Date ultimoAggiornamento;
    private Sezione sezione;

    /**
     * useCache is given by the caller, not derived here from ultimoAggiornamento.
     */
    public CacheControl(boolean useCache, Date ultimoAggiornamento, Sezione sezione) {
        this.useCache = useCache;
        this.ultimoAggiornamento = ultimoAggiornamento;
        this.sezione = sezione;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public Date getUltimoAggiornamento() {
        return ultimoAggiornamento;
    }

    public Sezione getSezione() {
        return sezione;
    }
}
