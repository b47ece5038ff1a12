/*
 * Extends ComponentActivity with a banner loader that runs several gates before loading. It first
 * checks SDK initialisation, then asks checkCanLoadAdByTag using the configured interval. On
 * success it reuses or creates the AdBannerManager stored under the tag and calls loadBannerAd.
 * Managers remove their own map entries when their activity is destroyed.
 */
package com.zalsara.lib_turbo_ad.banner

import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.lanrania.lib_base_ad.IAdListener
import com.lanrania.lib_base_ad.checkCanLoadAdByTag
import com.zalsara.lib_turbo_ad.checkSDKInit
import com.zalsara.lib_turbo_ad.getAdConfig
import com.zalsara.lib_turbo_ad.toast

/**
 * 扩展BannerAd
 */

val bannerManagerMap: MutableMap<String, AdBannerManager> = mutableMapOf()

fun ComponentActivity.loadBannerAd(isUseInsideJudge: Boolean,
                                   adSwitchStatus: Boolean,
                                   isVip: Boolean,
                                   bannerId: String?,
                                   bannerContainer: FrameLayout,
                                   tag: String?,
                                   adListener: IAdListener?) {
    // All calls without a tag share the "LoadBanner" entry, and with it one manager.
    val mTag = tag ?: "LoadBanner"

    if (!checkSDKInit("banner", adListener)) return
    // Falls back to 3 * 60 = 180 when the config or its intervalTime is null.
    val interval = getAdConfig()?.intervalTime ?: 3 * 60
    checkCanLoadAdByTag(this,
            isUseInsideJudge,
            adSwitchStatus,
            isVip,
            mTag,
            "banner",
            false,
            interval) { success, errorCode, errorMessage ->
        if (!success) {
            toast("后台配置参数不符合显示banner ，时间间隔改小点试试")
            adListener?.onAdLoadError(errorMessage)
            adListener?.onAdLoadError(errorCode, errorMessage)
            return@checkCanLoadAdByTag
        }

        // A stored manager is reused only when it holds the same container, and it keeps its
        // original id, activity and listener. A different container replaces it.
        if (!bannerManagerMap.containsKey(mTag) || bannerManagerMap[mTag]?.checkBannerContainer(bannerContainer) == false) {
            // A null bannerId falls back to the config's bannerId. The `!!` throws if
            // getAdConfig() returns null at this point.
            bannerManagerMap[mTag] = AdBannerManager(
                    this,
                    bannerContainer,
                    bannerId ?: getAdConfig()?.bannerId,
                    getAdConfig()!!, mTag,
                    adListener)
        }
        bannerManagerMap[mTag]?.loadBannerAd()
    }
}
