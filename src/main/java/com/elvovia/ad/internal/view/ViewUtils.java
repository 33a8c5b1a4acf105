package com.elvovia.ad.internal.view;

import android.webkit.WebView;

import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.GlobalContext;

public final class ViewUtils {
    /** What lays out an ad's web content and hears what its links ask for. */
    public interface LayoutListener {
    }

    private ViewUtils() {
    }

    /** Sets the WebView up for the ad and loads the element's HTML into it. */
    public static void setupWebView(WebView webView, GlobalContext.WebViewConfig webViewConfig,
                                    FormatConfig formatConfig, LayoutListener listener, AdContext adContext) {
        webView.getSettings().setJavaScriptEnabled(webViewConfig.javaScriptEnabled);
        webView.setWebViewClient(new AdWebViewClient(listener, adContext));
        webView.loadDataWithBaseURL(null, formatConfig.html, "text/html", "utf-8", null);
    }
}
