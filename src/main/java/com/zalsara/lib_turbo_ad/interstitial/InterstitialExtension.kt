package com.zalsara.lib_turbo_ad.interstitial

import androidx.activity.ComponentActivity
import com.lanrania.lib_base_ad.AdErrorEnum
import com.lanrania.lib_base_ad.IAdListener
import com.lanrania.lib_base_ad.checkCanLoadAdByTag
import com.zalsara.lib_turbo_ad.adConfig
import com.zalsara.lib_turbo_ad.checkSDKInit
import com.zalsara.lib_turbo_ad.toast

/**
 * A manager is reused while its tag is present, by the activity and listener it was built with.
 * An entry is removed only when its own activity is destroyed.
 */
val interstitialManagerMap = mutableMapOf<String, AdInterstitialManager>()
/**
 * Only the first check receives true. The callback clears it whether or not loading is allowed.
 */
var isLauncherLoadChaPinAd = true
    private set
fun ComponentActivity.loadInterstitialAd(
    isUseInsideJudge: Boolean,
    adSwitchStatus: Boolean,
    isVip: Boolean,
    interactionId: String? = null,
    tag: String?,
    adListener: IAdListener?
) {
    // Calls without a tag share this key and therefore share one manager.
    val tagX = tag ?: "LoadChaPin"

    //获取合法性判断
    if (!checkSDKInit("插屏",adListener)) {
        return
    }
    // Falls back to 3 * 60 = 180 when the config or its interval is missing.
    val intervalTime = adConfig?.intervalTime ?: 3 * 60

    checkCanLoadAdByTag(
        this, isUseInsideJudge, adSwitchStatus,
        isVip, tagX, "插屏", isLauncherLoadChaPinAd, intervalTime
    ) { isCanUse, errorCode,errorMessage ->
        isLauncherLoadChaPinAd = false
        if (!isCanUse) {
            toast("后台配置参数不符合显示插屏 ，时间间隔改小点试试")
            adListener?.onAdLoadError(errorMessage)
            adListener?.onAdLoadError(errorCode,errorMessage)
            return@checkCanLoadAdByTag
        }

        val runInteractionId =
            interactionId ?: adConfig?.interactionId
        if (runInteractionId.isNullOrEmpty()) {
            toast("插屏 ID为空")
            adListener?.onAdLoadError("插屏ID为空，不加载插屏广告")
            adListener?.onAdLoadError(AdErrorEnum.AD_ERROR,"插屏ID为空，不加载插屏广告")
            return@checkCanLoadAdByTag
        }


        // An existing manager keeps its original ID. Another activity or adListener for the same
        // tag gets a new manager, so its own listener hears of the ad.
        if (!interstitialManagerMap.containsKey(tagX) || interstitialManagerMap[tagX]?.checkOwner(this, adListener) == false) {
            interstitialManagerMap[tagX] =
                AdInterstitialManager(
                    activity = this@loadInterstitialAd,
                    interstitialId = runInteractionId,
                    adConfig = adConfig!!,
                    adListener = adListener,
                    tag = tagX
                )
        }
        interstitialManagerMap[tagX]?.loadInterstitialAd()
    }
}
