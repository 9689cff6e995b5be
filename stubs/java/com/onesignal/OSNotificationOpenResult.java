// Stand-in for OneSignal's com.onesignal.OSNotificationOpenResult: a push the user tapped.
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification;

    OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }
}
