/*
 * Android version data for an event: the version string, whether the update is mandatory, and a
 * build number derived from that string.
 */
package com.raltalix.quavovel.domain.models;

@SuppressWarnings("unused")
public class EventoVersioneApp extends DomainModel {
    private String VersioneAndroid;
    private boolean ObbligatorioAndroid;

    public String getVersionName() {
        return (VersioneAndroid != null) ? (VersioneAndroid) : ("");
    }

    public boolean isRequired() {
        return ObbligatorioAndroid;
    }

    public int getBuild() {
        // Ritorna il valore reale del build number
        String version = getVersionName().trim();
        // "1.2.34" has three parts and gives 34, and "57" gives 57. "1.2" falls back to the first
        // part, 1, and an empty string gives 0. A non-numeric part throws NumberFormatException.
        return !version.isEmpty() ? (Integer.parseInt(version.split("\\.").length == 3 ? (version.split("\\.")[2]) : (version.split("\\.")[0]))) : (0);
    }

}
