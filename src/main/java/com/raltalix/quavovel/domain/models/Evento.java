/*
 * Serializable snapshot of an event's configuration: names, dates, branding colours and images,
 * service keys, time zone, language list and app-store links. Most getters return fields
 * unchanged, but several turn null into an empty string, and the colour getters also add a leading
 * '#'. getLinguaEvento does not read this instance: it takes the languages of
 * ApplicationData.evento() and picks one against ApplicationData.LINGUA. Many fields, such as
 * Header3, CoordinateEvento and WebUrl, have no accessor in this class.
 */
package com.raltalix.quavovel.domain.models;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class Evento implements Serializable {

    /**
     * Public and null by default, unlike the other keys; callers can assign them directly, and the
     * getters at the end return them as stored.
     */
    public String QuavovelAppKey = null;
    public String QuavovelClientKey = null;

    private String Sfondo;
    private String Splashscreen;
    private long Id;
    private String Codice;
    private Date DataFineEvento;
    private Date DataEvento;
    private String Password;
    private boolean EventoPrivato;
    private boolean AbilitaStatistiche;
    private String Denominazione;
    private String GoogleAnalitics;
    private String Header1;
    private String Header2;
    private String Header3;
    private String IconaEvento;
    private String CellFontColor;
    private String BgCellColor;
    private String BgTextColor;
    private String FontColor;
    private String CoordinateEvento;
    private String EventPlaceDescription;
    private long IdCliente;
    private String NominativoCliente;
    private String DenominazioneConLinguaDefault;
    private String ClienteEDenominazioneConLinguaDefault;
    private String ParseAppKey;
    private String ParseClientKey;
    private boolean Autenticazione;
    private String HeaderInterne;
    private String Descrizione;
    private String DescrizioneConLinguaDefault;
    private String DataEventoShort;
    private String DataFineEventoShort;
    private String ParseMasterKey;
    private String TabBar;
    private String TopBarIconColor;
    private String TopBar;
    private String SfondoInterne;
    private String UrlInstallationPage;
    private String Languages;
    private String OneSignalAppKey;
    private String OneSignalRESTKey;
    private String ParseJavascriptKey;

    /**
     * TimeZoneIANA can hold several comma-separated zones; getTimeZoneIANADefault uses the first
     * one.
     */
    private String TimeZoneId;
    private String TimeZoneIANA;

    private boolean VisibleInGenericApp;
    private boolean arePushNotificationsEnabled;
    private boolean Visibile;

    private String LogoCredits;

    private String WebUrl;

    private boolean HasIOSApp;
    private String UrlIOSApp;

    private boolean HasAndroidApp;
    private String UrlAndroidApp;

    public String getDenominazione() {
        return Denominazione;
    }

    public String getSfondo() {
        return Sfondo;
    }

    public String getHeader1() {
        // Null becomes "", so this getter and getHeader2 never return null; the same holds for
        // getCodice, getHeaderInterne, getUrlInstallationPage and both OneSignal getters.
        return (Header1 == null) ? ("") : (Header1);
    }

    public String getHeader2() {
        return (Header2 == null) ? ("") : (Header2);
    }

    public long getId() {
        return Id;
    }

    public String getCodice() {
        return (Codice != null) ? (Codice) : ("");
    }

    public void setId(long value) {
        Id = value;
    }

    public String getSplashscreen() {
        return Splashscreen;
    }

    public String getFontColor() {
        // Example: "FF8800" becomes "#FF8800", "#FF8800" is left alone, and null or "" gives "".
        // The text is not checked to be a valid colour. getTopBar, getBgCellColor, getBgTextColor,
        // getTopBarIconColor and getCellFontColor normalise the same way.
        String color = (FontColor == null) ? ("") : (FontColor);
        if (!color.isEmpty() && !color.startsWith("#")) {
            color = "#" + color;
        }
        return color;
    }

    public Date getDataEvento() {
        return DataEvento;
    }

    public String getGoogleAnalitics() {
        return GoogleAnalitics;
    }

    public String getDenominazioneConLinguaDefault() {
        return DenominazioneConLinguaDefault;
    }

    public Date getDataFineEvento() {
        return DataFineEvento;
    }

    public String getIconaEvento() {
        return IconaEvento;
    }

    public boolean isEventoPrivato() {
        return EventoPrivato;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String value) {
        Password = value;
    }

    public boolean isAbilitaStatistiche() {
        return AbilitaStatistiche;
    }

    public String getEventPlaceDescription() {
        return EventPlaceDescription;
    }

    public String getParseAppKey() {
        return ParseAppKey;
    }

    public String getOneSignalAppKey() {
        return (OneSignalAppKey == null) ? ("") : (OneSignalAppKey);
    }

    public String getOneSignalRESTKey() {
        return (OneSignalRESTKey == null) ? ("") : (OneSignalRESTKey);
    }

    public String getLanguages() {
        return Languages;
    }

    public String getTopBar() {
        String bar = (TopBar == null) ? ("") : (TopBar);
        if (!bar.isEmpty() && !bar.startsWith("#")) {
            bar = "#" + bar;
        }
        return bar;
    }

    public String getBgCellColor() {
        String color = (BgCellColor == null) ? ("") : (BgCellColor);
        if (!color.isEmpty() && !color.startsWith("#")) {
            color = "#" + color;
        }
        return color;
    }

    public String getBgTextColor() {
        String color = (BgTextColor == null) ? ("") : (BgTextColor);
        if (!color.isEmpty() && !color.startsWith("#")) {
            color = "#" + color;
        }
        return color;
    }

    public boolean isAutenticazione() {
        return Autenticazione;
    }

    public String getSfondoInterne() {
        return SfondoInterne;
    }

    public String getHeaderInterne() {
        return (HeaderInterne == null) ? ("") : (HeaderInterne);
    }

    public String getTopBarIconColor() {
        String color = (TopBarIconColor == null) ? ("") : (TopBarIconColor);
        if (!color.isEmpty() && !color.startsWith("#")) {
            color = "#" + color;
        }
        return color;
    }

    public String getParseMasterKey() {
        return ParseMasterKey;
    }

    public String getCellFontColor() {
        String color = (CellFontColor == null) ? ("") : (CellFontColor);
        if (!color.isEmpty() && !color.startsWith("#")) {
            color = "#" + color;
        }
        return color;
    }

    public boolean hasSplashscreen() {
        // Whitespace-only names count as no splash screen, unlike getSplashscreen, which returns
        // the raw value.
        return Splashscreen != null && !Splashscreen.trim().isEmpty();
    }

    public String getUrlInstallationPage() {
        return (UrlInstallationPage != null) ? (UrlInstallationPage) : ("");
    }

    public String getTimeZoneId() {
        return TimeZoneId;
    }

    public String getTimeZoneIANA() {
        return TimeZoneIANA;
    }

    public String getTimeZoneIANADefault() {
        // Takes the first comma-separated entry: "Europe/Rome,Europe/Vatican" gives "Europe/Rome",
        // and an empty value gives "". A null TimeZoneIANA throws NullPointerException.
        return getTimeZoneIANA().split(",")[0];
    }

    /**
     * Restituisce, tra le lingue dell'evento corrente, quella uguale a ApplicationData.LINGUA,
     * altrimenti la prima; in caso di errore la lingua di sistema.
     */
    public String getLinguaEvento() {
        String linguaEvento;
        // Any Throwable in this block, such as a null event or null Languages, falls back to the
        // system language; a default locale in Italian gives "IT".
        try {
            // Reads the application's current event, not this one, so the result is that event's
            // language whichever Evento it is called on.
            Evento evento = ApplicationData.evento();
            String langs = evento.getLanguages();
            // String.split drops trailing empty pieces, so "IT,EN," gives two entries.
            String[] langsValue = langs.split(",");
            // Only a Languages made of commas alone splits into an empty array; an empty
            // Languages yields "" from the next branch.
            if (langsValue.length == 0) {
                // default a lingua del sistema:
                linguaEvento = Locale.getDefault().getLanguage().toUpperCase();
            } else if (langsValue.length == 1) {
                // A single language is returned without comparing it to ApplicationData.LINGUA.
                linguaEvento = langsValue[0];
            } else {
                linguaEvento = langsValue[0];
                // Example: languages "IT,EN" with LINGUA "en" give "EN", keeping the list's
                // spelling; with LINGUA "FR" nothing matches, and the first entry, "IT", stays.
                for (String lang : langsValue) {
                    if (lang.equalsIgnoreCase(ApplicationData.LINGUA)) {
                        linguaEvento = lang;
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // default a lingua del sistema:
            linguaEvento = Locale.getDefault().getLanguage().toUpperCase();
        }
        return linguaEvento;
    }

    public String getQuavovelAppKey() {
        return QuavovelAppKey;
    }

    public String getQuavovelClientKey() {
        return QuavovelClientKey;
    }
}
