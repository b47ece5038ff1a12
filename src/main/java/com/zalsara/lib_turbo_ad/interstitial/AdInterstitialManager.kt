/*
 * Loads Turbo SDK interstitial ads for one activity and forwards the SDK's callbacks to an
 * optional IAdListener. The constructor registers the manager as a lifecycle observer. ON_START
 * and ON_STOP toggle a foreground flag, which loadInterstitialAd checks before it asks the SDK for
 * an ad. Each load that passes its checks creates a new ad object, attaches the single lazily
 * built callback object and starts the request. On ON_DESTROY the manager drops its own entry from
 * interstitialManagerMap and unregisters from the lifecycle.
 */
package com.zalsara.lib_turbo_ad.interstitial

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.blankj.utilcode.util.LogUtils
import com.engine.turbo.TurboAd
import com.engine.turbo.TurboLog
import com.engine.turbo.tn.InterstitialAdListener
import com.engine.turbo.tn.MKAdInfo
import com.engine.turbo.tn.MKError
import com.engine.turbo.tn.MKInterstitialAd
import com.lanrania.lib_base_ad.AdConfig
import com.lanrania.lib_base_ad.AdErrorEnum
import com.lanrania.lib_base_ad.IAdListener
import com.zalsara.lib_turbo_ad.log
import com.zalsara.lib_turbo_ad.toast

/**
 * The tag is the key this manager is stored under in interstitialManagerMap, and ON_DESTROY needs
 * it to remove exactly that entry.
 */
class AdInterstitialManager(
    private val activity: ComponentActivity,
    private val interstitialId: String?,
    private val adConfig: AdConfig,
    val adListener: IAdListener? = null,
    private val tag: String,
) : LifecycleEventObserver {
    private val logTag = "Turbo插屏广告"
    /**
     * Null until the first load that passes both checks; every such load replaces it with a new ad
     * object.
     */
    private var mkInterstitialAd: MKInterstitialAd? = null

    init {
        activity.lifecycle.addObserver(this)
    }

    /**
     * Built once, on first access in loadInterstitialAd after mkInterstitialAd has been assigned,
     * so the instance handed to the base class is the ad from that first load; later loads attach
     * this same object.
     */
    private val mInterstitialAdListener by lazy {
        object : InterstitialAdListener(mkInterstitialAd, activity) {
            override fun onInterstitialAdLoad(placementId: String?) {
                TurboLog.i("onInterstitialAdLoad 广告成功加载---$placementId")
            }

            override fun onInterstitialAdShow(mkAdInfo: MKAdInfo) {
                TurboLog.i("onInterstitialAdShow 广告成功展示---${mkAdInfo.placementId}")
                adListener?.onAdShow()
            }

            override fun onInterstitialAdEnd(mkAdInfo: MKAdInfo) {
                TurboLog.i("onInterstitialAdEnd 广告播放结束---${mkAdInfo.placementId}")
                adListener?.onVideoComplete()
            }

            override fun onInterstitialAdPlay(mkAdInfo: MKAdInfo) {
                TurboLog.i("onInterstitialAdPlay 开始播放 ---${mkAdInfo.placementId}")
            }

            override fun onInterstitialAdClick(mkAdInfo: MKAdInfo) {
                TurboLog.i("onInterstitialAdClick 广告被点击---${mkAdInfo.placementId}")

                adListener?.onAdVideoBarClick()
            }

            /**
             * Display errors reach adListener in both error forms, as load failures do.
             */
            override fun onInterstitialAdError(mkError: MKError, placementId: String?) {
                LogUtils.d("wwww  onInterstitialAdError$mkError")
                TurboLog.e("onInterstitialAdError 广告播放出错---${placementId}")
                TurboLog.e(mkError.toString())
                TurboLog.e(mkError.message)
                TurboLog.e(mkError.errorCode.toString())
                adListener?.onAdLoadError(mkError.message)
                adListener?.onAdLoadError(AdErrorEnum.AD_ERROR, mkError.message)
            }

            override fun onInterstitialAdLoadFail(mkError: MKError, placementId: String?) {
                LogUtils.d("wwww  onInterstitialAdLoadFail$mkError")
                TurboLog.e("onInterstitialAdLoadFail 广告加载失败")
                TurboLog.e(mkError.toString())
                adListener?.onAdLoadError(mkError.message)
                adListener?.onAdLoadError(AdErrorEnum.AD_ERROR, mkError.message)
            }

            override fun onInterstitialAdDismiss(adInfo: MKAdInfo?) {
                TurboLog.i("onInterstitialAdDismiss 广告关闭")
                adListener?.onAdClose()
            }
        }
    }

    /**
     * Gates loading: true only between ON_START and ON_STOP, so ON_PAUSE alone does not block a
     * request.
     */
    private var isInForeground = false

    fun loadInterstitialAd() {
        // An empty or null ID is reported to the listener in both error forms and shown as a
        // toast, whereas a background activity returns with no callback at all, so the caller
        // hears nothing.
        if (interstitialId.isNullOrEmpty()) {
            log("lib_turbo_ad", "loadInterstitialAd: ${logTag}ID为空，不加载${logTag}")
            toast("${logTag}ID为空")
            adListener?.onAdLoadError("${logTag}ID为空，不加载${logTag}")
            adListener?.onAdLoadError(AdErrorEnum.AD_ERROR, "${logTag}ID为空，不加载${logTag}")
            return
        }

        if (!isInForeground) {
            log("lib_turbo_ad", "${activity.javaClass.simpleName}未进入前台，不加载$logTag")
            return
        }
//  创建广告类
        mkInterstitialAd = TurboAd.createInterstitialAd(activity, interstitialId)
        // 设置广告监听
        mkInterstitialAd?.adListener = mInterstitialAdListener
        // 发起广告请求
        mkInterstitialAd?.load()
    }

    // Whether this manager was built for this activity and listener.
    fun checkOwner(activity: ComponentActivity, adListener: IAdListener?): Boolean {
        // Uses reference identity, so a distinct but equal listener counts as a different owner,
        // and a null listener matches only a manager built with null.
        return activity === this.activity && adListener === this.adListener
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                isInForeground = false
                log("lib_turbo_ad", "${activity.javaClass.simpleName}处于后台")
            }

            Lifecycle.Event.ON_START -> {
                isInForeground = true
                log("lib_turbo_ad", "${activity.javaClass.simpleName}处于前台")
            }

            Lifecycle.Event.ON_CREATE -> {

            }
            Lifecycle.Event.ON_DESTROY -> {
                log("lib_turbo_ad", "onStateChanged: ${logTag}ON_DESTROY")
                // Removing the entry lets a later call with the same tag build a new manager for a
                // new activity. Only this manager's own entry goes, not a newer one of the tag.
                interstitialManagerMap.remove(tag, this)
                // Unregistering stops further lifecycle events from reaching this destroyed
                // manager.
                activity.lifecycle.removeObserver(this)
            }

            Lifecycle.Event.ON_RESUME -> {}
            Lifecycle.Event.ON_PAUSE -> {}
            Lifecycle.Event.ON_ANY -> {}
        }
    }
}
