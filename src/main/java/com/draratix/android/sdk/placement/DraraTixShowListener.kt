package com.draratix.android.sdk.placement

/** Hears the show lifecycle of a [Placement]. */
interface DraraTixShowListener {
    fun onAdStarted(placement: Placement)

    fun onAdClosed(placement: Placement)

    fun onAdDisplayError(placement: Placement, error: String)
}
