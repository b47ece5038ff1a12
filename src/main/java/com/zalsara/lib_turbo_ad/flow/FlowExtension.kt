/*
 * Activity extension that loads a feed ad into a container and keeps one AdFlowManager per tag in
 * a shared map. It first checks that the SDK is initialised and that the tag-based load rules
 * allow a load. A manager is reused when it holds the same container, otherwise a new one is
 * created, and then loadFlowAd runs on it.
 */
package com.zalsara.lib_turbo_ad.flow

import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.lanrania.lib_base_ad.IAdListener
import com.lanrania.lib_base_ad.checkCanLoadAdByTag
import com.zalsara.lib_turbo_ad.adConfig
import com.zalsara.lib_turbo_ad.checkSDKInit
import com.zalsara.lib_turbo_ad.toast

/**
 * Global registry keyed by tag; managers remove themselves when their activity is destroyed.
 */
val flowManagerMap = mutableMapOf<String, AdFlowManager>()

fun ComponentActivity.loadFlowAd(
    isUseInsideJudge: Boolean,
    adSwitchStatus: Boolean,
    isVip: Boolean,
    flowId: String?,
    // 信息流容器
    flowContainer: FrameLayout,
    // 广告标识（取不到父容器的时候）
    tag: String? = "LoadFlow",
    adListener: IAdListener? = null,
) {
    // A null tag falls back to the default, so all untagged calls share one map entry.
    val tag = tag ?: "LoadFlow"
    if (!checkSDKInit("信息流",adListener)) return
    // The interval is 180 when adConfig or its intervalTime is null.
    checkCanLoadAdByTag(
        this, isUseInsideJudge, adSwitchStatus, isVip, tag, "信息流",
        false, adConfig?.intervalTime ?: 180
    ) { canLoadAd, code, msg ->
        if (canLoadAd) {
            // Example: a second call with tag "LoadFlow" and the same container reuses the
            // manager, while another container replaces the entry.
            if (!flowManagerMap.containsKey(tag) || flowManagerMap[tag]?.checkFlowContainer(
                    flowContainer
                ) == false
            ) {
                // A null flowId falls back to the configured informationFlowId.
                flowManagerMap[tag] =
                    AdFlowManager(
                        this,
                        flowContainer,
                        flowId ?: adConfig?.informationFlowId,
                        adConfig!!,
                        tag,
                        adListener = adListener
                    )
            }
            flowManagerMap[tag]?.loadFlowAd(
                flowContainer
            )
        } else {
            toast("后台配置参数不符合显示信息流 ，时间间隔改小点试试")
            adListener?.onAdLoadError( msg)
            adListener?.onAdLoadError(code, msg)
        }
    }
}
