/*
 * Plays rewarded videos through one shared listener. The block of the latest call waits in
 * onRewarded until the video completes or fails to load.
 */
package com.lanrania.module_ad_switch_manager.utils

import androidx.activity.ComponentActivity
import com.lanrania.lib_base_ad.AdErrorEnum
import com.lanrania.lib_base_ad.RewardAdListener
import com.rz.lib_user.UserInfoManger
import com.zalsara.lib_turbo_ad.reward.loadRewardAd
import com.zalsara.lib_turbo_ad.toast

object IncentiveAdUtil {
    /**
     * Only one block waits at a time: a second call before completion replaces the first block,
     * which then never runs.
     */
    private var onRewarded: (() -> Unit)? = null

    // One listener serves every call, so the activity's reward manager of a tag is reused, and
    // it runs the block of the latest call.
    private val rewardAdListener = object : RewardAdListener {
        override fun onVideoComplete() {
            // The block is cleared before it runs, so a second completion report runs nothing, and
            // a block that starts another video keeps its new block.
            val block = onRewarded
            onRewarded = null
            block?.invoke()
        }

        override fun onAdLoadError(errorEnum: AdErrorEnum, message: String?) {
            onRewarded = null
            toast("视频加载失败，请稍后再试")
        }
    }

    /**
     * Plays a rewarded video under key, not held back by the interval, and runs onRewarded once
     * the video reports completion. A failed load runs nothing and tells the user.
     */
    fun clickAdAndPayWithIncentiveMode(activity: ComponentActivity, key: String, onRewarded: () -> Unit) {
        this.onRewarded = onRewarded
        activity.loadRewardAd(
            isUseInsideJudge = true,
            adSwitchStatus = true,
            isVip = UserInfoManger.checkVip(),
            rewardId = null,
            tag = key,
            rewardInfo = null,
            adListener = rewardAdListener,
            ignoreIntervalTime = true
        )
    }
}
