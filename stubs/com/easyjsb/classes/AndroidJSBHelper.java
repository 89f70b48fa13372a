// Stand-in for the Java-to-JS side of the bridge: the game's JS is not here, so a message meant
// for it is logged as one line, the callback name and the JSON.
package com.easyjsb.classes;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AndroidJSBHelper {
    public static final String TAG = "AndroidJSBHelper";

    public static void SendMessageToJS(Context context, String callback, JSONObject prms) {
        Log.i(TAG, callback + " " + prms);
    }
}
