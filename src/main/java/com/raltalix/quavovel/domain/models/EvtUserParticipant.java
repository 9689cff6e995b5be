package com.raltalix.quavovel.domain.models;

/**
 * Adds nothing to EvtUser; the type only sets how participants are handled.
 */
public class EvtUserParticipant extends EvtUser
{
    /*** Attributes ***/

    /*** Properties ***/


    // Proprietà ereditate da EvtUser:
    //    Id, Nome, Cognome, Email, IdEvento, PictureUrl, DataScadenzaPassword, Azienda, Ruolo
    //    Tag, CreatoInApp, Bio, Url, Twitter, Facebook, Instagram

}
