/*
 * Posts a local notification when an alarm set by setNotify is delivered, taking the id, title,
 * text and showIfOnTop flag from the alarm intent's extras. onReceive first asks isGameOnTop
 * whether the app's process is in the foreground. In that case it drops the notification unless
 * showIfOnTop is "1" or any case of "true". Otherwise it posts a notification that reopens the
 * game when tapped.
 */
package com.sydavex.jmsg;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

//本地通知：setNotify的闹钟到时后发出通知
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The id is required and must be a decimal integer; a missing or non-numeric extra makes
        // parseInt throw, and nothing is posted.
        int id = Integer.parseInt(intent.getStringExtra("id"));
        String showIfOnTop = intent.getStringExtra("showIfOnTop");
        // While the game itself is in the foreground the notification is only posted when
        // showIfOnTop asks for it.
        if (isGameOnTop(context) && !("1".equals(showIfOnTop) || "true".equalsIgnoreCase(showIfOnTop))) {
            Log.d("NotificationReceiver", "game on top, notification " + id + " not shown");
            return;
        }

        // Tapping the notification opens the game.
        Intent open = new Intent(context, jmsg.class);
        // The id serves as both the request code and the notification id, so a later alarm with
        // the same id reuses this PendingIntent and replaces the posted notification instead of
        // adding another.
        PendingIntent pi = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("content"))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }

    private boolean isGameOnTop(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the first process named after the package decides; with no such process, or
                // a null list, the game counts as not on top and the notification is shown.
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
