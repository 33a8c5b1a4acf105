package com.draratix.android.sdk.placement

/** The kinds of [Placement]. */
enum class PlacementType {
    INTERSTITIAL,
    REWARDED
}
