// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.LISessionManager (sign-in through
// the LinkedIn app, not reachable here). The account that signs in is the one a test or run sets
// with impostaAccount; with none, the sign-in is cancelled. The result reaches the host activity's
// onActivityResult, as from the LinkedIn app.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.CallbackManagerImpl;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

import org.json.JSONException;
import org.json.JSONObject;

public class LISessionManager {

    private static final int AUTH_REQUEST_CODE = 3672;

    private static final LISessionManager instance = new LISessionManager();

    // The account's profile in the REST API's field names; null = no account on this device.
    private static volatile JSONObject account;

    private AuthListener listenerInAttesa;
    // The profile that the signed-in session may read; null = not signed in.
    volatile JSONObject sessione;

    private LISessionManager() {
    }

    public static LISessionManager getInstance(Context context) {
        return instance;
    }

    /**
     * Sets the LinkedIn account that the next sign-ins sign in (for tests and runs); a null email
     * address removes it. Ends the current session. Null fields are left out of the profile.
     */
    public static void impostaAccount(String emailAddress, String firstName, String lastName, String pictureUrl,
                                      String publicProfileUrl) {
        instance.sessione = null;
        if (emailAddress == null) {
            account = null;
            return;
        }
        try {
            account = new JSONObject()
                    .put("emailAddress", emailAddress)
                    .putOpt("firstName", firstName)
                    .putOpt("lastName", lastName)
                    .putOpt("pictureUrl", pictureUrl)
                    .putOpt("publicProfileUrl", publicProfileUrl);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void init(Activity activity, Scope scope, AuthListener callback, boolean showGoToAppStoreDialog) {
        listenerInAttesa = callback;
        // Scope and showGoToAppStoreDialog are ignored; the real SDK asks for the scope's
        // permissions and, without the LinkedIn app installed, can offer the store.
        int resultCode = account != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        CallbackManagerImpl.consegnaRisultato(activity, AUTH_REQUEST_CODE, resultCode);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != AUTH_REQUEST_CODE || listenerInAttesa == null) {
            return;
        }
        AuthListener listener = listenerInAttesa;
        listenerInAttesa = null;
        JSONObject profilo = account;
        if (resultCode == Activity.RESULT_OK && profilo != null) {
            sessione = profilo;
            listener.onAuthSuccess();
        } else {
            listener.onAuthError(new LIAuthError("user canceled"));
        }
    }
}
