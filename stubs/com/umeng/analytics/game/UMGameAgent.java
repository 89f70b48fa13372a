// Stand-in for the Umeng game analytics agent: it logs what the game hands it.
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

public class UMGameAgent {
    public static final String TAG = "UMGameAgent";

    public static void setDebugMode(boolean debug) {
        Log.d(TAG, "setDebugMode " + debug);
    }

    public static void init(Context context) {
        Log.d(TAG, "init " + context.getPackageName());
    }

    /**
     * Umeng's agent counts a session between onResume and onPause; this stub only logs.
     */
    public static void onResume(Context context) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause");
    }

    public static void setPlayerLevel(String level) {
        Log.d(TAG, "setPlayerLevel " + level);
    }
}
