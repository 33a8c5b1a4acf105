/*
 * Checks a power-save listener that is built by its factory on a main-dispatcher scope. The
 * listener mirrors the device's power-save state in its powerSaveMode flag and passes each change
 * to an attached WebView as evaluated JavaScript. Tests drive it by flipping the shadow
 * PowerManager and sending the system broadcast.
 */
package com.draratix.android.sdk.powersavemode

import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PowerSaveModeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val powerManager = context.getSystemService(PowerManager::class.java)!!
    private val listener =
        PowerSaveModeListenerFactory.createListener(context, powerManager, CoroutineScope(Dispatchers.Main))
    private val webView = WebView(context)

    /**
     * Idling the main looper after the broadcast lets the receiver, and any work it starts on
     * Dispatchers.Main, finish before the assertions.
     */
    private fun broadcast(powerSaveMode: Boolean) {
        shadowOf(powerManager).setIsPowerSaveMode(powerSaveMode)
        context.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aBroadcastUpdatesTheFlagAndTellsThePage() {
        listener.webView = webView
        broadcast(true)
        assertTrue(listener.powerSaveMode)
        assertEquals("hyprDevicePowerState(\"low_power_mode_on\");", shadowOf(webView).lastEvaluatedJavascript)
        broadcast(false)
        assertFalse(listener.powerSaveMode)
        assertEquals("hyprDevicePowerState(\"low_power_mode_off\");", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun disabledOrWithoutAWebViewOnlyTheFlagChanges() {
        // No WebView is attached yet, so only the flag can change here.
        broadcast(true)
        assertTrue(listener.powerSaveMode)
        listener.webView = webView
        // Disabled after a WebView is attached, the listener still updates the flag but evaluates
        // no script, so lastEvaluatedJavascript stays null.
        listener.isEnabled = false
        broadcast(false)
        assertFalse(listener.powerSaveMode)
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
    }
}
