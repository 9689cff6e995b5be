/*
 * Holds one event participant's profile as Gson-exposed fields, turns raw server values into
 * display-ready ones, and sends the whole object back to the server. Getters replace null with
 * empty strings for e-mail, QR code and the picture addresses, complete relative picture paths
 * with the CMS host, and parse the two date encodings the server may send. getFullName reads the
 * current event id from ApplicationData to choose the name order, so its result changes with the
 * active event. saveAsync posts this instance on a background thread and, on an "ok" status,
 * writes the returned user into ApplicationData and adjusts the chat push channel before calling
 * back.
 */
package com.raltalix.quavovel.domain.models;

import android.util.Log;

import com.garvezo.pushnotifications.PushManager;
import com.google.gson.annotations.Expose;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.application.services.ServiceResponse;
import com.raltalix.quavovel.synchro.AsyncCallback;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class EvtUser extends DomainModel {

    /**
     * Insert-source codes are sent as numbers through getValue; the constructor widens the int to
     * long so the value matches the long IdInsertType field.
     */
    public enum EvtUserInsertType {
        Undefined(0),
        CMS_Manual(1),
        CMS_Import(2),
        RegistrationForm(3),
        API(4),
        APP(5),
        CheckIn(6);

        private final long value;

        EvtUserInsertType(int i) {
            this.value = i;
        }

        public long getValue() {
            return value;
        }
    }


    /*** Attributes ***/
    @Expose
    protected long Id;

    @Expose
    protected String Nome;
    @Expose
    protected String Cognome;
    @Expose
    protected String Email;
    @Expose
    protected String Pass;
    @Expose
    protected long IdEvento;
    @Expose
    protected String PictureUrl;
    @Expose
    protected String PictureUrlCheckIn;
    @Expose
    protected String User;

    @Expose(serialize = true)
    protected transient String DataScadenzaPassword;

    @Expose
    protected String Azienda;
    @Expose
    protected String Ruolo;
    @Expose
    protected String Tag;
    @Expose
    protected String QrCode;
    @Expose
    protected boolean CreatoInApp;
    @Expose
    protected String Bio;
    @Expose
    protected String Url;
    @Expose
    protected String Twitter;
    @Expose
    protected String Facebook;
    @Expose
    protected String Linkedin;
    @Expose
    protected String GooglePlus;
    @Expose
    protected String Youtube;
    @Expose
    protected String Instagram;
    @Expose
    protected String UDID;
    @Expose
    protected String groups;
    /**
     * Defaults to true, so a new user is chat-enabled until the server or setChat says otherwise;
     * saveAsync reads the returned value to subscribe to or unsubscribe from the chat push
     * channel.
     */
    @Expose
    protected boolean Chat = true;

    /**
     * Defaults to the code of APP (5); only the numeric code is held, never the enum itself.
     */
    @Expose
    protected long IdInsertType = EvtUserInsertType.APP.getValue();

    @Expose
    protected transient String DateLastLogin;
    @Expose
    protected transient String DataCessazioneUtente;

    /**
     * Starts empty rather than null; extraDati returns this same list, so callers that add to it
     * change what is serialized with this user.
     */
    @Expose
    protected List<EvtUserExtra> ExtraDati = new ArrayList<EvtUserExtra>();

    @Expose
    protected transient String DateFirstLogin;


    /*** Properties ***/


    public String getUser() { return User; }
    public void setUser(String value) { User = value; }

    public String getNome() { return Nome; }
    public void setNome(String value) { Nome = value; }

    public String getCognome() { return Cognome; }
    public void setCognome(String value) { Cognome = value; }

    public String getEmail() {
        return Email == null ? "" : Email;
    }
    public void setEmail(String value) { Email = value; }

    public String getPass(){return Pass;}
    public void setPass(String value) {Pass = value;}

    public long getIdEvento(){return IdEvento;}
    public void setIdEvento(long value) {IdEvento = value;}

    public String getPictureUrl() {
        return  (null == PictureUrl) ? ""
                : PictureUrl.equalsIgnoreCase("icon-user") ? ""
                : (!PictureUrl.isEmpty() && !PictureUrl.toLowerCase().startsWith("http")) ?
                    "https://cms.quavovel.net/" + PictureUrl
                    : PictureUrl;
    }
    public void setPictureUrl(String value) { PictureUrl = value; }

    /**
     * Applies the same rules as getPictureUrl to the check-in picture.
     */
    public String getCheckInPictureUrl() {
        return  (null == PictureUrlCheckIn) ? ""
                : PictureUrlCheckIn.equalsIgnoreCase("icon-user") ? ""
                : (!PictureUrlCheckIn.isEmpty() && !PictureUrlCheckIn.toLowerCase().startsWith("http")) ?
                "https://cms.quavovel.net/" + PictureUrlCheckIn
                : PictureUrlCheckIn;
    }
    public void setCheckInPictureUrl(String value) { PictureUrlCheckIn = value; }

    /**
     * Returns null when the field is null, empty or in neither known format: an empty string skips
     * the first branch and makes SimpleDateFormat throw ParseException, which is swallowed.
     * "/Date(0)/" strips to "0" and gives the epoch instant; the second format is read in the
     * device's default time zone.
     */
    public Date getDataScadenzaPassword() {
        String svalue = null == DataScadenzaPassword ? "" : DataScadenzaPassword;
        Date valore = null;
        if (svalue.contains("/Date(")) {
            // Older data format like /Date(longdate)/
            String rawData = !svalue.isEmpty() ? svalue.replace("/Date(", "").replace(")/", "") : "0";
            valore = new Date(Long.parseLong(rawData));
        }
        else{
            // Newer data format like 2018-02-01T00:00:00
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            try
            {
                valore = format.parse(svalue);
            }
            catch (ParseException e)
            {

            }
        }

        return valore;
    }

    /**
     * Parses exactly like getDataScadenzaPassword and returns null for a missing or unparsable
     * value.
     */
    public Date getDataCessazioneUtente() {
        String svalue = null == DataCessazioneUtente ? "" : DataCessazioneUtente;
        Date valore = null;
        if (svalue.contains("/Date(")) {
            // Older data format like /Date(longdate)/
            String rawData = !svalue.isEmpty() ? svalue.replace("/Date(", "").replace(")/", "") : "0";
            valore = new Date(Long.parseLong(rawData));
        }
        else {
            // Newer data format like 2018-02-01T00:00:00
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                valore = format.parse(svalue);
            }
            catch (ParseException e)
            {

            }
        }

        return valore;
    }

    public String getAzienda(){return Azienda;}
    public void setAzienda(String value) {Azienda = value;}

    public String getRuolo() {return Ruolo;}
    public void setRuolo(String value) {Ruolo = value;}

    public String getTag() {return Tag;}
    public void setTag(String value) {Tag = value;}

    public String getQrCode() {return QrCode != null ? QrCode : "";}

    public void setCreatoInApp(boolean value) { CreatoInApp = value; }

    public String getBio() {return Bio;}
    public void setBio(String value) {Bio = value;}

    public String getUrl() {return Url;}
    public void setUrl(String value) {Url = value;}

    public String getTwitter() {return Twitter;}
    public void setTwitter(String value) {Twitter = value;}

    public String getFacebook() {return Facebook;}
    public void setFacebook(String value) {Facebook = value;}

    public String getLinkedin() {return Linkedin;}
    public void setLinkedin(String value) {Linkedin = value;}

    public String getGooglePlus() {return GooglePlus;}
    public void setGooglePlus(String value) {GooglePlus = value;}

    public String getYoutube() {return Youtube;}
    public void setYoutube(String value) {Youtube = value;}

    public String getInstagram() {return Instagram;}
    public void setInstagram(String value) {Instagram = value;}

    public String getGroups() { return groups; }
    public void setGroups(String value) { groups = value; }

    public long getId() { return Id; }
    public void setId(long value) { Id = value; }

    public boolean isChat() {
        return Chat;
    }
    public void setChat(boolean value) {Chat = value;}

    /**
     * Joins first name and surname with one space and trims, so a missing part leaves no stray
     * space; if both are empty it falls back to getUser, and to "" if that is null too. For
     * example, Nome "A" with Cognome "B" gives "A B" for most events and "B A" for the two listed
     * ones; Nome "A" with Cognome null gives "A".
     */
    public String getFullName() {
        String cognome = getCognome() == null ? "" : getCognome();
        String nome = getNome() == null ? "" : getNome();
        // Events 442 and 426 show the surname first
        String nomeCompleto = ApplicationData.ID_EVENTO() != 442L &&
                ApplicationData.ID_EVENTO() != 426L ?
                ( (nome + " " + cognome).trim().isEmpty() ? this.getUser() : (nome + " " + cognome).trim() ) :
                ( (cognome + " " + nome).trim().isEmpty() ? this.getUser() : (cognome + " " + nome).trim() );
        return nomeCompleto == null ? "" : nomeCompleto;
    }

    /**
     * Gives "company - role" when both are present, either one alone when the other is null or
     * empty, and "" when both are missing; for example, company "Sales" with role null gives
     * "Sales".
     */
    public String getFullAzienda() {
        String azienda = getAzienda() == null ? "" : getAzienda();
        String ruolo = getRuolo() == null ? "" : getRuolo();
        String fullAzienda = "";

        if (!azienda.isEmpty() && !ruolo.isEmpty())
            fullAzienda = azienda + " - " + ruolo;
        else if (!azienda.isEmpty() && ruolo.isEmpty())
            fullAzienda = azienda;
        else if (azienda.isEmpty() && !ruolo.isEmpty())
            fullAzienda = ruolo;

        return fullAzienda;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<EvtUserExtra> extraDati() {
        return ExtraDati;
    }

    /**
     * True while DateFirstLogin is null, meaning no first-login timestamp has been set on this
     * instance.
     */
    public boolean isFirstLogin() {
        return DateFirstLogin == null;
    }

    /**
     * Runs the save off the calling thread, so the callback fires on that background thread and
     * not on the Android main thread, and callers that update views must post back themselves.
     * complete may be null. Only IOException reaches notifyError, and a response without a body is
     * turned into one that carries the HTTP code.
     */
    public void saveAsync(final AsyncCallback<Boolean> complete) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String cookie = Utility.loadUserPreference(ApplicationData.APPLICATION, "AUTH_COOKIE");
                    Call<ServiceResponse<EvtUser>> userCall = ServiceFactory.getService().saveUser(cookie, EvtUser.this);

                    // execute blocks this worker thread until the response arrives, which is why
                    // the work runs in a new Thread.
                    Response<ServiceResponse<EvtUser>> userResponse = userCall.execute();
                    // A response without a body (an HTTP error status) is reported as an error.
                    ServiceResponse<EvtUser> serviceResponse = userResponse.body();
                    if (serviceResponse == null)
                        throw new IOException("HTTP " + userResponse.code());
                    Log.d("US", serviceResponse.status + "-" + serviceResponse.error);
                    // Global session state changes only on status "ok"; any other status still
                    // reaches the callback, with false.
                    if ("ok".equalsIgnoreCase(serviceResponse.status)) {
                        ApplicationData.LOGGED = true;
                        // These values come from the server's returned user, not from this
                        // instance, so server-side changes such as an assigned id become the
                        // session's.
                        ApplicationData.USER(serviceResponse.result.getUser());
                        ApplicationData.PASSWORD(serviceResponse.result.getPass());
                        ApplicationData.ID_USER(serviceResponse.result.getId());
                        // Push channel changes are attempted only when the push library is
                        // initialised, and any exception there is printed and swallowed so the
                        // session update and the callback still run. The channel name is "chat_"
                        // plus the user id, for example "chat_17".
                        if (PushManager.libraryInitialized())
                        {
                            try
                            {
                                if (serviceResponse.result.isChat())
                                {
                                    PushManager.provider().subscribeChannel("chat_" + serviceResponse.result.getId());
                                }
                                else
                                {
                                    PushManager.provider().unsubscribeChannel("chat_" + serviceResponse.result.getId());
                                }
                            }
                            catch (Exception ex) { ex.printStackTrace(); }
                        }
                        // The full user is stored last, after the id and push updates.
                        ApplicationData.USER_FULL(serviceResponse.result);
                    }

                    // The callback result is true only for an "ok" status, compared ignoring case.
                    if (complete != null)
                        complete.notifyComplete("ok".equalsIgnoreCase(serviceResponse.status));

                } catch (IOException e) {
                    if (complete != null)
                        complete.notifyError(e);
                }
            }
        }).start();
    }

}
