/*
 * Runs on each incoming push before it is shown; when the extra data names a module, it saves that
 * module, the target user id and a running badge count to shared preferences, then returns false
 * so the notification still displays.
 */
package com.garvezo.pushnotifications.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONException;

public class OneSignalNotificationExtenderService extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        if(receivedResult.payload.additionalData != null) {
            if(receivedResult.payload.additionalData.has("function_moduleType_assocation_ID")) {
                try {
                    String module = receivedResult.payload.additionalData.getString("function_moduleType_assocation_ID");
                    // If user_ID is missing or not numeric, getLong throws and the catch swallows
                    // it, so all three keys change together or not at all.
                    long idTarget = receivedResult.payload.additionalData.getLong("user_ID");
                    SharedPreferences prefs =  getApplicationContext().getSharedPreferences("__DEA_USER_PREFERENCES__", Context.MODE_APPEND );
                    // An absent key reads as 0, so the first tagged push stores 1 and a stored 2
                    // becomes 3.
                    int count = prefs.getInt("MODULE_TO_BADGE_COUNT", 0);
                    count++;

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("MODULE_TO_BADGE", module);
                    editor.putInt("MODULE_TO_BADGE_COUNT", count);
                    editor.putLong("MODULE_TO_BADGE_USER", idTarget);
                    editor.apply();
                }
                catch (JSONException e) {
                    //ignore
                }
            }
        }
        return false;
    }
}
