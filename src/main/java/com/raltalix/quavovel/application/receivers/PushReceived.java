/*
 * Reacts to an arriving push only while the app is in focus, sending one local broadcast per push
 * type. Chat messages carry the sender id and notification id, push messages carry the
 * notification id, and social pushes are a bare UI refresh request. Out of focus, nothing is done
 * here.
 */
package com.raltalix.quavovel.application.receivers;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garvezo.pushnotifications.callbacks.PushCallback;
import com.garvezo.pushnotifications.callbacks.PushReceivedCallback;
import com.raltalix.quavovel.domain.models.ApplicationData;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceived extends PushReceivedCallback {

    @Override
    protected void onPushReceived(PushCallback.PushCallbackParams pushCallbackParams) {

        // a push without additional data is left to the push service
        if (pushCallbackParams == null)
            return;
        try {
            JSONObject jsonData = pushCallbackParams.getPushData();

            // The same additionalData unwrapping used on open applies, so the id fields are read
            // from the inner object.
            if (jsonData != null && jsonData.has("additionalData")) {
                jsonData = jsonData.getJSONObject("additionalData");
            }

            if (pushCallbackParams.isAppInFocus()) {
                if (pushCallbackParams.isChatMessage()) {
                    Intent i = new Intent("com.quavovel.action.CHAT_MESSAGE_RECEIVED");
                    i.putExtra("idUser", jsonData.getLong("sender_ID"));
                    i.putExtra("notificationId", pushCallbackParams.getAndroidNotificationId());
                    LocalBroadcastManager.getInstance(ApplicationData.APPLICATION).sendBroadcast(i);
                }
                else if(pushCallbackParams.isPushMessage()){
                    Intent i = new Intent("com.quavovel.action.PUSH_MESSAGE_RECEIVED");
                    i.putExtra("notificationId", pushCallbackParams.getAndroidNotificationId());
                    // Unlike the opened broadcast, no message id is added here.
                    LocalBroadcastManager.getInstance(ApplicationData.APPLICATION).sendBroadcast(i);
                }
                else if(pushCallbackParams.isSocialPush()){
                    Intent intent = new Intent("com.quavovel.action.UPDATE_UI");
                    LocalBroadcastManager.getInstance(ApplicationData.APPLICATION).sendBroadcast(intent);
                }
            }
        } catch (JSONException ex) {
            // A missing or non-numeric sender_ID ends up here, and no broadcast is sent.
            ex.printStackTrace();
        }
    }
}
