package com.draratix.android.sdk

import android.content.Context
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementImpl
import com.draratix.android.sdk.placement.PlacementType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The SDK's entry point: its settings and its placements by name. */
object DraraTix {
    /** Base URL of the ad server that placements load their ads from. */
    @JvmStatic
    var adServerUrl: String = "http://localhost:8080"

    private val placements = HashMap<String, PlacementImpl>()

    /**
     * The placement of that name, made with [type] on first request; later requests get the same
     * placement.
     */
    @JvmStatic
    fun getPlacement(context: Context, name: String, type: PlacementType): Placement =
        synchronized(placements) {
            placements.getOrPut(name) {
                PlacementImpl(
                    context.applicationContext, name, type, NetworkController(),
                    CoroutineScope(SupervisorJob() + Dispatchers.Main)
                )
            }
        }

    internal fun placement(name: String): PlacementImpl? = synchronized(placements) { placements[name] }
}
