package com.lanrania.lib_base_ad

/**
 * The app's ad settings: intervalTime is the least time in seconds between two ads of one tag.
 */
data class AdConfig(
    val intervalTime: Int,
    val interactionId: String?,
    val rewardVideoId: String?
)
