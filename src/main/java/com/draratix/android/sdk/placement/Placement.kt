package com.draratix.android.sdk.placement

/** Interface to a given Placement, used for loading and initiating an ad. */
interface Placement {
    /**
     * The type of Placement implementation.
     */
    var type: PlacementType

    /**
     * Checks if an ad is available for this placement.
     *
     * @return [Boolean] this will contain true if an ad is available, and false otherwise.
     */
    fun isAdAvailable()  : Boolean

    /**
     * Begins the ad loading process.
     * This is a coroutine suspend function.
     *
     * @return [Boolean] this will contain true if ad is loaded, and false otherwise.
     */
    suspend fun loadAd() : Boolean

    /**
     * Begins the ad loading process with bid tokens.
     * This is a coroutine suspend function.
     *
     * @return [Boolean] this will contain true if ad is loaded, and false otherwise.
     */
    suspend fun loadAd(bidResponse: String): Boolean

    /**
     * Begins the ad loading process.
     * Upon completion, or error case, the corresponding callback is run.
     *
     * @param listener Listener for a successful ad load or an error case.
     * @see [DraraTixLoadAdListener]
     */
    fun loadAd(listener: DraraTixLoadAdListener)

    /**
     * Begins the ad loading process with bid tokens.
     * Upon completion, or error case, the corresponding callback is run.
     *
     * @param bidResponse Bid response provided by ad partner
     * @param listener Listener for a successful ad load or an error case.
     * @see [DraraTixLoadAdListener]
     */
    fun loadAd(bidResponse: String, listener: DraraTixLoadAdListener)

    /**
     * Sets the [DraraTixShowListener] event listener to listen to the show lifecycle of this placement.
     *
     * @param listener the [DraraTixShowListener] to listen to the showing of this placement.
     * @see [DraraTixShowListener]
     */
    fun showAd(listener: DraraTixShowListener)

    /**
     * Gets the name of this [Placement].
     * @return the name of this [Placement]
     */
    fun getName(): String

    /**
     * Lets the publisher know that a placement has expired after [loadAd].
     *
     * @param listener the [DraraTixPlacementExpiryListener] to listen to the expiration of this placement.
     * @see [DraraTixPlacementExpiryListener]
     */
    fun setPlacementExpiryListener(listener: DraraTixPlacementExpiryListener)

    /**
     * Convenience function that allows for a lambda to be provided as a [DraraTixLoadAdListener] to load an ad and act on its success/failure.
     *
     * Example usage:
     *
     * ```
     * mPlacement.loadAd({ success -> if (success) { Toast.show("Loaded ad!") } else { Toast.show("Failed to load ad") } })
     * ```
     *
     * @param onResult The lambda to act on the [DraraTixLoadAdListener.onAdLoaded] and [DraraTixLoadAdListener.onAdLoadFailed] callbacks.
     */
    fun loadAd(onResult: (Boolean) -> Unit) = loadAd(OnResultLoadAdListener(onResult))

    /**
     * Begins the ad loading process with bid tokens.
     *
     * @param bidResponse Bid response provided by ad partner
     * @param onResult The lambda invoked with true on a successful ad load, and false otherwise.
     * @see [DraraTixLoadAdListener]
     */
    fun loadAd(bidResponse: String, onResult: (Boolean) -> Unit) =
        loadAd(bidResponse, OnResultLoadAdListener(onResult))
}
