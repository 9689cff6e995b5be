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

/**
 * Turns ranged beacons into at most one user message per configured beacon, shown as an in-app
 * dialog or a system notification.
 */
public class BackgroundBeaconDetected {
    private Context context;

    public BackgroundBeaconDetected(Context context) {
        this.context = context;
    }

    public void beaconDetected(BeaconsManager.BeaconList value) {
        for (DeaBeacon db : value) {
            Beacon bb = ApplicationData.findBeacon(db.getUdid(), db.getMajor(), db.getMinor());
            if (bb==null) {
                continue;
            }
            if (!bb.isStato()) {
                continue;
            }
            // A beacon whose message was already recorded as sent is skipped, so each beacon
            // speaks once until that preference is cleared.
            if (Preferences.instance(this.context).beaconMessageSent(bb.getPreferenceSaveTag())) {
                continue;
            }
            String msg = bb.getMessaggio();
            // With no full user loaded, nothing is sent and the beacon is not marked, so it can
            // fire on a later scan.
            EvtUser ut = ApplicationData.USER_FULL();
            if (ut!=null) {
                msg = Utility.replaceUserVars(context, ut, msg);
                // An empty message after substitution falls back to the beacon name.
                if (msg.isEmpty()) {
                    msg = bb.getNome();
                }
                // Marked as sent before notifying, so a failure in sendNotification still leaves
                // the beacon marked.
                Preferences.instance(this.context).beaconMessageSent(bb.getPreferenceSaveTag(), true);
                sendNotification(bb, msg);
            }
        }
    }

    private void sendNotification(Beacon bb, String message) {
        String title;
        // A blank or whitespace-only title falls back to the beacon name.
        if (bb.getTitolo()!=null && !bb.getTitolo().trim().isEmpty()) {
            title = bb.getTitolo();
        } else {
            title = bb.getNome();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_launcher);
        // The timestamp is set one second ahead of now.
        builder.setWhen(System.currentTimeMillis() + 1000);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentText(message);
        // This call replaces the DEFAULT_ALL set above, so vibration is not among the defaults.
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        builder.setGroup(context.getString(R.string.app_name));
        builder.setAutoCancel(true);
        Intent resultIntent = new Intent();
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("subject", title);
        resultIntent.putExtra("body", message);
        resultIntent.putExtra("send_required", true);
        resultIntent.putExtra("beacon_id", bb.getId());
        // The extras carry the beacon's id, the id passed to notify, so each beacon keeps its own
        // notification.
        resultIntent.putExtra("notification_id", (int) bb.getId());

        // In the foreground the dialog is requested by local broadcast and no system notification
        // is posted.
        if (isAppOnForeground()) {
            resultIntent.setAction("com.quavovel.SHOW_DIALOG");
            LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
        } else {
            resultIntent.setClass(context, MessaggioActivity.class);
            // The beacon's id as request code gives each beacon its own PendingIntent, so a
            // notification opens its own beacon's message.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int) bb.getId(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify((int) bb.getId(), builder.build());
        }
    }

    /**
     * True only when this app's process is listed with IMPORTANCE_FOREGROUND; a null process list
     * counts as background.
     */
    private boolean isAppOnForeground() {
        boolean result = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static BackgroundBeaconDetected instance(Context context) {
        return new BackgroundBeaconDetected(context);
    }

}
