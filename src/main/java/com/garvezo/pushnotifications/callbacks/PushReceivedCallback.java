/*
 * Bridges OneSignal's received-notification handler to onPushReceived, which subclasses override;
 * it gets null when the notification carries no additional data.
 */
package com.garvezo.pushnotifications.callbacks;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

public class PushReceivedCallback extends PushCallback implements OneSignal.NotificationReceivedHandler {
    protected void onPushReceived(PushCallbackParams pushCallbackParams) {

    }

    @Override
    public final void notificationReceived(OSNotification notification) {
        PushCallbackParams params = handlePush(notification);
        onPushReceived(params);
    }
}
