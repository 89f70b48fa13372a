// Stand-in for the QuickSDK channel SDK's callback type of the same name.
package com.quicksdk.notifier;

public interface ExitNotifier {
    void onSuccess();

    void onFailed(String msg, String ext);
}
