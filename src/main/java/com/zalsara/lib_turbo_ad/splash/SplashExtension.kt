/*
 * Gives any ComponentActivity one call to start a splash ad. It first checks the shared
 * SDK-initialized flag and then the global adConfig. If either check fails, it logs, shows a toast
 * and calls jumpToMain. Otherwise it builds an AdSplashManager and starts loading with the given
 * splashId.
 */
package com.zalsara.lib_turbo_ad.splash

import android.widget.FrameLayout

import androidx.activity.ComponentActivity

import com.lanrania.lib_base_ad.SplashAdListener
import com.zalsara.lib_turbo_ad.adConfig
import com.zalsara.lib_turbo_ad.atSdkInit
import com.zalsara.lib_turbo_ad.log
import com.zalsara.lib_turbo_ad.toast

fun ComponentActivity.loadSplashAd(
    adContainer: FrameLayout,
    splashId: String?,
    splashAdListener: SplashAdListener?
) {
    when {
        !atSdkInit -> {
            log("lib_turbo_ad", "loadSplashAd: 广告SDK未初始化，不加载开屏广告")
            toast("SDK未初始化，不加载开屏广告")
            splashAdListener?.jumpToMain()
        }

        adConfig == null -> {
            log("lib_turbo_ad", "loadSplashAd: 广告参数为空，不加载开屏广告，请检查AdConfig")
            toast("开屏ID为空")
            splashAdListener?.jumpToMain()
        }

        else -> {
            AdSplashManager(
                activity = this,
                adContainer = adContainer,
                splashId = splashId,
                adConfig = adConfig!!,
                splashAdListener = splashAdListener
            ).loadSplashAd()
        }
    }
}
