// Stand-in for the engine side of the JS-to-Java bridge: when the game's JS calls a native method,
// the engine hands its name and JSON parameters to ReceiveJSCall, which calls the receiver's public
// method of that name with a JSONObject on the UI thread.
package com.easyndk.classes;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;

public class AndroidNDKHelper {
    private static final String TAG = "AndroidNDKHelper";
    private static Object receiver = null;

    public static void SetNDKReciever(Object receiver) {
        AndroidNDKHelper.receiver = receiver;
    }

    public static void ReceiveJSCall(final String methodName, final String params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    receiver.getClass().getMethod(methodName, JSONObject.class)
                            .invoke(receiver, new JSONObject(params));
                } catch (Exception e) {
                    // A failed call is only logged; the game goes on.
                    Log.e(TAG, "call " + methodName + " failed: "
                            + (e instanceof InvocationTargetException ? e.getCause() : e));
                }
            }
        });
    }
}
