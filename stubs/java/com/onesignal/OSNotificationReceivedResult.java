// Stand-in for OneSignal's com.onesignal.OSNotificationReceivedResult: a push handed to the app's
// NotificationExtenderService before it is shown.
package com.onesignal;

public class OSNotificationReceivedResult {

    public OSNotificationPayload payload;

    OSNotificationReceivedResult(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
