/*
 * Runs the game under Robolectric from a file of bridge calls and prints what each call caused.
 * For each non-blank line it hands the call to jmsg with System.exit trapped and waits briefly in
 * real time. It then prints started activities, delivered alarms and newly posted notifications.
 * It stops after any call that exits or kills the process.
 */
package com.sydavex.jmsg;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.sydavex.host.Host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The start under Robolectric: `mvn -q test -Dtest=Start -Dcalls=FILE` launches jmsg as Android
 *  does, then hands in each line of FILE, `<method> <json>`, as the engine does when the game's JS
 *  calls it, and prints the log and what the system saw. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Log lines go to standard output as they are written, interleaved with the === lines.
        ShadowLog.stream = System.out;
        final jmsg game = Host.launch();
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> shown = new HashSet<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("=== JS calls " + line);
            // The line splits at the first run of whitespace into method and JSON, so the JSON may
            // contain spaces. A bare method such as "getVersion" gets "{}".
            final String[] call = line.trim().split("\\s+", 2);
            List<ShadowAlarmManager.ScheduledAlarm> delivered = new ArrayList<>();
            Integer exit = Host.exitStatus(() -> delivered.addAll(Host.call(game, call[0], call.length > 1 ? call[1] : "{}")));
            Thread.sleep(300); // real time for work off the main looper, such as a download
            Intent started;
            // Started activities are drained from the application, so each is printed once.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("=== activity started: " + started.getAction() + " " + started.getData()
                        + " " + started.getType() + " " + started.getComponent());
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : delivered) {
                System.out.println("=== alarm delivered: " + shadowOf(alarm.operation).getSavedIntent());
            }
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                String text = n.getId() + " " + n.getNotification().extras.getCharSequence("android.title")
                        + " / " + n.getNotification().extras.getCharSequence("android.text");
                // Active notifications are listed again after every call, so only an id, title and
                // text not printed before is shown.
                if (shown.add(text)) {
                    System.out.println("=== notification posted: " + text);
                }
            }
            // After an exit or a kill, the remaining lines are not run.
            if (exit != null || ShadowProcess.wasKilled(android.os.Process.myPid())) {
                System.out.println("=== process ended" + (exit != null ? " with exit status " + exit : ""));
                return;
            }
        }
    }
}
