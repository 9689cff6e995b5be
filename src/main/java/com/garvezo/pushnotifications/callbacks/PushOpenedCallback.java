/*
 * Bridges OneSignal's opened-notification handler to onPushOpened. The handler method is final, so
 * subclasses override onPushOpened, which receives null when there is no additional data.
 */
package com.garvezo.pushnotifications.callbacks;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

public class PushOpenedCallback extends PushCallback implements OneSignal.NotificationOpenedHandler {
    protected void onPushOpened(PushCallbackParams pushCallbackParams) {

    }

    @Override
    public final void notificationOpened(OSNotificationOpenResult result) {
        PushCallbackParams params = handlePush(result.notification);
        onPushOpened(params);
    }
}
