/*
 * Loads one native feed ad for a placement id and shows it in a given container, tied to an
 * activity's lifecycle. loadFlowAd creates the request, and the load listener's success callback
 * calls showNativeAd, which swaps out any earlier ad and attaches event and dislike listeners.
 * Constructing the manager registers it as a lifecycle observer. On ON_DESTROY it destroys the
 * current ad, removes its own entry from the shared flowManagerMap and unregisters itself.
 * checkFlowContainer lets callers reuse a manager only while it holds the same container instance.
 */
package com.zalsara.lib_turbo_ad.flow

import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.anythink.nativead.api.ATNativeAdView
import com.anythink.nativead.api.NativeAd
import com.engine.turbo.TurboAd
import com.engine.turbo.TurboLog
import com.engine.turbo.tn.MKAdInfo
import com.engine.turbo.tn.MKError
import com.engine.turbo.tn.MKNative
import com.engine.turbo.tn.MkNativeDislikeListener
import com.engine.turbo.tn.NativeAdListener
import com.engine.turbo.tn.NativeAdLoadListener
import com.lanrania.lib_base.ext.gone
import com.lanrania.lib_base.ext.visible
import com.lanrania.lib_base_ad.AdConfig
import com.lanrania.lib_base_ad.AdErrorEnum
import com.lanrania.lib_base_ad.IAdListener
import com.zalsara.lib_turbo_ad.log
import com.zalsara.lib_turbo_ad.toast

class AdFlowManager(
    private val activity: ComponentActivity,
    private var flowContainer: FrameLayout,
    private val flowId: String?,
    private val adConfig: AdConfig,
    private val tag: String,
    private var adListener: IAdListener?
) : LifecycleEventObserver {
    /**
     * Prefix shared by log lines, toasts and error messages sent to the listener.
     */
    private val logTag = "Turbo信息流广告"

    //Native广告请求对象
    private var mkNative: MKNative? = null

    //Native广告对象
    private var mKNativeAd: NativeAd? = null

    init {
        // Registering here means each instance is released on ON_DESTROY without a separate call
        // from the caller.
        activity.lifecycle.addObserver(this)
    }

    //region 1、初始化广告，申请对应的广告对象
    fun loadFlowAd(
        flowContainer: FrameLayout,
    ) {
        // The container is replaced before the id check, so it changes even when this call returns
        // early, and checkFlowContainer then compares against the new one.
        this.flowContainer = flowContainer
        // With a null or empty id no request is made, and the error goes out in both listener
        // forms.
        if (flowId.isNullOrEmpty()) {
            log("lib_turbo_ad", "loadFlowAd: ${logTag}ID为空，不加载${logTag}")
            toast("${logTag}ID为空")
            adListener?.onAdLoadError( "${logTag}ID为空，不加载${logTag}")
            adListener?.onAdLoadError(AdErrorEnum.AD_ERROR, "${logTag}ID为空，不加载${logTag}")
            return
        }
        // Each call builds a fresh request object and replaces the previous reference; the result
        // arrives through mNativeAdLoadListener.
        mkNative =
            TurboAd.createNativeAd(activity, flowId, mNativeAdLoadListener)
        mkNative?.makeAdRequest()
    }


    val mNativeAdLoadListener: NativeAdLoadListener = object : NativeAdLoadListener {
        override fun onNativeLoaded(placementId: String?) {
            TurboLog.i("onNativeAdLoad  广告成功加载---$placementId")
            //展示原生广告
            showNativeAd()
        }

        // Load failures reach adListener in both error forms.
        override fun onNativeError(mkError: MKError, placementId: String?) {
            TurboLog.e("onNativeError 广告加载失败---$mkError")
            TurboLog.e("onNativeError 广告加载失败---$placementId")
            adListener?.onAdLoadError(mkError.message)
            adListener?.onAdLoadError(AdErrorEnum.AD_ERROR, mkError.message)
        }
    }

    /**
     * Returns without change when no request exists or when checkAdStatus reports not ready; a
     * null status is treated as ready.
     */
    fun showNativeAd() {
        val mkNative = mkNative ?: return
        val adCheckInfo = mkNative.checkAdStatus()
        if (adCheckInfo != null && !adCheckInfo.isReady) {
            // 广告可能过期或者广告无填充
            return
        }
        // If nothing was filled, the previously shown ad stays as it is.
        val nativeAd = mkNative.nativeAd
        if (nativeAd != null) {
            //销毁旧广告
            mKNativeAd?.destory()
            mKNativeAd = nativeAd
            // A container hidden by closing an earlier ad shows the new one.
            flowContainer.visible()
            // Only express ads are rendered and prepared into the container here; the listeners
            // below are attached in either case.
            if (nativeAd.isNativeExpress) {
                nativeAd.renderAdContainer(flowContainer as ATNativeAdView, null)
                nativeAd.prepare(flowContainer as ATNativeAdView, null)
            }
            // Exposure and click events are only logged and are not passed on to adListener.
            nativeAd.setNativeEventListener(object : NativeAdListener() {
                override fun onNativeADExposed(mkAdInfo: MKAdInfo) {
                    TurboLog.d("onNativeADExposed 广告曝光---" + mkAdInfo.placementId)
                }

                override fun onNativeADClicked(mkAdInfo: MKAdInfo) {
                    TurboLog.d("onNativeADClicked 广告点击---" + mkAdInfo.placementId)
                }
            })
            nativeAd.setDislikeCallbackListener(object : MkNativeDislikeListener() {
                // Closing destroys the ad and hides the container, until the next ad shows.
                override fun onAdClose(mkAdInfo: MKAdInfo?) {
                    TurboLog.d("onNativeADClicked 广告被关闭---")
                    mKNativeAd?.destory()
                    flowContainer.gone()
                }
            })
        }
    }

    //endregion

    // 生命周期监听
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only ON_DESTROY is handled; all other events are ignored.
        when (event) {
            Lifecycle.Event.ON_DESTROY -> {
                log("lib_turbo_ad", "onStateChanged: ${logTag}ON_DESTROY")
                mKNativeAd?.destory()
                // remove(tag, this) drops the entry only if it still maps to this instance, so a
                // newer manager stored under the same tag for another container is kept.
                flowManagerMap.remove(tag, this)
                activity.lifecycle.removeObserver(this)
            }
            else -> {}
        }
    }

    // 检查container容器是否是相同的实例
    fun checkFlowContainer( flowContainer: FrameLayout): Boolean {
        // Uses identity rather than equality, so a different FrameLayout instance always fails the
        // check and leads the caller to build a new manager.
        return flowContainer === this.flowContainer
    }
}
