package com.zalsara.lib_turbo_ad.reward

import androidx.activity.ComponentActivity
import com.blankj.utilcode.util.LogUtils
import com.lanrania.lib_base_ad.AdErrorEnum
import com.lanrania.lib_base_ad.CsjRewardInfo
import com.lanrania.lib_base_ad.RewardAdListener
import com.lanrania.lib_base_ad.checkCanLoadAdByTag
import com.zalsara.lib_turbo_ad.adConfig
import com.zalsara.lib_turbo_ad.checkSDKInit
import com.zalsara.lib_turbo_ad.log
import com.zalsara.lib_turbo_ad.toast

/**
 * There is one manager per tag, shared across calls from the activity and listener it was built
 * with. An entry leaves the map when its activity is destroyed.
 */
val rewardManagerMap = mutableMapOf<String, AdRewardManager>()


fun ComponentActivity.loadRewardAd(
    isUseInsideJudge: Boolean,
    adSwitchStatus: Boolean,
    isVip: Boolean,
    rewardId: String?,
    tag: String?,
    rewardInfo: CsjRewardInfo?,
    adListener: RewardAdListener?,
    ignoreIntervalTime: Boolean = false,
) {
    // All calls without a tag share the "LoadReward" manager.
    val mTag = tag ?: "LoadReward"
    val logTag = "激励视频"
    if (!checkSDKInit(logTag, adListener)) {
        return
    }

    checkCanLoadAdByTag(
        this,
        isUseInsideJudge,
        adSwitchStatus,
        isVip,
        mTag,
        logTag,
        ignoreIntervalTime,
        adConfig?.intervalTime
            ?: 180
    ) { ret, code, msg ->
        LogUtils.d("wwwww1")
        if (ret.not()) {
            toast("后台配置参数不符合显示${logTag} ，时间间隔改小点试试")
            adListener?.onAdLoadError(msg)
            adListener?.onAdLoadError(code, msg)
            return@checkCanLoadAdByTag
        }
        // A rewardId passed in takes priority over the configured one.
        val mRewardId = rewardId ?: adConfig?.rewardVideoId
        LogUtils.d("wwwww$mRewardId")

        if (!mRewardId.isNullOrEmpty()) {
            // An existing manager for the tag is reused, with its ID, by the activity and listener
            // it was built with; another activity or listener gets a new one.
            if (rewardManagerMap.containsKey(mTag).not() || rewardManagerMap[mTag]?.checkOwner(this, adListener) == false) {
                rewardManagerMap[mTag] = AdRewardManager(this, mRewardId, adConfig!!, adListener, mTag)
            }
            rewardManagerMap[mTag]?.loadRewardAd(rewardInfo)
        }else{
            toast("${logTag} ID为空")
            adListener?.onAdLoadError("${logTag}ID为空，不加载${logTag}广告")
            adListener?.onAdLoadError(AdErrorEnum.AD_ERROR, "${logTag}ID为空，不加载${logTag}广告")
        }
    }
}
