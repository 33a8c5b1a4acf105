/*
 * Robolectric tests for OmAdSession and OmSessionScope. The first two tests start sessions on a
 * WebView and read the private adSession field back by reflection. They check what was built: the
 * media-events owner chosen by forVideo, the custom reference data, and how obstructions are added
 * and removed. They also cover bad session data: over-long custom data logs an error and leaves no
 * session, and missing forVideo throws JSONException. The last test checks that OmSessionScope
 * launches its work on the coroutine scope it was given.
 */
package com.draratix.android.sdk.om

import android.view.View
import android.webkit.WebView
import com.draratix.android.sdk.network.NetworkController
import com.iab.omid.library.jungroup.adsession.j
import com.iab.omid.library.jungroup.adsession.k
import com.iab.omid.library.jungroup.adsession.l
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import com.iab.omid.library.jungroup.a.a as OmSdk

@RunWith(RobolectricTestRunner::class)
class OmAdSessionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val partner = k("partner", "1.0")
    private val webView = WebView(context)

    @Before
    fun activate() = OmSdk.activate()

    /**
     * Returns null when startSession built no session, which the error cases rely on.
     */
    private fun sessionOf(om: OmAdSession): l? =
        OmAdSession::class.java.getDeclaredField("adSession").apply { isAccessible = true }.get(om) as l?

    @Test
    fun startsASessionAndTracksObstructions() {
        val om = OmAdSession(partner, """{"forVideo": true, "customData": "ref"}""")
        om.startSession(webView)
        val session = sessionOf(om)!!
        assertTrue(session.started)
        assertSame(webView, session.adView.get())
        assertEquals(j.JAVASCRIPT, session.configuration.mediaEventsOwner)
        assertEquals("ref", session.context.customReferenceData)

        val obstruction = View(context)
        om.addObstruction(obstruction)
        // Adding the same view twice counts once, so together with one other view the count is 2.
        om.addObstruction(obstruction)
        om.addObstruction(View(context))
        assertEquals(2, session.c.size)
        om.removeObstruction(obstruction)
        assertEquals(1, session.c.size)

        // After g is set, a removal followed by an addition still leaves one entry.
        session.g = true
        om.removeObstruction(session.c[0].a.get()!!)
        om.addObstruction(obstruction)
        assertEquals(1, session.c.size)
    }

    @Test
    fun sessionDataDecidesTheSessionOrItsError() {
        val display = OmAdSession(partner, """{"forVideo": false}""")
        display.startSession(webView)
        assertEquals(j.NONE, sessionOf(display)!!.configuration.mediaEventsOwner)

        // 257 characters is one more than the 256 named in the logged error; startSession logs it
        // rather than throwing, so adSession stays null.
        val tooLong = OmAdSession(partner, """{"forVideo": true, "customData": "${"x".repeat(257)}"}""")
        tooLong.startSession(webView)
        assertNull(sessionOf(tooLong))
        assertTrue(ShadowLog.getLogsForTag("DraraTix").any { it.msg.contains("greater than 256") })

        assertThrows(JSONException::class.java) { OmAdSession(partner, "{}").startSession(webView) }
        OmSdk.a = false
        assertThrows(IllegalStateException::class.java) { OmAdSession(partner, """{"forVideo": true}""").startSession(webView) }
    }

    @Test
    fun theScopeRunsOnTheScopeItWasGiven() {
        val job = Job()
        val scope = OmSessionScope(partner, NetworkController(), CoroutineScope(job + Dispatchers.Unconfined), Dispatchers.IO)
        var ran = false
        // The given scope uses Dispatchers.Unconfined, so the block is expected to run on this
        // thread before launch returns.
        scope.launch { ran = true }
        assertTrue(ran)
        job.cancel()
        // Once the given scope's job is cancelled, the block is expected not to run, so ran keeps
        // its true value.
        scope.launch { ran = false }
        assertTrue(ran)
    }
}
