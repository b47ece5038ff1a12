/*
 * Loads a splash ad through TurboAd, shows it in the given container, and sends the caller on with
 * jumpToMain when the ad is skipped, fails, times out or is dismissed. Building the manager
 * registers it as an observer of the activity's lifecycle. loadSplashAd then creates an MKSplashAd
 * with turboSplashAdListener as its callback. The listener uses the same mkSplashAd and
 * adContainer: a load that arrives in time shows the ad, and timeout, failure or dismissal clear
 * and hide the container. On ON_DESTROY the manager unregisters itself and empties the container.
 */
package com.zalsara.lib_turbo_ad.splash

import android.view.View
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashAdListener
import com.engine.turbo.TurboAd
import com.engine.turbo.TurboLog
import com.engine.turbo.tn.MKSplashAd
import com.lanrania.lib_base_ad.AdConfig
import com.lanrania.lib_base_ad.SplashAdListener
import com.zalsara.lib_turbo_ad.log
import com.zalsara.lib_turbo_ad.toast

class AdSplashManager constructor(
    private val activity: ComponentActivity,
    private val adContainer: FrameLayout,
    private val splashId: String?,
    private val adConfig: AdConfig,
    private val splashAdListener: SplashAdListener?
) : LifecycleEventObserver {
    init {
        // Registering in init attaches the observer as soon as the manager exists, so ON_DESTROY
        // reaches onStateChanged even if loadSplashAd is never called.
        activity.lifecycle.addObserver(this)
    }

    /**
     * Holds the ad built by the latest loadSplashAd call. onAdLoaded reads it through a safe call,
     * so while it is null a load callback neither shows an ad nor calls jumpToMain.
     */
    private var mkSplashAd: MKSplashAd? = null
    private val logTag = "Turbo开屏广告"

    val turboSplashAdListener: ATSplashAdListener = object : ATSplashAdListener {
        override fun onAdLoaded(isTimeout: Boolean) {
            TurboLog.i("onSplashAdLoad开屏广告成功加载")
            // A load after the timeout is not shown: onAdLoadTimeout has already gone to main.
            if (isTimeout) return
            mkSplashAd?.apply {
                // If the ad is not ready, this callback does not show it and goes to main.
                if (!isAdReady) {
                    splashAdListener?.jumpToMain()
                    return@apply
                }
                // The container is made visible before show so the ad lands in a shown view; the
                // end callbacks set it back to GONE.
                adContainer.visibility = View.VISIBLE
                show(activity, adContainer)
            }
        }

        override fun onAdLoadTimeout() {
            TurboLog.i("onSplashClosed 开屏广告超时")
            adContainer.removeAllViews()
            adContainer.visibility = View.GONE
            splashAdListener?.jumpToMain()
        }

        override fun onNoAdError(atAdError: AdError?) {
            TurboLog.e("onSplashAdFailToLoad 开屏广告加载失败---${atAdError?.fullErrorInfo}")
            adContainer.removeAllViews()
            adContainer.visibility = View.GONE
            splashAdListener?.jumpToMain()
        }

        override fun onAdShow(atadInfo: ATAdInfo?) {
            TurboLog.i("onSplashAdShow 开屏广告成功展示，媒体可在此记录曝光")
            splashAdListener?.pauseLoadingProgress()
        }

        override fun onAdClick(atadInfo: ATAdInfo?) {
            TurboLog.e("onSplashAdFailToLoad 开屏广告被点击")
        }

        override fun onAdDismiss(atadInfo: ATAdInfo?, extra: ATSplashAdExtraInfo?) {
            TurboLog.e("onSplashAdFailToLoad 开屏广告加载超时")
            adContainer.removeAllViews()
            adContainer.visibility = View.GONE
            splashAdListener?.jumpToMain()
        }
    }

    // Falls back to the constructor's splash ID when none is given.
    fun loadSplashAd(newSplashId: String? = null) {
        // The check uses the same fallback as the call below, so once it passes, newSplashId ?:
        // splashId is non-null and the !! cannot throw.
        if ((newSplashId ?: splashId).isNullOrEmpty()) {
            log("lib_turbo_ad", "loadSplashAd: ${logTag}ID为空，不加载${logTag}")
            toast("${logTag}ID为空")
            splashAdListener?.jumpToMain()
            return
        }
        // Each call replaces mkSplashAd with a new ad bound to the same listener, and the previous
        // ad is no longer referenced here.
        mkSplashAd = TurboAd.createSplashAd(
            activity,
            newSplashId ?: splashId!!,
            turboSplashAdListener
        )
        mkSplashAd?.loadAd()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_DESTROY -> {
                log("lib_turbo_ad", "onStateChanged: ${logTag}ON_DESTROY")
                // Unregistering stops further lifecycle callbacks to this manager, and clearing
                // the container drops any ad views still attached to it.
                activity.lifecycle.removeObserver(this)
                adContainer.removeAllViews()
            }

            else -> {}
        }
    }
}
