package com.draratix.android.sdk.placement

/** Hands the end of an ad load to [onResult]: true when loaded, false when failed. */
class OnResultLoadAdListener(private val onResult: (Boolean) -> Unit) : DraraTixLoadAdListener {
    override fun onAdLoaded(placement: Placement) = onResult(true)

    override fun onAdLoadFailed(placement: Placement, error: String) = onResult(false)
}
