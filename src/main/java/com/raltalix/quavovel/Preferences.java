/*
 * Stores per-user settings in one SharedPreferences file under fixed keys, each exposed as an
 * overloaded pair where the no-argument form reads and the one-argument form writes. Booleans,
 * ints and longs are stored as native types. Most strings pass through putString and getString,
 * which encrypt with IoUtils and Base64-encode before storing and reverse that on read. The
 * moduleToBadge pair skips that path and keeps plain text. Writes use apply, so the in-memory
 * values change at once and reach disk asynchronously, and the shared instance is reached through
 * instance.
 */
package com.raltalix.quavovel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.raltalix.quavovel.application.IQuavovelContext;
import com.raltalix.quavovel.synchro.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Preferences {

    /**
     * Holds the application context rather than the caller's, so a long-lived instance does not
     * keep an activity alive.
     */
    private Context context;

    public Preferences(Context ctx) {
        this.context = ctx.getApplicationContext();
    }

    /**
     * Every accessor goes through here, so all keys share one file and one key namespace.
     */
    private SharedPreferences getSharedPreferences() {
        String prefName = "__DEA_USER_PREFERENCES__";
        return context.getSharedPreferences(prefName, Context.MODE_APPEND);
    }

    private void putBoolean(String key, boolean value) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private boolean getBoolean(String key, boolean defValue) {
        SharedPreferences sharedPref = getSharedPreferences();
        return sharedPref.getBoolean(key, defValue);
    }

    private void putInt(String key, int value) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private int getInt(String key, int defValue) {
        SharedPreferences sharedPref = getSharedPreferences();
        return sharedPref.getInt(key, defValue);
    }

    private void putLong(String key, long value) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * The default arrives as an int and is widened to long, so callers can pass a literal such as
     * 0.
     */
    private long getLong(String key, int defValue) {
        SharedPreferences sharedPref = getSharedPreferences();
        return sharedPref.getLong(key, defValue);
    }

    /**
     * Null, empty or whitespace-only values are stored as given. Any other value is turned into
     * bytes with the platform charset, encrypted by IoUtils and stored as Base64 text. Any failure
     * is rethrown as IllegalArgumentException, so callers see an unchecked exception rather than a
     * silent skip.
     */
    void putString(String key, String value) {
        SharedPreferences sharedPref = getSharedPreferences();

        try {
            String encValue = value;

            if (value != null && value.trim().length() > 0) {
                ByteArrayInputStream bis = new ByteArrayInputStream(value.getBytes());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IoUtils.encrypt(bis, bos);
                encValue = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
            }

            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString(key, encValue);
            editor.apply();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Defaults to "", so a missing key returns "" rather than null.
     */
    private String getString(String key) {
        return getString(key, "");
    }

    /**
     * Reverses putString: the stored text is Base64-decoded, decrypted and rebuilt with the
     * platform charset. A non-blank default is encrypted first, so a missing key runs through the
     * same decode path and comes back as the default itself. A null or blank stored value yields
     * "", so a value saved as "   " reads back as "" and the method never returns null. Failures
     * surface as IllegalArgumentException.
     */
    String getString(String key, String defValue) {
        SharedPreferences sharedPref = getSharedPreferences();

        try {
            String value;

            if (defValue != null && defValue.trim().length() > 0) {
                ByteArrayInputStream bis = new ByteArrayInputStream(defValue.getBytes());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IoUtils.encrypt(bis, bos);
                defValue = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
            }

            String encValue = sharedPref.getString(key, defValue);

            if (encValue != null && !encValue.trim().isEmpty()) {
                byte[] buf = Base64.decode(encValue, Base64.DEFAULT);
                ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IoUtils.decrypt(bis, bos);
                value = new String(bos.toByteArray());
            } else {
                value = "";
            }

            return value;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Plain read and write with no encryption, used only by the moduleToBadge pair.
     */
    private String getStringNew(String key, String defValue) {
        SharedPreferences sharedPref = getSharedPreferences();
        return sharedPref.getString(key, defValue);
    }

    private void putStringNew(String key, String value) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * The id is kept as encrypted decimal text rather than a long. A missing, blank or unparseable
     * value gives 0, e.g. a stored "42" returns 42L.
     */
    public long eventId() {
        String value = getString("__CODE__");
        long l = 0L;
        if (!value.isEmpty()) {
            try {
                l = Long.parseLong(value);
            } catch (NumberFormatException e) {
            }
        }
        return l;
    }

    public void eventId(long id) {
        String value = String.valueOf(id);
        putString("__CODE__", value);
    }

    public long customerId() {
        return getLong("CUSTOMER_ID", 0);
    }

    public void customerId(long id) {
        putLong("CUSTOMER_ID", id);
    }

    public void eventPassword(String value) {
        putString("EVT_PWD", value);
    }

    public String eventPassword() {
        return getString("EVT_PWD", "");
    }

    public void mediolanumContentLenght(long value) {
        putLong("CONTENT_LENGHT", value);
    }

    public long mediolanumContentLenght() {
        return getLong("CONTENT_LENGHT", 0);
    }

    public void mediolanumContentLenghtPartial(long value) {
        putLong("CONTENT_LENGHT_PARTIAL", value);
    }

    public long mediolanumContentLenghtPartial() {
        return getLong("CONTENT_LENGHT_PARTIAL", 0);
    }

    public void mediolanumMediaInfoTs(long value) {
        putLong("BM_INFO_TS", value);
    }

    public long mediolanumMediaInfoTs() {
        return getLong("BM_INFO_TS", 0);
    }

    public void mediolanumMediaFile(String value) {
        putString("BM_MEDIA_FILE", value);
    }

    public String mediolanumMediaFile() {
        return getString("BM_MEDIA_FILE", "");
    }

    public void mediolanumWowTimestamp(long value) {
        putLong("BM_WOW_TIMESTAMP", value);
    }

    public long mediolanumWowTimestamp() {
        return getLong("BM_WOW_TIMESTAMP", 0);
    }

    public void moduleToBadge(String value) {
        // stored in plain text, without encryption
        putStringNew("MODULE_TO_BADGE", value);
    }

    public String moduleToBadge() {
        // stored in plain text, without encryption
        return getStringNew("MODULE_TO_BADGE", "");
    }

    public void moduleToBadgeCount(int value) {
        putInt("MODULE_TO_BADGE_COUNT", value);
    }

    public int moduleToBadgeCount() {
        return getInt("MODULE_TO_BADGE_COUNT", 0);
    }

    public long moduleToBadgeUser() {
        return getLong("MODULE_TO_BADGE_USER", 0);
    }

    public void moduleToBadgeUser(long value) {
        putLong("MODULE_TO_BADGE_USER", value);
    }

    /**
     * The beacon name itself is the key, so it shares the namespace of every other preference
     * here. A beacon never recorded reads false.
     */
    public boolean beaconMessageSent(String beaconName) {
        return getBoolean(beaconName, false);
    }

    /**
     * Records the flag, then appends the name to the encrypted comma-separated BEACONS list when
     * it is absent. The list starts with a leading comma, e.g. "" becomes ",B1" and then ",B1,B2".
     * The presence test is a substring match on the whole list, so a name contained in one already
     * listed, such as B1 after B12, is not appended.
     */
    public void beaconMessageSent(String beaconName, boolean value) {
        putBoolean(beaconName, value);

        String beacons = beacons();

        if (!beacons.contains(beaconName)) {
            beacons = beacons + "," + beaconName;
            putString("BEACONS", beacons);
        }
    }

    public String beacons() {
        return getString("BEACONS", "");
    }

    public void pushClientDeviceId(String value) {
        putString("PUSH_CLIENT_DEVICE_ID", value);
    }

    public String pushClientDeviceId() {
        return getString("PUSH_CLIENT_DEVICE_ID", "");
    }

    public void allowEditPassword(boolean value) {
        putBoolean("ALLOW_EDIT_PASSWORD", value);
    }

    public boolean allowEditPassword() {
        return getBoolean("ALLOW_EDIT_PASSWORD", false);
    }

    /**
     * Uses the one-argument getString, so an unset key returns "".
     */
    public String pushProviderAppKey() {
        return getString("PUSH_PROVIDER_APP_KEY");
    }

    public void pushProviderAppKey(String value) {
        putString("PUSH_PROVIDER_APP_KEY", value);
    }

    public String pushProviderRESTKey() {
        return getString("PUSH_PROVIDER_REST_KEY");
    }

    public void pushProviderRESTKey(String value) {
        putString("PUSH_PROVIDER_REST_KEY", value);
    }

    public boolean updateAvailable() {
        return getBoolean("UPDATE_AVAILABLE", false);
    }

    public void updateAvailable(boolean value) {
        putBoolean("UPDATE_AVAILABLE", value);
    }

    /**
     * Defaults to true when never set, while the other flags here default to false.
     */
    public boolean isCheckInMovement() {
        return getBoolean("IS_CHECKIN_MOVEMENT", true);
    }

    public void isCheckInMovement(boolean value) {
        putBoolean("IS_CHECKIN_MOVEMENT", value);
    }

    public long checkInSessionId() {
        return getLong("CHECKIN_SESSION_ID", 0);
    }

    public void checkInSessionId(long value) {
        putLong("CHECKIN_SESSION_ID", value);
    }

    public boolean qrCodeReaderDirectOpen() {
        return getBoolean("QR_CODE_READER_DIRECT_OPEN", false);
    }

    public void qrCodeReaderDirectOpen(boolean value) {
        putBoolean("QR_CODE_READER_DIRECT_OPEN", value);
    }

    public String authCookie() {
        return getString("AUTH_COOKIE", "");
    }

    public void authCookie(String value) {
        putString("AUTH_COOKIE", value);
    }

    public boolean privacyAgreed() {
        return getBoolean("PRIVACY_AGREED", false);
    }

    public void privacyAgreed(boolean value) {
        putBoolean("PRIVACY_AGREED", value);
    }

    /**
     * Returns the shared instance held by the application object. The application context must
     * implement IQuavovelContext, or the cast throws ClassCastException.
     */
    public static Preferences instance(Context ctx) {
        return ((IQuavovelContext) ctx.getApplicationContext()).getPrefHelper();
    }
}
