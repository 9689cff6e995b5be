// Stand-in for the Facebook SDK's com.facebook.GraphRequest: the "me" request answers with the
// profile of the token's account, limited to the "fields" parameter, in the Graph API's JSON shape.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public GraphResponse executeAndWait() {
        JSONObject risposta = null;
        // Without a token the Graph API answers with an error and no object.
        if (accessToken != null) {
            String campi = parameters.getString("fields");
            // Without "fields" this stub returns the whole profile, while the Graph API returns
            // only its default fields.
            Iterator<String> chiavi = campi == null ? accessToken.profilo.keys() : Arrays.asList(campi.split(",")).iterator();
            risposta = new JSONObject();
            try {
                while (chiavi.hasNext()) {
                    String campo = chiavi.next().trim();
                    Object valore = accessToken.profilo.opt(campo);
                    if (valore != null) {
                        risposta.put(campo, valore);
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        GraphResponse response = new GraphResponse(risposta);
        if (callback != null) {
            callback.onCompleted(risposta, response);
        }
        return response;
    }
}
