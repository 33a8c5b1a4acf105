package com.draratix.android.sdk.om

import android.view.View
import android.webkit.WebView
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.JsonUtils
import com.iab.omid.library.jungroup.adsession.b
import com.iab.omid.library.jungroup.adsession.c
import com.iab.omid.library.jungroup.adsession.d
import com.iab.omid.library.jungroup.adsession.f
import com.iab.omid.library.jungroup.adsession.j
import com.iab.omid.library.jungroup.adsession.k
import com.iab.omid.library.jungroup.adsession.l
import com.iab.omid.library.jungroup.utils.i
import org.json.JSONException
import org.json.JSONObject

/**
 * Creates and starts an OM ad session.
 *
 * This class also holds the session data along with the OM partner
 * used to create a session.
 */
class OmAdSession(
    private val partner: k,
    private val sessionData: String
) {
    private var adSession: b? = null

    @Throws(JSONException::class)
    fun startSession(adView: WebView) {
        val sessionDataJson = JSONObject(sessionData)

        // getBoolean throws JSONException when "forVideo" is missing, before any session work
        // starts.
        val createAsMediaSession = sessionDataJson.getBoolean("forVideo")
        val customReferenceData = JsonUtils.getStringOrNull(sessionDataJson, "customData")

        // Only video sessions let JavaScript own media events; other sessions register no
        // media-event owner.
        val mediaEventsOwnerType = if (createAsMediaSession) j.JAVASCRIPT
        else j.NONE

        // Only IllegalArgumentException is caught here; the IllegalStateException for an inactive
        // SDK propagates to the caller.
        try {
            i.a("Partner is null", partner)
            i.a("WebView is null", adView)
            // Custom reference data longer than 256 characters is rejected, so no session is
            // created.
            if (customReferenceData != null && customReferenceData.length > 256) {
                throw IllegalArgumentException("CustomReferenceData is greater than 256 characters")
            }
            val adSessionContext: d =
                d(partner, adView, null, customReferenceData)
            val adSessionConfiguration = c
                .a(
                    f.DEFINED_BY_JAVASCRIPT,
                    com.iab.omid.library.jungroup.adsession.i.DEFINED_BY_JAVASCRIPT,
                    j.JAVASCRIPT,
                    mediaEventsOwnerType
                )

            // The OM SDK has to be activated before a session can be created
            if (!com.iab.omid.library.jungroup.a.a.a) {
                // Thrown outside the catch below, so calling before activation fails loudly
                // instead of being logged.
                throw IllegalStateException("Method called before OM SDK activation")
            }
            // Left unset if any check above throws, which makes the register and start calls below
            // no-ops.
            adSession = l(adSessionConfiguration, adSessionContext)
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error creating or configuring open measurement ad session: ${e.localizedMessage}")
        }
        // The view is registered before the session is started.
        adSession?.a(adView)
        adSession?.b()
    }

    /**
     * Registers a view as an obstruction that the OM SDK tracks for measuring ad viewability, once
     * per view and only while the session is unfinished.
     */
    fun addObstruction(friendlyObstruction: View) {
        val session = adSession as? l ?: return
        if (!session.g && session.c.none { it.a.get() === friendlyObstruction }) {
            session.c.add(com.iab.omid.library.jungroup.internal.f(friendlyObstruction))
        }
    }

    /**
     * Removes an obstruction from being tracked by the OM SDK as an obstruction for measuring
     * ad viewability.
     */
    fun removeObstruction(friendlyObstruction: View) {
        // Copied to a local so the null check and cast apply to a single read of the field.
        val currentAdSession = adSession

        try {
            if (currentAdSession != null) {
                val session = currentAdSession as l
                // Skips removal once the session flag is set, leaving the list untouched.
                if (!session.g) {
                    var registeredObstruction: com.iab.omid.library.jungroup.internal.f? = null
                    for (candidate in session.c) {
                        // Matches by reference identity against the weakly held view, not by
                        // equals; only the first match is removed.
                        if (candidate.a.get() === friendlyObstruction) {
                            registeredObstruction = candidate
                            break
                        }
                    }
                    if (registeredObstruction != null) {
                        session.c.remove(registeredObstruction)
                    }
                }
            }
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error removing registered obstruction with error msg - ${e.localizedMessage}")
        }
    }
}
