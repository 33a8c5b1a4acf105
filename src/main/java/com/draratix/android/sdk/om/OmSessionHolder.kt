package com.draratix.android.sdk.om

import com.iab.omid.library.jungroup.adsession.a
import com.iab.omid.library.jungroup.adsession.k
import com.iab.omid.library.jungroup.adsession.l

/**
 * Contains the OM ad session and ad events for the given partner.
 */
class OmSessionHolder(
    val partner: k
) {
    /**
     * Both start null and are set separately; callers must null-check before use.
     */
    var adSession: l? = null
    var adEvents: a? = null
}
