/*
 * Opens from the intent that PlacementImpl.showAd sends. It loads the markup extra into a WebView
 * with no base URL and looks the placement up by the name extra among those DraraTix has made. It
 * calls the placement's show listener on create and on destroy. An unknown name leaves placement
 * null, so neither callback fires.
 */
package com.draratix.android.sdk.placement

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import com.draratix.android.sdk.DraraTix

/**
 * Shows a placement's ad markup in a WebView and tells the placement's show listener when it
 * starts and closes.
 */
class DraraTixAdActivity : Activity() {
    private var placement: PlacementImpl? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.loadDataWithBaseURL(null, intent.getStringExtra(EXTRA_MARKUP) ?: "", "text/html", "utf-8", null)
        setContentView(webView)
        placement = DraraTix.placement(intent.getStringExtra(EXTRA_PLACEMENT) ?: "")
        placement?.let { it.showListener?.onAdStarted(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        placement?.let { it.showListener?.onAdClosed(it) }
    }

    companion object {
        const val EXTRA_PLACEMENT = "com.draratix.android.sdk.placement"
        const val EXTRA_MARKUP = "com.draratix.android.sdk.markup"
    }
}
