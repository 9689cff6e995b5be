package com.raltalix.quavovel.domain.models;

/**
 * A session of the user's agenda as posted to (and echoed by) EvtUserMyAgenda.ashx?m=save.
 */
public class EvtUserAgenda {
    /**
     * No getters: the values are only filled in here and sent with the request.
     */
    private long IdAgenda;
    private long IdEvtUser;
    private long IdTipoMyAgenda;
    private String Note;

    public void setIdAgenda(long value) {
        IdAgenda = value;
    }

    public void setIdEvtUser(long value) {
        IdEvtUser = value;
    }

    public void setIdTipoMyAgenda(long value) {
        IdTipoMyAgenda = value;
    }

    public void setNote(String value) {
        Note = value;
    }
}
