// Stand-in for the QuickSDK channel SDK's billing: an order is logged and answered unpaid. Only a
// test's own call to payNextOrder makes the next order answer paid.
package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

import java.util.UUID;

public class Payment {
    private static final Payment instance = new Payment();

    private boolean payNext = false;

    public static Payment getInstance() {
        return instance;
    }

    public void payNextOrder() {
        payNext = true;
    }

    public void pay(Activity activity, OrderInfo order, GameRoleInfo role) {
        Log.d(Sdk.TAG, "pay " + order + " role " + role);
        if (payNext) {
            payNext = false;
            QuickSDK.getInstance().getPayNotifier().onSuccess(UUID.randomUUID().toString(),
                    order.getCpOrderID(), order.getExtrasParams());
        } else {
            QuickSDK.getInstance().getPayNotifier().onFailed(order.getCpOrderID(), "not paid", "");
        }
    }
}
