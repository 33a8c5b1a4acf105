/*
 * Checks loading, showing and expiry of placements against a local ad server that answers by
 * placement name. One recorder implements the load, show and expiry listeners and adds one string
 * per callback to events, so each test checks the order and the count of callbacks together.
 * Callback-style loads are awaited by idling the Robolectric main looper, and suspending loads run
 * under runBlocking. Before each test the SDK is pointed at the server, and after it the server is
 * closed.
 */
package com.draratix.android.sdk.placement

import adserver.AdServerStandIn
import android.os.Looper
import android.webkit.WebView
import com.draratix.android.sdk.DraraTix
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlacementTest {
    private val server = AdServerStandIn()
    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private val recorder = object : DraraTixLoadAdListener, DraraTixShowListener, DraraTixPlacementExpiryListener {
        override fun onAdLoaded(placement: Placement) { events += "loaded ${placement.getName()}" }
        override fun onAdLoadFailed(placement: Placement, error: String) { events += "failed ${placement.getName()}" }
        override fun onAdStarted(placement: Placement) { events += "started" }
        override fun onAdClosed(placement: Placement) { events += "closed" }
        override fun onAdDisplayError(placement: Placement, error: String) { events += "display error" }
        override fun onAdExpired(placement: Placement) { events += "expired" }
    }

    @Before
    fun pointAtServer() {
        DraraTix.adServerUrl = server.url()
    }

    @After
    fun stopServer() = server.close()

    /**
     * Polls for up to 500 rounds of 10 ms, about five seconds, idling the main looper at the start
     * of each round so posted callbacks run. On timeout it returns without failing and leaves the
     * failure to the assertions that follow.
     */
    private fun awaitEvents(count: Int) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (events.size >= count) return
            Thread.sleep(10)
        }
    }

    @Test
    fun loadsWhatTheServerServes() {
        server.put("level end", """{"markup": "<p>ad</p>"}""")
        val placement = DraraTix.getPlacement(context, "level end", PlacementType.REWARDED)
        var result: Boolean? = null
        // The lambda and the listener are both attached. awaitEvents(1) waits for the listener,
        // then the loop keeps idling until the lambda has reported too.
        placement.loadAd { result = it }
        placement.loadAd(recorder)
        awaitEvents(1)
        while (result == null) awaitEvents(events.size + 1)

        assertEquals(true, result)
        assertEquals(listOf("loaded level end"), events)
        assertTrue(placement.isAdAvailable())
        assertEquals("level end", placement.getName())
        assertEquals(PlacementType.REWARDED, placement.type)
        // Asking again by name with another type returns the same instance, and its type stays
        // REWARDED.
        assertSame(placement, DraraTix.getPlacement(context, "level end", PlacementType.INTERSTITIAL))
        // With an ad already loaded, the suspending loadAd is expected to return true.
        assertTrue(runBlocking { placement.loadAd() })
    }

    @Test
    fun aPlacementWithoutAnAdFails() {
        // Nothing is put on the server for this name, so the load fails.
        val placement = DraraTix.getPlacement(context, "empty", PlacementType.INTERSTITIAL)
        placement.loadAd(recorder)
        awaitEvents(1)
        assertEquals(listOf("failed empty"), events)
        assertFalse(runBlocking { placement.loadAd() })
        assertFalse(placement.isAdAvailable())
    }

    @Test
    fun bidResponsesCarryTheAd() {
        val placement = DraraTix.getPlacement(context, "bid", PlacementType.INTERSTITIAL)
        assertTrue(runBlocking { placement.loadAd("""{"markup": "<p>bid</p>"}""") })
        assertTrue(placement.isAdAvailable())
        // An empty bid response fails, and so does one whose expiryMs is a string. After that
        // failure, the ad that loaded just before is no longer available.
        assertFalse(runBlocking { placement.loadAd("") })
        assertFalse(runBlocking { placement.loadAd("""{"markup": "<p>ad</p>", "expiryMs": "soon"}""") })
        assertFalse(placement.isAdAvailable())
        var result: Boolean? = null
        placement.loadAd("not json") { result = it }
        // A body that is not JSON fails through the lambda overload, and one without markup fails
        // through the listener overload.
        placement.loadAd("""{"other": 1}""", recorder)
        awaitEvents(1)
        assertEquals(false, result)
        assertEquals(listOf("failed bid"), events)
    }

    @Test
    fun showsTheLoadedAdInAWebView() {
        val placement = DraraTix.getPlacement(context, "show", PlacementType.INTERSTITIAL)
        // Showing with nothing loaded reports a display error at once, before any looper idling.
        placement.showAd(recorder)
        assertEquals(listOf("display error"), events)

        runBlocking { placement.loadAd("""{"markup": "<p>shown</p>"}""") }
        placement.showAd(recorder)
        // Showing consumes the ad, so it is unavailable right after the call.
        assertFalse(placement.isAdAvailable())
        // The show starts an activity. Building it from that intent lets the test find the WebView
        // placed first under the content view and read the markup loaded into it.
        val intent = shadowOf(context).nextStartedActivity
        val controller = Robolectric.buildActivity(DraraTixAdActivity::class.java, intent).setup()
        val webView = controller.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("<p>shown</p>", shadowOf(webView).lastLoadDataWithBaseURL.data)
        // Destroying the activity adds the closed callback after the started one.
        controller.destroy()
        assertEquals(listOf("display error", "started", "closed"), events)
    }

    @Test
    fun anExpiredAdIsReportedOnceAndNoLongerAvailable() {
        val placement = DraraTix.getPlacement(context, "expiring", PlacementType.INTERSTITIAL)
        placement.setPlacementExpiryListener(recorder)
        runBlocking { placement.loadAd("""{"markup": "<p>ad</p>", "expiryMs": 5000}""") }
        // Main looper time is moved by hand. At 4000 ms the 5000 ms expiry has not passed, at 6000
        // ms it has, and a further 6000 ms shows that the expiry is reported only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000))
        assertTrue(placement.isAdAvailable())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000))
        assertEquals(listOf("expired"), events)
        assertFalse(placement.isAdAvailable())
    }
}
