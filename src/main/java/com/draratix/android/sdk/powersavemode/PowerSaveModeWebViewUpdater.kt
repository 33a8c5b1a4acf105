package com.draratix.android.sdk.powersavemode

import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.SendWebViewEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Responsible for updating the [DefaultPowerSaveModeListener.powerSaveMode] on SDK with the current
 * value of application context's power manager and also notifying the web view about it, if enabled.
 */
class PowerSaveModeWebViewUpdater(private val listener: DefaultPowerSaveModeListener) {

    fun update() {
        val isPowerSaveMode = listener.powerSaveModeChecker.isPowerSaveMode()
        DraraTixLog.d("isPowerSaveMode set to $isPowerSaveMode")
        listener.powerSaveMode = isPowerSaveMode

        // Without an attached web view, only the stored flag is updated.
        listener.webView?.let { webView ->
            listener.launch {
                // Checked inside the coroutine, so a listener disabled before it runs sends
                // nothing.
                if (listener.isEnabled) {
                    DraraTixLog.d("sending hyprDevicePowerState event...")
                    val eventName =
                        if (listener.powerSaveMode) "low_power_mode_on" else "low_power_mode_off"
                    // Sending to a WebView has to happen on the main thread, whatever dispatcher
                    // the listener's scope uses.
                    withContext(Dispatchers.Main) {
                        SendWebViewEvent(webView, "hyprDevicePowerState", eventName)
                    }
                }
            }
        }
    }
}
