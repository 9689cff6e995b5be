// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (sign-in service, not reachable
// here). The Facebook account that signs in is the one a test or run sets with impostaAccount; with
// none, the login is cancelled. The login result reaches the host activity's onActivityResult, as
// from the Facebook login activity.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    // The account's profile in the Graph API's shape; null = no account on this device.
    private static volatile JSONObject account;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Sets the Facebook account that the next logins sign in (for tests and runs); a null id removes
     * it. Signs out the current token. Null fields are left out of the profile.
     */
    public static void impostaAccount(String id, String email, String firstName, String lastName, String bio,
                                      String website, String pictureUrl, String employer, String position) {
        AccessToken.setCurrentAccessToken(null);
        if (id == null) {
            account = null;
            return;
        }
        try {
            JSONObject profilo = new JSONObject();
            profilo.put("id", id);
            profilo.putOpt("email", email);
            profilo.putOpt("first_name", firstName);
            profilo.putOpt("last_name", lastName);
            profilo.putOpt("bio", bio);
            profilo.putOpt("website", website);
            if (pictureUrl != null) {
                profilo.put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl)));
            }
            if (employer != null || position != null) {
                JSONObject lavoro = new JSONObject();
                if (employer != null) {
                    lavoro.put("employer", new JSONObject().put("name", employer));
                }
                if (position != null) {
                    lavoro.put("position", new JSONObject().put("name", position));
                }
                profilo.put("work", new JSONArray().put(lavoro));
            }
            account = profilo;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        JSONObject profilo = account;
                        if (resultCode == Activity.RESULT_OK && profilo != null) {
                            AccessToken token = new AccessToken(profilo);
                            AccessToken.setCurrentAccessToken(token);
                            callback.onSuccess(new LoginResult(token));
                        } else {
                            callback.onCancel();
                        }
                    }
                });
    }

    /**
     * The permissions are ignored and the token grants the whole profile, while the SDK requests
     * each permission.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        CallbackManagerImpl.consegnaRisultato(activity, CallbackManagerImpl.LOGIN_REQUEST_CODE,
                account != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
    }
}
