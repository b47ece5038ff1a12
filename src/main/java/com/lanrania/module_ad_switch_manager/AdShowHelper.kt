/*
 * Loads interstitials for screens under the inside judgement, with no listener, so nothing is
 * reported back to the caller.
 */
package com.lanrania.module_ad_switch_manager

import androidx.activity.ComponentActivity
import com.zalsara.lib_turbo_ad.interstitial.loadInterstitialAd

object AdShowHelper {

    /**
     * Loads the half-screen interstitial of tag. Its caller has asked AdFunClickUtils whether an
     * ad shows here, so the switch is on; the inside judgement keeps members and the interval.
     */
    fun loadHalfInteractionAd(activity: ComponentActivity, isVip: Boolean, tag: String) {
        // No ignoreIntervalTime is passed here, unlike the rewarded loads in IncentiveAdUtil.
        activity.loadInterstitialAd(
            isUseInsideJudge = true,
            adSwitchStatus = true,
            isVip = isVip,
            tag = tag,
            adListener = null
        )
    }
}
