package com.draratix.android.sdk.om

import com.draratix.android.sdk.network.NetworkController
import com.iab.omid.library.jungroup.adsession.k
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps track of the [OmAdSession] along with the OM partner and implements the
 * [CoroutineScope] for OM related coroutine tasks
 */
class OmSessionScope(
    val omPartner: k,
    networkController: NetworkController,
    private val coroutineScope: CoroutineScope,
    ioDispatcher: CoroutineDispatcher,
) : CoroutineScope {
    /**
     * Stays null until a session is assigned; this class never creates one itself.
     */
    var adSession: OmAdSession? = null

    /**
     * Delegates to the supplied scope, so cancelling that scope also cancels OM coroutines
     * launched here.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext
}
