package com.draratix.android.sdk.powersavemode

import com.draratix.android.sdk.utility.DraraTixLog

/**
 * Responsible for updating the [DefaultPowerSaveModeListener.powerSaveMode] on SDK with the current
 * value of application context's power manager.
 */
class PowerSaveModeUpdater(private val listener: DefaultPowerSaveModeListener) {
    /**
     * Only refreshes the stored flag; unlike the web view updater, it sends no event.
     */
    fun update() {
        val isPowerSaveMode = listener.powerSaveModeChecker.isPowerSaveMode()
        DraraTixLog.d("isPowerSaveMode set to $isPowerSaveMode")
        // Overwritten every call, even when the value has not changed.
        listener.powerSaveMode = isPowerSaveMode
    }
}
