/* Stand-in for SafeDK (com.safedk.android), outside analytics that no registry serves: it logs what it is told and passes values through unchanged. */
package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public final class BrandSafetyUtils {
    private BrandSafetyUtils() {
    }

    public static void onShouldOverrideUrlLoadingWithHeaders(String sdk, WebView webView,
                                                             WebResourceRequest request, boolean overridden) {
        Log.d("SafeDK", sdk + " url " + request.getUrl() + " overridden=" + overridden);
    }
}
