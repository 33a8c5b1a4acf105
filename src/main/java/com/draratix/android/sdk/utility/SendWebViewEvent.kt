package com.draratix.android.sdk.utility

import android.webkit.WebView
import org.json.JSONObject

/**
 * Hands [event] and its [value] to the page by calling the page's function of that name with the
 * quoted value. Must run on the main thread.
 */
fun SendWebViewEvent(webView: WebView, event: String, value: String) {
    webView.evaluateJavascript("$event(${JSONObject.quote(value)});", null)
}
