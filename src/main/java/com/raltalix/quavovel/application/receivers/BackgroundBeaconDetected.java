/*
 * Turns beacons found by a ranging scan into one-time user messages. beaconDetected matches each
 * detected beacon against the app's configured beacons. It skips beacons that are inactive or
 * whose message a saved preference marks as already sent, fills user variables into the message,
 * and marks it sent before delivering it. sendNotification then either broadcasts the message
 * locally when the app's process is in the foreground, or posts a system notification that opens
 * MessaggioActivity.
 */
package com.raltalix.quavovel.application.receivers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.activities.MessaggioActivity;
import com.raltalix.quavovel.application.services.BeaconsManager;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.Beacon;
import com.raltalix.quavovel.domain.models.DeaBeacon;
import com.raltalix.quavovel.domain.models.EvtUser;

import java.util.List;

public class BackgroundBeaconDetected {
    private Context context;

    public BackgroundBeaconDetected(Context context) {
        this.context = context;
    }

    public void beaconDetected(BeaconsManager.BeaconList value) {
        for (DeaBeacon detected : value) {
            // Matching needs UUID, major and minor together; a detected beacon with no configured
            // counterpart comes back null and is skipped.
            Beacon beacon = ApplicationData.findBeacon(detected.getUdid(), detected.getMajor(), detected.getMinor());
            if (beacon==null) {
                continue;
            }
            if (!beacon.isStato()) {
                continue;
            }
            // The flag is keyed by the beacon's save tag, so later detections of the same beacon
            // are skipped while it stays set.
            if (Preferences.instance(this.context).beaconMessageSent(beacon.getPreferenceSaveTag())) {
                continue;
            }
            String msg = beacon.getMessaggio();
            EvtUser user = ApplicationData.USER_FULL();
            // With no user from ApplicationData.USER_FULL, the beacon is neither marked nor
            // notified, so it is tried again on a later scan.
            if (user!=null) {
                msg = Utility.replaceUserVars(context, user, msg);
                // When substitution leaves an empty message, the beacon's name is shown instead.
                if (msg.isEmpty()) {
                    msg = beacon.getNome();
                }
                // Marking happens before delivery, so a failure inside sendNotification still
                // leaves the beacon counted as sent.
                Preferences.instance(this.context).beaconMessageSent(beacon.getPreferenceSaveTag(), true);
                sendNotification(beacon, msg);
            }
        }
    }

    private void sendNotification(Beacon beacon, String message) {
        String title;
        // A title that is null or only whitespace falls back to the beacon name; the title travels
        // only as the subject extra, while the notification header shows the app name.
        if (beacon.getTitolo()!=null && !beacon.getTitolo().trim().isEmpty()) {
            title = beacon.getTitolo();
        } else {
            title = beacon.getNome();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_launcher);
        // The timestamp shown is one second after now.
        builder.setWhen(System.currentTimeMillis() + 1000);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentText(message);
        // This replaces the DEFAULT_ALL set above, so only the default sound and lights apply,
        // without the default vibration.
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        builder.setGroup(context.getString(R.string.app_name));
        builder.setAutoCancel(true);
        Intent resultIntent = new Intent();
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("subject", title);
        resultIntent.putExtra("body", message);
        resultIntent.putExtra("send_required", true);
        resultIntent.putExtra("beacon_id", beacon.getId());
        // The extras carry the beacon's id, the id passed to notify, so each beacon keeps its own
        // notification.
        resultIntent.putExtra("notification_id", (int) beacon.getId());

        // In the foreground no system notification is posted; a local receiver registered for the
        // SHOW_DIALOG action gets the same extras instead.
        if (isAppOnForeground()) {
            resultIntent.setAction("com.quavovel.SHOW_DIALOG");
            LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
        } else {
            resultIntent.setClass(context, MessaggioActivity.class);
            // The beacon's id as request code gives each beacon its own PendingIntent, so a
            // notification opens its own beacon's message.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int) beacon.getId(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify((int) beacon.getId(), builder.build());
        }
    }

    private boolean isAppOnForeground() {
        boolean result = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, and that case counts as not in the foreground.
        if (appProcesses != null) {
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Only a process whose name equals the package name counts, so components running
                // in a separately named process do not match.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns a fresh instance on each call, so instances share no state beyond the preferences
     * and ApplicationData.
     */
    public static BackgroundBeaconDetected instance(Context context) {
        return new BackgroundBeaconDetected(context);
    }

}
