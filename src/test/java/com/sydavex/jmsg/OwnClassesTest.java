/*
 * Robolectric tests of the app's own features: the web payment dialog, alarm-driven local
 * notifications, video played over the game and the APK self-update. Each test launches the game
 * through Host and hands in a bridge call. It then lets clock time pass and inspects the resulting
 * dialogs, notifications, views, started activities, files or messages sent to JS.
 */
package com.sydavex.jmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.easyndk.classes.AndroidNDKHelper;
import com.sun.net.httpserver.HttpServer;
import com.sydavex.host.Host;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** Web page / web payment, local notification, video, self-update. */
@RunWith(RobolectricTestRunner.class)
public class OwnClassesTest {
    @Test
    public void showUrlShowsPageThatReportsPayment() throws Exception {
        jmsg game = Host.launch();
        Host.call(game, "showUrl", "{\"url\":\"http://127.0.0.1/pay.html\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's content view holds the WebView directly, as its first child.
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(dialog.isShowing());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertEquals("http://127.0.0.1/pay.html", shadowOf(page).getLastLoadedUrl());

        Object bridge = shadowOf(page).getJavascriptInterface("jmsg");
        // Invoking the bridge's paySuccess by reflection does what the page's script would. The
        // run then lets the UI-thread work finish, which reports status 2 to JS and dismisses the
        // dialog.
        bridge.getClass().getMethod("paySuccess").invoke(bridge);
        Host.run(game, 200);
        assertEquals(Arrays.asList("cbInit null", "paySuccess {\"status\":\"2\"}"), Host.sentToJS());
        assertFalse(dialog.isShowing());
    }

    /**
     * Hands in setNotify and returns notification 7 after the two seconds Host.call lets pass,
     * which is enough for an alarm with delay 1 to fire; null means nothing was posted.
     */
    private static Notification notificationAfter(jmsg game, String setNotify) {
        Host.call(game, "setNotify", setNotify);
        return shadowOf(game.getSystemService(NotificationManager.class)).getNotification(7);
    }

    @Test
    public void setNotifyPostsNotificationWhenAlarmFires() {
        jmsg game = Host.launch();
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        // showIfOnTop is 1 throughout because the launched game is in the foreground and would
        // otherwise suppress the notification.
        Host.call(game, "setNotify", "{\"id\":\"7\",\"delay\":\"60\",\"title\":\"Old\",\"content\":\"old\",\"showIfOnTop\":\"1\"}");
        long now = SystemClock.elapsedRealtime();
        Host.call(game, "setNotify", "{\"id\":\"7\",\"delay\":\"x\",\"title\":\"Bad\",\"content\":\"bad\",\"showIfOnTop\":\"1\"}");
        Host.call(game, "setNotify", "{\"id\":\"7\",\"delay\":\"60\",\"title\":\"Energy\",\"content\":\"Full\",\"showIfOnTop\":\"1\"}");
        // Three calls with id 7 leave a single alarm, and the notification it later posts carries
        // the last call's title and text.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().type);
        // The delay is in seconds. now was read after the first call, and the second call's two
        // seconds pass before the third is handled, so the trigger is now + 2000 + 60 × 1000 ms.
        assertEquals(now + 2000 + 60000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Sixty seconds of clock time from just after the third call reach the trigger, so the
        // alarm is delivered and the receiver posts.
        Host.run(game, 60000);
        Notification n = shadowOf(game.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Energy", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(jmsg.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notificationOverTheGameOnlyWhenShowIfOnTop() {
        jmsg game = Host.launch();
        // By default the process list shows the game in the foreground, so showIfOnTop 0
        // suppresses the notification.
        assertNull(notificationAfter(game, "{\"id\":\"7\",\"delay\":\"1\",\"title\":\"T\",\"content\":\"C\",\"showIfOnTop\":\"0\"}"));

        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                game.getPackageName(), android.os.Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Reporting the app's process as cached makes it count as not on top, so the same call now
        // posts.
        shadowOf(game.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));
        assertEquals("T", notificationAfter(game, "{\"id\":\"7\",\"delay\":\"1\",\"title\":\"T\",\"content\":\"C\",\"showIfOnTop\":\"0\"}")
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void playMp4PlaysAssetOverGameThenRemovesIt() {
        jmsg game = Host.launch();
        ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
        // A bare idle runs the call without creating surfaces. The video view is added but not yet
        // playing, and cbPlay is sent before anything else.
        AndroidNDKHelper.ReceiveJSCall("playMp4", "{\"url\":\"intro\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof VideoView);
        assertEquals(Arrays.asList("cbPlay {\"status\":\"1\"}"), Host.sentToJS());

        // The run creates the view's surface, which starts the one-second media. Its completion
        // removes the view and sends cbPlayMp4; the start-up cbInit also arrives during this run,
        // after cbPlay.
        Host.run(game, 2000);
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof VideoView);
        assertEquals(Arrays.asList("cbPlay {\"status\":\"1\"}", "cbInit null", "cbPlayMp4 {\"status\":\"1\"}"), Host.sentToJS());
    }

    @Test
    public void downloadAPKInstallsOnlyAnUpdateSignedLikeThisApp() throws Exception {
        jmsg game = Host.launch();
        File apk = new File(Environment.getExternalStorageDirectory(), "myupdate/jmsg.apk");
        // The archive info registered for the update file reports this package, the installed
        // app's signature and version 2.
        Signature[] signatures = {new Signature("0123456789abcdef")};
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = game.getPackageName();
        archive.signatures = signatures;
        archive.versionCode = 2;
        shadowOf(game.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        int[] downloads = {0};
        // A local server on a free port answers each request with a numbered body, so the file's
        // content tells which download it holds.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jmsg.apk", exchange -> {
            byte[] body = ("apk bytes " + ++downloads[0]).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String pack = "{\"pack\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/jmsg.apk\"}";
        try {
            Host.call(game, "downloadAPK", pack);
            // The download runs off the main looper, so the test waits in real time, up to 100 ×
            // 50 ms = 5 s, until the install path ends the process.
            for (int i = 0; i < 100 && !ShadowProcess.wasKilled(android.os.Process.myPid()); i++) {
                Thread.sleep(50);
            }
            Intent install = shadowOf(game).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("file://" + apk, install.getData().toString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("apk bytes 1", new String(Files.readAllBytes(apk.toPath())));

            // Once version 2 is installed, its file left behind is no newer than the app, so the
            // next update is downloaded rather than the old file installed again.
            shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionCode = 2;
            Host.call(game, "downloadAPK", pack);
            // The process already counts as killed, so this wait polls for the install activity
            // instead.
            for (int i = 0; i < 100 && shadowOf(game).peekNextStartedActivity() == null; i++) {
                Thread.sleep(50);
            }
            assertEquals("file://" + apk, shadowOf(game).getNextStartedActivity().getData().toString());
            assertEquals("apk bytes 2", new String(Files.readAllBytes(apk.toPath())));
        } finally {
            server.stop(0);
        }

        // A file newer than the app is installed without a download; signed otherwise, it is deleted.
        archive.versionCode = 3;
        archive.signatures = new Signature[] {new Signature("fedcba9876543210")};
        Host.call(game, "downloadAPK", "{\"pack\":\"http://127.0.0.1:1/jmsg.apk\"}");
        assertFalse(apk.exists());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
