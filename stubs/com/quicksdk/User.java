// Stand-in for the QuickSDK channel SDK's sign-in: login signs in a guest account made up on the
// spot, logout signs it out, and the game's role is logged as created or updated.
package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

import java.util.UUID;

public class User {
    private static final User instance = new User();

    public static User getInstance() {
        return instance;
    }

    public void login(Activity activity) {
        String id = UUID.randomUUID().toString();
        UserInfo user = new UserInfo("guest-" + id.substring(0, 8), "guest", id);
        Log.d(Sdk.TAG, "login " + user.getUID());
        QuickSDK.getInstance().getLoginNotifier().onSuccess(user);
    }

    public void logout(Activity activity) {
        Log.d(Sdk.TAG, "logout");
        QuickSDK.getInstance().getLogoutNotifier().onSuccess();
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo role, boolean roleCreate) {
        Log.d(Sdk.TAG, (roleCreate ? "role created " : "role updated ") + role);
    }
}
