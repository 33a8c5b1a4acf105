package com.draratix.android.sdk.placement

/** Hears when the loaded ad of a [Placement] expires. */
interface DraraTixPlacementExpiryListener {
    fun onAdExpired(placement: Placement)
}
