package com.draratix.android.sdk.powersavemode

import android.content.Context
import android.os.PowerManager
import kotlinx.coroutines.CoroutineScope

/**
 * responsible for creating DefaultPowerSaveModeListener objects
 */
object PowerSaveModeListenerFactory {

    /**
     * Create a power save mode listener
     * @param context application context
     * @param powerManager power manager object from context
     * @param scope parent coroutine scope
     * @return a [DefaultPowerSaveModeListener] instance
     */
    @JvmStatic
    fun createListener(
        context: Context,
        powerManager: PowerManager,
        scope: CoroutineScope
    ): DefaultPowerSaveModeListener {
        // The listener is built on the given scope, so cancelling that scope also stops its
        // launched updates.
        return DefaultPowerSaveModeListener(context, powerManager, scope)
    }
}
