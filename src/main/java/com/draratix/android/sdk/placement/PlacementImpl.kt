/*
 * Keeps at most one loaded ad per placement as its markup string. Loads run in coroutines on the
 * given scope and report to a listener. showAd hands the markup to DraraTixAdActivity and clears
 * it, so each loaded ad can be shown once. An optional expiry timer on the main looper drops an
 * unshown ad and tells the expiry listener.
 */
package com.draratix.android.sdk.placement

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.draratix.android.sdk.DraraTix
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * The [Placement] of the SDK. An ad is a JSON object with its HTML in "markup" and, optionally,
 * the milliseconds it stays valid in "expiryMs"; it comes from the ad server or from a bid
 * response.
 */
internal class PlacementImpl(
    private val context: Context,
    private val name: String,
    override var type: PlacementType,
    private val networkController: NetworkController,
    private val scope: CoroutineScope
) : Placement {
    /**
     * The loaded ad. It is non-null only between a successful load and a show, a new load or
     * expiry. Being volatile, isAdAvailable sees the latest write from any thread.
     */
    @Volatile
    private var markup: String? = null
    private var expiryListener: DraraTixPlacementExpiryListener? = null
    internal var showListener: DraraTixShowListener? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted on the main looper for expiryMs after a load; it clears the ad before telling the
     * listener, so isAdAvailable is already false when onAdExpired runs.
     */
    private val expire = Runnable {
        markup = null
        expiryListener?.onAdExpired(this)
    }

    override fun isAdAvailable(): Boolean = markup != null

    override suspend fun loadAd(): Boolean =
        load(networkController.get("${DraraTix.adServerUrl}/ad?placement=${Uri.encode(name)}"))

    override suspend fun loadAd(bidResponse: String): Boolean = load(bidResponse)

    override fun loadAd(listener: DraraTixLoadAdListener) {
        scope.launch { report(loadAd(), listener) }
    }

    override fun loadAd(bidResponse: String, listener: DraraTixLoadAdListener) {
        scope.launch { report(loadAd(bidResponse), listener) }
    }

    override fun showAd(listener: DraraTixShowListener) {
        val shown = markup
        if (shown == null) {
            listener.onAdDisplayError(this, "No ad available for placement $name")
            return
        }
        // Clearing the ad first makes a second showAd without a reload get onAdDisplayError.
        // Removing the timer keeps a shown ad from reporting expiry.
        markup = null
        handler.removeCallbacks(expire)
        showListener = listener
        context.startActivity(
            Intent(context, DraraTixAdActivity::class.java)
                .putExtra(DraraTixAdActivity.EXTRA_PLACEMENT, name)
                .putExtra(DraraTixAdActivity.EXTRA_MARKUP, shown)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    override fun getName(): String = name

    override fun setPlacementExpiryListener(listener: DraraTixPlacementExpiryListener) {
        expiryListener = listener
    }

    private fun report(loaded: Boolean, listener: DraraTixLoadAdListener) {
        if (loaded) listener.onAdLoaded(this) else listener.onAdLoadFailed(this, "No ad for placement $name")
    }

    // Takes the ad out of a server or bid response; an empty or malformed one loads nothing.
    private fun load(response: String?): Boolean {
        // A load first drops any previous ad and its pending timer, so a failed load leaves the
        // placement with no ad, even when one was loaded before.
        handler.removeCallbacks(expire)
        markup = null
        val ad: JSONObject?
        val expiryMs: Long?
        try {
            // A null or blank response loads nothing. A non-numeric expiryMs throws JSONException
            // here, and that also loads nothing.
            ad = if (response.isNullOrBlank()) null else JSONObject(response)
            expiryMs = if (ad?.has("expiryMs") == true) ad.getLong("expiryMs") else null
        } catch (e: JSONException) {
            DraraTixLog.e("Malformed ad for placement $name: ${e.localizedMessage}")
            return false
        }
        // For example, {"markup":"<h1>x</h1>"} loads with no timer. {"expiryMs":5000} with no
        // markup returns false and posts no timer. A JSON null markup counts as missing.
        markup = ad?.let { JsonUtils.getStringOrNull(it, "markup") } ?: return false
        // With expiryMs 30000, expire runs 30 s after this load unless a show or a new load
        // removes it first.
        expiryMs?.let { handler.postDelayed(expire, it) }
        return true
    }
}
