package com.draratix.android.sdk.powersavemode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope

/**
 * Listens for power save mode changes and keeps [powerSaveMode] in step with the power manager;
 * where a web view is attached, the page is told as well.
 */
class DefaultPowerSaveModeListener(
    context: Context,
    val powerSaveModeChecker: PowerManager,
    scope: CoroutineScope
) : CoroutineScope by scope {

    var powerSaveMode: Boolean = powerSaveModeChecker.isPowerSaveMode

    var webView: WebView? = null

    var isEnabled: Boolean = true

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (webView != null) {
                PowerSaveModeWebViewUpdater(this@DefaultPowerSaveModeListener).update()
            } else {
                PowerSaveModeUpdater(this@DefaultPowerSaveModeListener).update()
            }
        }
    }

    init {
        context.registerReceiver(receiver, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
    }
}
