/*
 * Turns a OneSignal notification into a PushCallbackParams value for subclasses. handlePush reads
 * the payload's additional data, classifies the push by which keys are present, and copies the
 * notification id, focus state and full payload into a chained builder. A notification without
 * additional data yields null, so subclass handlers must accept null.
 */
package com.garvezo.pushnotifications.callbacks;

import com.onesignal.OSNotification;

import org.json.JSONObject;

public abstract class PushCallback {
    protected final PushCallbackParams handlePush(OSNotification notification) {
        PushCallbackParams params = null;
        JSONObject additionalData = notification.payload.additionalData;

        // Null additional data skips everything and returns null rather than empty params.
        if (additionalData != null) {
            boolean isPushMessage =
                    additionalData.has("message_ID");

            // A chat needs both ids; one of them alone leaves the flag false.
            boolean isChatMessage =
                    additionalData.has("sender_ID") &&
                            additionalData.has("recipient_ID");

            boolean isSocialPush = additionalData.has("function_moduleType_assocation_ID");

            // The three flags are independent, so one payload can set several: additional data
            // holding message_ID, sender_ID and recipient_ID gives pushMessage and chatMessage
            // both true.
            params = new PushCallbackParams()
                    .setAndroidNotificationId(notification.androidNotificationId)
                    .setAppInFocus(notification.isAppInFocus)
                    .setPushMessage(isPushMessage)
                    .setChatMessage(isChatMessage)
                    .setSocialPush(isSocialPush)
                    .setPushData(notification.payload.toJSONObject());
        }
        return params;
    }

    /**
     * Inner, non-static class, so an instance exists only through a PushCallback; each setter
     * returns this so the calls chain as in handlePush.
     */
    public class PushCallbackParams {
        private int androidNotificationId;
        private boolean appInFocus;
        private boolean pushMessage;
        private boolean chatMessage;
        private boolean socialPush;
        /**
         * Holds the whole payload converted to JSON, not only the additional data.
         */
        private JSONObject pushData;

        public boolean isAppInFocus() {
            return appInFocus;
        }

        public PushCallbackParams setAppInFocus(boolean appInFocus) {
            this.appInFocus = appInFocus;
            return this;
        }

        public boolean isChatMessage() {
            return chatMessage;
        }

        public PushCallbackParams setChatMessage(boolean chatMessage) {
            this.chatMessage = chatMessage;
            return this;
        }

        public boolean isPushMessage() {
            return pushMessage;
        }

        public PushCallbackParams setSocialPush(boolean socialPush) {
            this.socialPush = socialPush;
            return this;
        }

        public boolean isSocialPush() {
            return socialPush;
        }

        public PushCallbackParams setPushMessage(boolean pushMessage) {
            this.pushMessage = pushMessage;
            return this;
        }

        public JSONObject getPushData() {
            return pushData;
        }

        public PushCallbackParams setPushData(JSONObject pushData) {
            this.pushData = pushData;
            return this;
        }

        public int getAndroidNotificationId() {
            return androidNotificationId;
        }

        public PushCallbackParams setAndroidNotificationId(int androidNotificationId) {
            this.androidNotificationId = androidNotificationId;
            return this;
        }
    }
}
