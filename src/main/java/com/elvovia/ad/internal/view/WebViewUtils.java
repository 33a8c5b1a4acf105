package com.elvovia.ad.internal.view;

import android.webkit.WebView;

public final class WebViewUtils {
    private WebViewUtils() {
    }

    /** Takes the WebView off the screen and destroys it; it must not be used again. */
    public static void releaseWebView(WebView webView) {
        WebViewDestroyer.removeFromParent(webView);
        webView.stopLoading();
        webView.destroy();
    }
}
