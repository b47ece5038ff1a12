/*
 * Defines the error kinds, of which there is one, and the callbacks an ad reports to.
 */
package com.lanrania.lib_base_ad

enum class AdErrorEnum {
    AD_ERROR
}

/**
 * What an ad reports. Each callback does nothing unless overridden.
 */
interface IAdListener {
    fun onAdShow() {}

    fun onVideoComplete() {}

    fun onAdVideoBarClick() {}

    fun onAdClose() {}

    /**
     * Both error forms exist and checkSDKInit calls each one, so a listener overrides whichever it
     * needs.
     */
    fun onAdLoadError(message: String? = null) {}

    fun onAdLoadError(errorEnum: AdErrorEnum, message: String?) {}
}

/**
 * The listener of a rewarded video; onVideoComplete tells that the reward is earned.
 */
interface RewardAdListener : IAdListener

/**
 * Passed on with a rewarded video load.
 */
class CsjRewardInfo
