package com.sydavex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.easyjsb.classes.AndroidJSBHelper;
import com.easyndk.classes.AndroidNDKHelper;
import com.sydavex.jmsg.jmsg;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's part under Robolectric, for the start runner and the tests: the device, the window
 *  system and the engine handing the game's JS calls in. Outside the package that Robolectric
 *  instruments, so that its exit trap is plain Java. */
public final class Host {
    /**
     * Surfaces already told of their creation, so each gets surfaceCreated once. Weak keys let the
     * views of a destroyed activity be collected.
     */
    private static final Set<View> surfaces = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    /** Launches jmsg as Android does, on a device with external storage and 1 s long media. */
    public static jmsg launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 1000 ms duration and no preparation delay, so a video ends
        // one clock second after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return Robolectric.buildActivity(jmsg.class).setup().get();
    }

    /** The engine hands in a JS call; then two seconds of clock time pass. */
    public static List<ShadowAlarmManager.ScheduledAlarm> call(Activity game, String method, String json) {
        // The bridge only posts the call to the main looper; it runs inside run below.
        AndroidNDKHelper.ReceiveJSCall(method, json);
        return run(game, 2000);
    }

    /** Lets the clock run: the window system creates the surfaces the game adds (not the engine's
     *  own GL view) and the alarm manager delivers the alarms that fall due, which it gives back. */
    public static List<ShadowAlarmManager.ScheduledAlarm> run(Activity game, long millis) {
        List<ShadowAlarmManager.ScheduledAlarm> delivered = new ArrayList<>();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        // The clock moves in 100 ms steps, so an alarm fires at the first step at or past its
        // time, up to 100 ms late. 2000 ms gives 20 steps.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            createSurfaces(game.getWindow().getDecorView());
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.triggerAtTime <= SystemClock.elapsedRealtime()) {
                    alarms.fireAlarm(alarm);
                    delivered.add(alarm);
                }
            }
        }
        // Runs what the last step's alarms and surface callbacks posted, without moving the clock
        // further.
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    private static void createSurfaces(View view) {
        // surfaces.add is false for a view seen before, so one view is never created twice. The GL
        // view is left to the engine.
        if (view instanceof SurfaceView && !(view instanceof GLSurfaceView) && surfaces.add(view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // Copied first, since a callback may add or remove callbacks while the list is walked.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                createSurfaces(group.getChildAt(i));
            }
        }
    }

    /** The messages logged under tag, in order. */
    public static List<String> logs(String tag) {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            logs.add(item.msg);
        }
        return logs;
    }

    /** What reached the game's JS, a line a message: callback name and JSON. */
    public static List<String> sentToJS() {
        return logs(AndroidJSBHelper.TAG);
    }

    /** Runs r with System.exit trapped; gives the exit status, or null when nothing exited. */
    public static Integer exitStatus(Runnable r) {
        // An array, so the anonymous manager can store the status.
        final Integer[] status = {null};
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission lets the finally block put back the old manager, and
            // lets the code under test run as before.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing keeps the JVM alive. If the exception reaches r.run() uncaught, it also
                // leaves this method, after the old manager is restored.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            r.run();
        } finally {
            System.setSecurityManager(old);
        }
        return status[0];
    }
}
