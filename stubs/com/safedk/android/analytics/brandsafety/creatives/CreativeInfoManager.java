/* Stand-in for SafeDK (com.safedk.android), outside analytics that no registry serves: it logs what it is told and passes values through unchanged. */
package com.safedk.android.analytics.brandsafety.creatives;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public final class CreativeInfoManager {
    private CreativeInfoManager() {
    }

    public static WebResourceResponse onWebViewResponseWithHeaders(String sdk, WebView webView,
                                                                   WebResourceRequest request,
                                                                   WebResourceResponse response) {
        Log.d("SafeDK", sdk + " response " + request.getUrl());
        return response;
    }

    public static WebResourceResponse onWebViewResponse(String sdk, WebView webView, String url,
                                                        WebResourceResponse response) {
        Log.d("SafeDK", sdk + " response " + url);
        return response;
    }

    public static void onResourceLoaded(String sdk, WebView webView, String url) {
        Log.d("SafeDK", sdk + " resource " + url);
    }

    public static void onWebViewPageFinished(String sdk, WebView webView, String url) {
        Log.d("SafeDK", sdk + " page finished " + url);
    }
}
