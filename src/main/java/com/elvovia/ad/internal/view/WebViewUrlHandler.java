package com.elvovia.ad.internal.view;

import android.net.Uri;

import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.layouter.Layouter;

public final class WebViewUrlHandler {
    private WebViewUrlHandler() {
    }

    /**
     * Opens a link the creative follows through the listener's layout callback, so it does not
     * open inside the ad; returns true to keep the WebView from loading it.
     */
    public static boolean handleUrl(Uri uri, ViewUtils.LayoutListener listener, AdContext adContext) {
        ((Layouter) listener).callback.openUrl(uri.toString());
        return true;
    }
}
