// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.APIHelper (LinkedIn's REST API, not
// reachable here): a GET of people/~ answers, on the main thread, with the signed-in account's
// fields named in the URL's ":(...)" selector, in the API's camelCase names.
package com.linkedin.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {

    private static final APIHelper instance = new APIHelper();

    private APIHelper() {
    }

    public static APIHelper getInstance(Context context) {
        return instance;
    }

    public void getRequest(Context context, final String url, final ApiListener apiListener) {
        final JSONObject profilo = LISessionManager.getInstance(context).sessione;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (profilo == null) {
                    apiListener.onApiError(new LIApiError("access token is not set"));
                } else if (!url.contains("/v1/people/~")) {
                    apiListener.onApiError(new LIApiError("not found: " + url));
                } else {
                    apiListener.onApiSuccess(new ApiResponse(campi(profilo, url)));
                }
            }
        });
    }

    // "first-name,picture-url" -> firstName, pictureUrl; no selector = every field.
    private static JSONObject campi(JSONObject profilo, String url) {
        int inizio = url.indexOf(":(");
        int fine = url.indexOf(')', inizio);
        try {
            if (inizio < 0 || fine < 0) {
                return new JSONObject(profilo.toString());
            }
            JSONObject risposta = new JSONObject();
            for (String campo : url.substring(inizio + 2, fine).split(",")) {
                StringBuilder nome = new StringBuilder();
                for (String parte : campo.trim().split("-")) {
                    nome.append(nome.length() == 0 ? parte : Character.toUpperCase(parte.charAt(0)) + parte.substring(1));
                }
                risposta.putOpt(nome.toString(), profilo.opt(nome.toString()));
            }
            return risposta;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
