package com.sydavex.jmsg;

import android.app.Dialog;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

//显示网页（网页支付）的对话框
public class WebDialog extends Dialog {

    public WebDialog(final jmsg activity, String url) {
        super(activity);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the dialog rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The page calls jmsg.paySuccess() once it has taken the payment.
        webView.addJavascriptInterface(new Object() {
            // On current Android versions, pages reach only the annotated methods of a bridge
            // object.
            @JavascriptInterface
            public void paySuccess() {
                // Bridge methods run on a WebView background thread, so the activity call and
                // dismiss are posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.paySuccess();
                        dismiss();
                    }
                });
            }
        }, "jmsg");
        webView.loadUrl(url);
        setContentView(webView);
    }
}
