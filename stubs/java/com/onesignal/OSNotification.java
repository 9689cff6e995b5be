// Stand-in for OneSignal's com.onesignal.OSNotification: a push shown on the device.
package com.onesignal;

public class OSNotification {

    public OSNotificationPayload payload;
    public int androidNotificationId;
    public boolean isAppInFocus;

    OSNotification(OSNotificationPayload payload, int androidNotificationId, boolean isAppInFocus) {
        this.payload = payload;
        this.androidNotificationId = androidNotificationId;
        this.isAppInFocus = isAppInFocus;
    }
}
