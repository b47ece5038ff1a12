/*
 * The value that getVideoFreeData returns; lookVideo is private yet still counts in equals.
 */
package com.lanrania.module_custom.ad.videofree

/**
 * Whether a video was watched today, and how many milliseconds of its free window are left.
 */
data class AdVideoFreeData(private val lookVideo: Boolean, val remainingTime: Long) {
    fun isLookVideo(): Boolean = lookVideo
}
