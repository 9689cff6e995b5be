/*
 * Handles a tapped push notification, routing it by push type and by whether the app is in focus.
 * When the payload has an additionalData object, that object replaces the top-level data. In
 * focus, a chat or push-message tap is rebroadcast locally with the ids that open screens need.
 * Out of focus, the matching activity is launched directly, and a push message is first fetched
 * from the push provider. A missing or non-numeric id field raises JSONException, which is printed
 * and ends handling with nothing sent or launched.
 */
package com.raltalix.quavovel.application.receivers;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.callbacks.PushCallback;
import com.garvezo.pushnotifications.callbacks.PushOpenedCallback;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.quavovel.activities.ChatActivity;
import com.raltalix.quavovel.activities.MessaggiActivity;
import com.raltalix.quavovel.activities.MessaggioActivity;
import com.raltalix.quavovel.domain.models.ApplicationData;

import org.json.JSONException;
import org.json.JSONObject;

public class PushOpened extends PushOpenedCallback {

    @Override
    protected void onPushOpened(PushCallback.PushCallbackParams pushCallbackParams) {

        // a push without additional data is left to the push service
        if (pushCallbackParams == null)
            return;
        try {
            JSONObject jsonData = pushCallbackParams.getPushData();
            // Without an additionalData key, the id fields are read from the top-level payload
            // itself.
            if(jsonData != null && jsonData.has("additionalData")){
                jsonData = jsonData.getJSONObject("additionalData");
            }

            if (pushCallbackParams.isAppInFocus()) {
                if(pushCallbackParams.isChatMessage()){
                    Intent i = new Intent("com.quavovel.action.CHAT_MESSAGE_OPENED");
                    // sender_ID is passed on as idUser, together with the system notification id.
                    i.putExtra("idUser", jsonData.getLong("sender_ID"));
                    i.putExtra("notificationId", pushCallbackParams.getAndroidNotificationId());
                    LocalBroadcastManager.getInstance(ApplicationData.APPLICATION).sendBroadcast(i);
                }
                else if(pushCallbackParams.isPushMessage()){
                    Intent i = new Intent("com.quavovel.action.PUSH_MESSAGE_OPENED");
                    i.putExtra("notificationId", pushCallbackParams.getAndroidNotificationId());
                    // Unlike the received broadcast, this one also carries message_ID as
                    // messageId.
                    i.putExtra("messageId", jsonData.getLong("message_ID"));
                    LocalBroadcastManager.getInstance(ApplicationData.APPLICATION).sendBroadcast(i);
                }
            } else {
                // Out of focus, a push whose data is null opens nothing.
                if (jsonData != null) {
                    if (pushCallbackParams.isChatMessage()) {
                        Intent i = new Intent(ApplicationData.APPLICATION, ChatActivity.class);
                        // The application context has no task of its own, so NEW_TASK is needed to
                        // start an activity from it; MULTIPLE_TASK is added alongside.
                        i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("idUser", jsonData.getLong("sender_ID"));
                        i.putExtra("HIDE_MENU_BUTTON", true);
                        ApplicationData.APPLICATION.startActivity(i);
                    }
                    else if(pushCallbackParams.isPushMessage()){
                        final long messageId = jsonData.getLong("message_ID");
                        // If the push library is not initialized the message cannot be fetched, so
                        // the message list opens instead.
                        if(PushManager.libraryInitialized()) {
                            PushManager.provider().getPushMessageAsync(messageId, new AsyncCallback<PushMessage>() {
                                @Override
                                public void done(PushMessage pushMessage) {
                                    // done runs once the fetch succeeds; the body shown is the
                                    // formatted text, and the message's object id is passed as id.
                                    String text = MessaggioActivity.readAndFormatMessage(ApplicationData.APPLICATION, pushMessage);
                                    Intent i = new Intent(ApplicationData.APPLICATION, MessaggioActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.putExtra("subject", pushMessage.getSubject());
                                    i.putExtra("body", text);
                                    i.putExtra("id", pushMessage.getObjectId());
                                    i.putExtra("HIDE_MENU_BUTTON", true);
                                    ApplicationData.APPLICATION.startActivity(i);
                                }

                                @Override
                                public void error(Exception e) {
                                    // Any fetch failure falls back to the message list rather than
                                    // a single message.
                                    Intent i = new Intent(ApplicationData.APPLICATION, MessaggiActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ApplicationData.APPLICATION.startActivity(i);
                                }
                            });
                        }
                        else{
                            Intent i = new Intent(ApplicationData.APPLICATION, MessaggiActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            ApplicationData.APPLICATION.startActivity(i);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
