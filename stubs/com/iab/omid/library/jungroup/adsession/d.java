/* Stand-in for the OM SDK build (com.iab.omid.library.jungroup), which no registry serves: only the members this project calls. */
package com.iab.omid.library.jungroup.adsession;

import android.webkit.WebView;

/** What a session measures: the partner, the web view and the reference data. */
public final class d {
    public final k partner;
    public final WebView webView;
    public final String contentUrl;
    public final String customReferenceData;

    public d(k partner, WebView webView, String contentUrl, String customReferenceData) {
        this.partner = partner;
        this.webView = webView;
        this.contentUrl = contentUrl;
        this.customReferenceData = customReferenceData;
    }
}
