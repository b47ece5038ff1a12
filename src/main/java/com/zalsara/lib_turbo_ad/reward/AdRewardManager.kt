/*
 * Wraps one Turbo rewarded-video ad for a single activity, listener and tag. loadRewardAd creates
 * the MKRewardAd once, attaches mRewardAdListener and starts a load. A successful load shows the
 * ad at once if it is ready. The SDK callbacks are passed on to the caller's RewardAdListener. As
 * a lifecycle observer, the manager tracks foreground state and, on destroy, drops its own entry
 * from rewardManagerMap and unregisters itself.
 */
package com.zalsara.lib_turbo_ad.reward

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.engine.turbo.TurboAd
import com.engine.turbo.TurboLog
import com.engine.turbo.tn.MKRewardAd
import com.lanrania.lib_base_ad.AdConfig
import com.lanrania.lib_base_ad.AdErrorEnum
import com.lanrania.lib_base_ad.CsjRewardInfo
import com.lanrania.lib_base_ad.RewardAdListener
import com.zalsara.lib_turbo_ad.log
import com.zalsara.lib_turbo_ad.toast

/**
 * 激励视频管理类
 */
class AdRewardManager(
    private val activity: ComponentActivity,
    private val rewardId: String?,
    private val adConfig: AdConfig,
    private val adListener: RewardAdListener?,
    private val tag: String
) : LifecycleEventObserver {
    private val logTag = "Turbo激励视频广告"
    private var mkRewardAd: MKRewardAd? = null

    /**
     * True from ON_START until ON_STOP.
     */
    private var isInForeground = false

    init {
        // Adding an observer brings it up to the lifecycle's current state, so a manager built
        // while the activity is resumed still gets ON_START and sets isInForeground.
        activity.lifecycle.addObserver(this)
    }

    fun loadRewardAd(rewardInfo: CsjRewardInfo?) {
        if (!rewardId.isNullOrEmpty()) {
            // The ad object is built on the first load only and reused afterwards, so every load
            // keeps the rewardId given at construction.
            if (mkRewardAd == null) {
                mkRewardAd = TurboAd.createRewardAd(activity, rewardId, "", "")
            }
            // The listener is set before load() so the load result reaches it. Setting it again on
            // later calls just replaces it with the same object.
            mkRewardAd?.setAdListener(mRewardAdListener)
            mkRewardAd?.load()
        } else {
            log("lib_turbo_ad", "loadSplashAd: ${logTag}ID为空，不加载$logTag")
            toast("${logTag} ID为空")
            // Both error overloads are called, so a listener that handles only one of them still
            // hears about the empty ID.
            adListener?.onAdLoadError("${logTag}ID为空，不加载$logTag")
            adListener?.onAdLoadError(AdErrorEnum.AD_ERROR, "${logTag}ID为空，不加载$logTag")
        }
    }

    private val mRewardAdListener = object : ATRewardVideoListener {

        override fun onRewardedVideoAdLoaded() {
            TurboLog.i("onRewardAdLoadSuccess 广告成功加载---")

            mkRewardAd?.apply {
                // The ad is shown only when the SDK reports it ready. Otherwise nothing is shown
                // and adListener gets no callback.
                if (isAdReady) {
                    show(activity)
                }
            }
        }

        override fun onRewardedVideoAdFailed(error: AdError?) {
            TurboLog.e("onRewardAdLoadError 广告加载失败---${error?.fullErrorInfo}")
            adListener?.onAdLoadError(error?.toString())
            adListener?.onAdLoadError(AdErrorEnum.AD_ERROR, error?.fullErrorInfo)
        }

        override fun onRewardedVideoAdPlayStart(info: ATAdInfo?) {
            TurboLog.i("onRewardAdPlayStart 广告成功展示")
            adListener?.onAdShow()
        }

        override fun onRewardedVideoAdPlayEnd(info: ATAdInfo?) {
            TurboLog.i("onRewardAdPlayEnd 广告播放结束")

        }

        override fun onRewardedVideoAdPlayFailed(error: AdError?, info: ATAdInfo?) {
            TurboLog.e("onRewardAdPlayError 广告播放出错---${error?.fullErrorInfo}")
            // A playback failure is reported through the no-argument load-error callback, so the
            // listener cannot tell it apart by method.
            adListener?.onAdLoadError()
        }

        override fun onRewardedVideoAdClosed(info: ATAdInfo?) {
            TurboLog.i("onRewardAdClosed 广告关闭")
            adListener?.onAdClose()

        }

        override fun onRewardedVideoAdPlayClicked(info: ATAdInfo?) {
            TurboLog.i("onRewardAdClicked 广告被点击")
            adListener?.onAdVideoBarClick()
        }

        override fun onReward(info: ATAdInfo?) {
            TurboLog.i("onRewardSuccess 广告获取奖励")
            // Earning the reward is reported to the listener as video completion.
            adListener?.onVideoComplete()
        }
    }

    // Whether this manager was built for this activity and listener.
    fun checkOwner(activity: ComponentActivity, adListener: RewardAdListener?): Boolean {
        // Both checks compare identity, so a different but equal listener instance counts as a
        // different owner.
        return activity === this.activity && adListener === this.adListener
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
            }

            Lifecycle.Event.ON_START -> {
                isInForeground = true
                log("lib_turbo_ad", "${activity.javaClass.simpleName}处于前台")

            }

            Lifecycle.Event.ON_RESUME -> {

            }

            Lifecycle.Event.ON_PAUSE -> {

            }

            Lifecycle.Event.ON_STOP -> {
                isInForeground = false
                log("lib_turbo_ad", "${activity.javaClass.simpleName}处于后台")
            }

            Lifecycle.Event.ON_DESTROY -> {
                log("lib_turbo_ad", "onStateChanged: ${logTag}ON_DESTROY")
                // Removing the tag from the shared map lets the next load for this tag build a
                // fresh manager, instead of reusing one tied to the destroyed activity. Only this
                // manager's own entry goes, not a newer one of the tag.
                rewardManagerMap.remove(tag, this)
                // Unregistering stops further lifecycle events from reaching this manager once its
                // activity is gone.
                activity.lifecycle.removeObserver(this)
            }

            Lifecycle.Event.ON_ANY -> {

            }
        }
    }


}
