// Stand-in for OneSignal's com.onesignal.NotificationExtenderService: the app's subclass (declared in
// the manifest with the action com.onesignal.NotificationExtender) sees each push before it is shown.
package com.onesignal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class NotificationExtenderService extends Service {

    /** True = the app handled the push itself, so it is not shown. */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    boolean elabora(Context context, OSNotificationPayload payload) {
        // onCreate never runs here, unlike a service that Android starts.
        attachBaseContext(context);
        return onNotificationProcessing(new OSNotificationReceivedResult(payload));
    }
}
