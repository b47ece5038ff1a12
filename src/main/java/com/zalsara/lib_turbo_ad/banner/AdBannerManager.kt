/*
 * Loads one banner through the Turbo SDK into a given container and forwards the SDK's load, show,
 * click and refresh events to an optional IAdListener. loadBannerAd sizes and creates an
 * MKBannerView, attaches mBannerAdListener and requests the ad. The view only enters the container
 * once the success callback fires. The manager watches the activity lifecycle and, on ON_DESTROY,
 * removes its own entry from bannerManagerMap and stops observing.
 */
package com.zalsara.lib_turbo_ad.banner

import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.engine.turbo.TurboAd
import com.engine.turbo.TurboLog
import com.engine.turbo.tn.BannerAdListener
import com.engine.turbo.tn.MKAdInfo
import com.engine.turbo.tn.MKBannerView
import com.engine.turbo.tn.MKError
import com.lanrania.lib_base_ad.AdConfig
import com.lanrania.lib_base_ad.AdErrorEnum
import com.lanrania.lib_base_ad.IAdListener
import com.zalsara.lib_turbo_ad.log
import com.zalsara.lib_turbo_ad.toast

class AdBannerManager(
    private val activity: ComponentActivity,
    private val bannerContainer: FrameLayout,
    private val bannerId: String?,
    private val adConfig: AdConfig,
    private val tag: String,
    private val adListener: IAdListener?
) : LifecycleEventObserver {
    /**
     * Null until loadBannerAd runs, then replaced on each call; the success callback adds
     * whichever view this holds at that moment.
     */
    private var mkBannerView: MKBannerView? = null
    private val logTag = "Turbo的banner广告"

    init {
        // Registered at construction so the ON_DESTROY cleanup runs even if loadBannerAd is never
        // called.
        activity.lifecycle.addObserver(this)
    }

    fun loadBannerAd() {
        // A null or empty id is reported through both onAdLoadError overloads and no view is
        // created, so mkBannerView stays as it was.
        if (bannerId.isNullOrEmpty()) {
            log("lib_turbo_ad", "loadBannerAd: ${logTag}ID为空，不加载${logTag}")
            toast("${logTag}ID为空")
            adListener?.onAdLoadError("${logTag}ID为空，不加载${logTag}")
            adListener?.onAdLoadError(AdErrorEnum.AD_ERROR, "${logTag}ID为空，不加载${logTag}")
            return
        }

        val screenWidth = activity.resources.displayMetrics.widthPixels
        //Banner控件的高度
        val height = (screenWidth / 6.4f).toInt()
        //设置Banner控件宽高的本地扩展
        val extra = HashMap<String, Any>()
        // The same size goes to the SDK through these extras and to the view's layout params; for
        // example, a 1080 px wide screen gives 1080 / 6.4 = 168.75, truncated to a height of 168.
        extra["key_width"] = screenWidth
        extra["key_height"] = height
        log("lib_turbo_ad", "banner宽高：$screenWidth,$height")
        //创建MKBannerView
        mkBannerView = TurboAd.createBannerAd(activity, bannerId)
        //设置相关的扩展属性
        mkBannerView?.setLocalExtra(extra)
        //设置尺寸
        mkBannerView?.layoutParams = FrameLayout.LayoutParams(screenWidth, height)


        //添加广告事件监听器
        mkBannerView?.setBannerAdListener(mBannerAdListener)

        //请求广告数据
        mkBannerView?.loadAd()
    }

    /**
     * Activity 销毁时移除缓存的管理器并注销生命周期监听
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only ON_DESTROY is acted on; every other lifecycle event is ignored.
        when (event) {
            Lifecycle.Event.ON_DESTROY -> {
                log("lib_turbo_ad", "onStateChanged: ${logTag}ON_DESTROY")
                // Removes this manager's own entry under the tag so the map stops referencing a
                // destroyed activity; a newer manager of the tag stays.
                bannerManagerMap.remove(tag, this)
                activity.lifecycle.removeObserver(this)
            }
            else -> {

            }
        }
    }

    /**
     * 广告加载事件回调
     */
    private val mBannerAdListener: BannerAdListener = object : BannerAdListener {
        //广告加载成功
        override fun onBannerAdLoadSuccess(placementId: String?) {
            TurboLog.i("onBannerAdLoadSuccess 广告成功加载---$placementId")

            // Clearing the container first leaves exactly one child, the loaded banner, even after
            // repeated successful loads.
            mkBannerView?.let {
                bannerContainer.apply {
                    removeAllViews()
                    addView(it)
                }
            }
        }

        //广告加载失败
        override fun onBannerAdLoadError(error: MKError?, placementId: String?) {
            TurboLog.e("onBannerAdLoadError 广告加载失败---$placementId")
            // A null error yields "null" for both code and message in the text, because of the
            // safe calls.
            adListener?.onAdLoadError("${logTag}加载失败: errCode: ${error?.errorCode}, errMsg: ${error?.message}")
            adListener?.onAdLoadError(AdErrorEnum.AD_ERROR, "${logTag}加载失败: errCode: ${error?.errorCode}, errMsg: ${error?.message}")
        }

        //广告展示
        override fun onBannerAdShown(mkAdInfo: MKAdInfo) {
            TurboLog.i("onBannerAdShown 广告成功展示---" + mkAdInfo.placementId)
            adListener?.onAdShow()
        }

        //广告点击
        override fun onBannerAdClicked(mkAdInfo: MKAdInfo) {
            TurboLog.i("onBannerAdClicked 广告被点击---" + mkAdInfo.placementId)
            adListener?.onAdVideoBarClick()
        }

        //广告关闭
        override fun onBannerAdClosed(mkAdInfo: MKAdInfo) {
            TurboLog.i("onBannerAdClosed 广告关闭---" + mkAdInfo.placementId)
            // Only the container is emptied; mkBannerView is kept, so a later success callback can
            // attach it again.
            bannerContainer.removeAllViews()
        }

        //广告自动刷新
        override fun onBannerAdAutoRefreshed(mkAdInfo: MKAdInfo) {
            TurboLog.i("onBannerAdAutoRefreshed 广告刷新成功---" + mkAdInfo.placementId)
        }

        //广告自动刷新失败
        override fun onBannerAdAutoRefreshFail(error: MKError?, placementId: String?) {
            // A refresh failure goes to the caller through the same two load-error overloads as a
            // first-load failure.
            TurboLog.e("onBannerAdAutoRefreshFail 广告刷新失败---$placementId")
            adListener?.onAdLoadError("${logTag}广告刷新失败: errCode: ${error?.errorCode}, errMsg: ${error?.message}")
            adListener?.onAdLoadError(AdErrorEnum.AD_ERROR, "${logTag}广告刷新失败: errCode: ${error?.errorCode}, errMsg: ${error?.message}")
        }
    }

    fun checkBannerContainer(bannerContainer: FrameLayout): Boolean {
        // Compares by reference, so only the very same FrameLayout instance counts as a match.
        return bannerContainer === this.bannerContainer
    }
}
