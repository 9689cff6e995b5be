// Stand-in for OneSignal's com.onesignal.OSNotificationPayload: what a push carries.
package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

public class OSNotificationPayload {

    public String title;
    public String body;
    public JSONObject additionalData;

    OSNotificationPayload(String title, String body, JSONObject additionalData) {
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
    }

    /**
     * Holds only title, body and additionalData; OneSignal's payload has many more fields.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("title", title);
            json.putOpt("body", body);
            json.putOpt("additionalData", additionalData);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
