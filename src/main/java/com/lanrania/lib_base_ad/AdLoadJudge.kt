/*
 * Decides synchronously whether a tagged ad may load, and calls back before returning.
 */
package com.lanrania.lib_base_ad

import android.app.Activity
import com.lanrania.lib_base.mmkv.MMKVUtils

private const val LAST_LOAD_TIME_KEY = "AD_LAST_LOAD_TIME_"

/**
 * Whether an ad may load. Without the inside judgement the caller has judged, and it may. With
 * it, a member gets no ad, an ad whose switch is off does not load, and, unless
 * ignoreIntervalTime, an ad of the same tag does not load within intervalTime seconds of the
 * last allowed one. A refusal's message says why.
 */
@Suppress("UNUSED_PARAMETER")
fun checkCanLoadAdByTag(
    activity: Activity,
    isUseInsideJudge: Boolean,
    adSwitchStatus: Boolean,
    isVip: Boolean,
    tag: String,
    adName: String,
    ignoreIntervalTime: Boolean,
    intervalTime: Int,
    callback: (canLoad: Boolean, code: AdErrorEnum, message: String) -> Unit
) {
    val now = System.currentTimeMillis()
    val lastLoadKey = LAST_LOAD_TIME_KEY + tag
    // The checks run in order, so a member whose ad switch is off gets the member refusal.
    val refusal = when {
        !isUseInsideJudge -> null
        isVip -> "会员不展示${adName}广告"
        !adSwitchStatus -> "${adName}广告开关已关闭"
        // With intervalTime 60, a load 30 s after the last allowed one gives 30000 < 60000 and is
        // refused, while a tag never loaded reads 0 and passes; 1000L keeps the product a Long.
        !ignoreIntervalTime && now - MMKVUtils.get(lastLoadKey, 0L) < intervalTime * 1000L ->
            "距上次${adName}广告不足${intervalTime}秒"
        else -> null
    }
    if (refusal != null) {
        callback(false, AdErrorEnum.AD_ERROR, refusal)
        return
    }
    // Every allowed load restarts the tag's interval, including loads without the inside judgement
    // or with the interval ignored; refusals do not restart it.
    MMKVUtils.save(lastLoadKey, now)
    callback(true, AdErrorEnum.AD_ERROR, "")
}
