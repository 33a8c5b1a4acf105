package com.draratix.android.sdk.placement

/** Hears how an ad load of a [Placement] ended. */
interface DraraTixLoadAdListener {
    fun onAdLoaded(placement: Placement)

    fun onAdLoadFailed(placement: Placement, error: String)
}
