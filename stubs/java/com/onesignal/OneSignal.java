// Stand-in for OneSignal's com.onesignal.OneSignal (3.x API): the device's side of the push service,
// which needs Google's push services, not reachable here. init keeps the handlers, the player id is
// made once, tags are kept in memory, and consegnaNotifica delivers a push as the service would.
package com.onesignal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OneSignal {

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public enum OSInFocusDisplayOption {
        Notification
    }

    // The app's push provider reads and resets these two by reflection.
    static String appId;
    static boolean initDone;

    private static Context contesto;
    private static NotificationOpenedHandler openedHandler;
    private static NotificationReceivedHandler receivedHandler;
    private static OSInFocusDisplayOption inFocusDisplaying;
    private static String userId;
    private static String registrationId;
    private static final Map<String, String> tags = new LinkedHashMap<>();
    private static int ultimaNotifica;
    // Activities of the app that are resumed, counted from init on.
    private static Application osservata;
    private static int attivitaInPrimoPiano;

    /**
     * googleProjectNumber is ignored here, while OneSignal uses it to register the device with
     * Google's push service.
     */
    public static void init(Context context, String googleProjectNumber, String oneSignalAppId,
                            NotificationOpenedHandler notificationOpenedHandler,
                            NotificationReceivedHandler notificationReceivedHandler) {
        if (initDone) {
            return;
        }
        contesto = context.getApplicationContext();
        appId = oneSignalAppId;
        openedHandler = notificationOpenedHandler;
        receivedHandler = notificationReceivedHandler;
        if (osservata != contesto) {
            osservata = (Application) contesto;
            attivitaInPrimoPiano = 0;
            osservata.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity activity) {
                    attivitaInPrimoPiano++;
                }

                public void onActivityPaused(Activity activity) {
                    attivitaInPrimoPiano = Math.max(0, attivitaInPrimoPiano - 1);
                }

                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                public void onActivityStarted(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
        initDone = true;
    }

    public static void idsAvailable(final IdsAvailableHandler handler) {
        // Random UUIDs kept in memory, new in each process; OneSignal gets the player id from its
        // server and the registration id from Google.
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            registrationId = UUID.randomUUID().toString();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(userId, registrationId);
            }
        });
    }

    public static void setInFocusDisplaying(OSInFocusDisplayOption displayOption) {
        // Only stored; delivery never reads it, while OneSignal uses it to choose how pushes show
        // in focus.
        inFocusDisplaying = displayOption;
    }

    public static void sendTag(String key, String value) {
        // No server gets the tags, so they last only as long as the process.
        synchronized (tags) {
            tags.put(key, value);
        }
    }

    public static void deleteTag(String key) {
        synchronized (tags) {
            tags.remove(key);
        }
    }

    public static void deleteTags(Collection<String> keys) {
        synchronized (tags) {
            tags.keySet().removeAll(keys);
        }
    }

    public static void getTags(final GetTagsHandler handler) {
        final JSONObject json;
        synchronized (tags) {
            json = new JSONObject(tags);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.tagsAvailable(json);
            }
        });
    }

    /**
     * Delivers a push to this device (for tests and runs), on the main thread. The app's
     * NotificationExtenderService sees it first; unless that handled it, it is shown and reaches the
     * received handler, and with aperta the user taps it and it reaches the opened handler. Nothing
     * arrives before init.
     */
    public static void consegnaNotifica(String title, String body, JSONObject additionalData, final boolean aperta) {
        final OSNotificationPayload payload = new OSNotificationPayload(title, body, additionalData);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (contesto == null || gestitaDaEstensione(payload)) {
                    return;
                }
                OSNotification notification = new OSNotification(payload, ++ultimaNotifica, attivitaInPrimoPiano > 0);
                if (receivedHandler != null) {
                    receivedHandler.notificationReceived(notification);
                }
                if (aperta && openedHandler != null) {
                    openedHandler.notificationOpened(new OSNotificationOpenResult(notification));
                }
            }
        });
    }

    private static boolean gestitaDaEstensione(OSNotificationPayload payload) {
        Intent intent = new Intent("com.onesignal.NotificationExtender").setPackage(contesto.getPackageName());
        List<ResolveInfo> servizi = contesto.getPackageManager().queryIntentServices(intent, 0);
        if (servizi == null || servizi.isEmpty()) {
            return false;
        }
        // The extender is built by reflection and run on the main thread without onCreate, whereas
        // OneSignal starts it as a service.
        try {
            NotificationExtenderService servizio =
                    (NotificationExtenderService) Class.forName(servizi.get(0).serviceInfo.name).newInstance();
            return servizio.elabora(contesto, payload);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
