// Stand-in for the LinkedIn Mobile SDK's com.linkedin.platform.listeners.ApiResponse: the JSON an
// API request answered with.
package com.linkedin.platform.listeners;

import org.json.JSONObject;

public class ApiResponse {

    private final JSONObject dati;

    public ApiResponse(JSONObject dati) {
        this.dati = dati;
    }

    public JSONObject getResponseDataAsJson() {
        return dati;
    }
}
