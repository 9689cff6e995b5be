package com.raltalix.quavovel.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Metodi di utilità per la gestione delle verifiche dei permessi necessari.
 */
public class PermissionsUtils {
    /**
     * Powers of two starting at 2: 2, 4, 8, 16 and 32.
     */
    public static final int REQUEST_CODE_FOR_PERMISSION_BEACON = 2;
    public static final int REQUEST_CODE_FOR_PERMISSIONS_CAMERA = REQUEST_CODE_FOR_PERMISSION_BEACON * 2;
    public static final int REQUEST_CODE_FOR_PERMISSIONS_EXTERNAL_STORAGE = REQUEST_CODE_FOR_PERMISSIONS_CAMERA * 2;
    public static final int REQUEST_CODE_FOR_PERMISSIONS_CONTACTS = REQUEST_CODE_FOR_PERMISSIONS_EXTERNAL_STORAGE * 2;
    public static final int REQUEST_CODE_FOR_PERMISSIONS_FLASH = REQUEST_CODE_FOR_PERMISSIONS_CONTACTS * 2;

    /**
     * Verifica i permessi e richiede il primo mancante
     *
     * @param act             activity
     * @param permissionCode  codice della richiesta permessi
     * @param permissionLabel nomi dei permessi da verificare
     * @return true se tutto ok, false altrimenti
     */
    private static boolean checkForPermissions(Activity act, int permissionCode, String... permissionLabel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String p : permissionLabel) {
                if (act.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    // Asynchronous: false means a request is pending and the caller has to retry
                    // after onRequestPermissionsResult.
                    act.requestPermissions(new String[]{p}, permissionCode);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Verifica i permessi necessari al flash.
     *
     * @param act activity da cui fare il controllo
     * @return true se tutto ok, false altrimenti
     */
    public static boolean checkForPermissionsFlash(Activity act) {
        // Flash uses the camera permission but its own request code, so the result can be routed
        // differently from the camera request.
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        return checkForPermissions(act, REQUEST_CODE_FOR_PERMISSIONS_FLASH, permissions);
    }

    /**
     * Verifica i permessi necessari alla telecamera.
     *
     * @param act activity da cui fare il controllo
     * @return true se tutto ok, false altrimenti
     */
    public static boolean checkForPermissionsCamera(Activity act) {
        final String[] permissions = new String[]{Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        return checkForPermissions(act, REQUEST_CODE_FOR_PERMISSIONS_CAMERA, permissions);
    }

    /**
     * Verifica i permessi necessari alla memoria esterna.
     *
     * @param act activity da cui fare il controllo
     * @return true se tutto ok, false altrimenti
     */
    public static boolean checkForPermissionsExternalStorage(Activity act) {
        final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        return checkForPermissions(act, REQUEST_CODE_FOR_PERMISSIONS_EXTERNAL_STORAGE, permissions);
    }

    /**
     * Verifica i permessi di localizzazione necessari ai beacon.
     *
     * @param act activity da cui fare il controllo
     * @return true se tutto ok, false altrimenti
     */
    public static boolean checkForPermissionsBeacon(Activity act) {
        final String[] perms = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        return checkForPermissions(act, REQUEST_CODE_FOR_PERMISSION_BEACON, perms);
    }

    /**
     * Verifica i permessi necessari ai contatti.
     *
     * @param act activity da cui fare il controllo
     * @return true se tutto ok, false altrimenti
     */
    public static boolean checkForPermissionsContacts(Activity act) {
        final String[] perms = new String[]{Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS};
        return checkForPermissions(act, REQUEST_CODE_FOR_PERMISSIONS_CONTACTS, perms);
    }
}
