/*
 * Robolectric tests of the game activity's start-up and of the bridge calls for channel, analytics
 * level, restart, opening a link and version. Each result is checked through what Host records:
 * messages sent to JS, analytics and SDK log lines, and started activities and alarms.
 */
package com.sydavex.jmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.easyndk.classes.AndroidNDKHelper;
import com.quicksdk.Sdk;
import com.sydavex.host.Host;
import com.umeng.analytics.game.UMGameAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Start, channel, analytics, restart, open url, version. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Test
    public void startShowsGameViewInitsSdkAndHoldsWakeLockWhileResumed() {
        // Building with setup runs create, start and resume; the 200 ms run then lets cbInit reach
        // JS.
        ActivityController<jmsg> controller = Robolectric.buildActivity(jmsg.class).setup();
        Host.run(controller.get(), 200);
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The engine's GL view keeps its EGL config chooser in a private field, read here by
        // reflection. The expected sizes are 5, 6 and 5 bits of red, green and blue, no alpha, a
        // 16-bit depth buffer and an 8-bit stencil buffer.
        Object chooser = ReflectionHelpers.getField(content.getChildAt(0), "mEGLConfigChooser");
        List<Integer> sizes = new ArrayList<>();
        for (String size : new String[] {"mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize"}) {
            sizes.add(ReflectionHelpers.<Integer>getField(chooser, size));
        }
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertEquals(Arrays.asList(5, 6, 5, 0, 16, 8), sizes);
        assertEquals(Arrays.asList("cbInit null"), Host.sentToJS());
        assertTrue(Host.logs(UMGameAgent.TAG).containsAll(Arrays.asList("init com.sydavex.jmsg", "onResume")));
        // The wake lock is held only while the activity is resumed; pausing releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.stop().restart().newIntent(new Intent()).destroy();
        // Every lifecycle step driven above is also forwarded to the SDK, which logs each one.
        assertTrue(Host.logs(Sdk.TAG).containsAll(Arrays.asList("onCreate", "onStart", "onResume", "onPause",
                "onStop", "onRestart", "onNewIntent", "onDestroy")));
    }

    @Test
    public void channelIsSydavexChannelUnlessUmengChannelIsSet() {
        jmsg game = Host.launch();
        // getCid answers with the same channel data as getChannel. Once the manifest metadata
        // carries UMENG_CHANNEL, its value replaces the default sub-channel.
        Host.call(game, "getChannel", "{}");
        Host.call(game, "getCid", "{}");
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", "store");
        Host.call(game, "getChannel", "{}");
        assertEquals(Arrays.asList("cbInit null",
                "jsbcall_getChannel {\"data\":\"SG_Quick\",\"subChannel\":\"sydavex\"}",
                "jsbcall_getCid {\"data\":\"SG_Quick\",\"subChannel\":\"sydavex\"}",
                "jsbcall_getChannel {\"data\":\"SG_Quick\",\"subChannel\":\"store\"}"), Host.sentToJS());
    }

    @Test
    public void setUMengHandsLevelToAnalytics() {
        // The level arrives as a JSON string and reaches analytics as setPlayerLevel 12.
        Host.call(Host.launch(), "setUMeng", "{\"lv\":\"12\"}");
        assertTrue(Host.logs(UMGameAgent.TAG).contains("setPlayerLevel 12"));
    }

    @Test
    public void restartSchedulesRelaunchThenEndsProcess() {
        jmsg game = Host.launch();
        // The alarm manager keeps trigger times on the elapsed-time clock.
        long now = SystemClock.elapsedRealtime();
        // A bare idle is used instead of Host.call so the clock does not move and the alarm is not
        // delivered. The SecurityException thrown by the exit trap is caught and logged by the
        // call dispatcher, so idle returns normally.
        Integer exit = Host.exitStatus(() -> {
            AndroidNDKHelper.ReceiveJSCall("restart", "{}");
            shadowOf(Looper.getMainLooper()).idle();
        });
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(game.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(Integer.valueOf(0), exit);
        // The relaunch is due 500 ms after the restart call, on an alarm whose intent opens jmsg.
        assertEquals(now + 500, alarm.triggerAtTime);
        assertEquals(jmsg.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void openurlStartsViewIntent() {
        jmsg game = Host.launch();
        Host.call(game, "openurl", "{\"url\":\"http://127.0.0.1/news\"}");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/news"), intent.getData());
    }

    @Test
    public void getVersionSendsManifestVersion() {
        jmsg game = Host.launch();
        Host.call(game, "getVersion", "{}");
        // Index 1, because the start-up cbInit comes first.
        assertEquals("cbGetVersion {\"version\":\"1.0.0\"}", Host.sentToJS().get(1));
    }
}
