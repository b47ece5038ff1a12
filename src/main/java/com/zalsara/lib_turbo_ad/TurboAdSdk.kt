/*
 * Holds the ad library's shared state. initTurboAdSdk sets the config, the application context and
 * atSdkInit, and checkSDKInit gates each load on them.
 */
package com.zalsara.lib_turbo_ad

import android.content.Context
import android.widget.Toast
import com.blankj.utilcode.util.LogUtils
import com.lanrania.lib_base_ad.AdConfig
import com.lanrania.lib_base_ad.AdErrorEnum
import com.lanrania.lib_base_ad.IAdListener

/**
 * The app's ad settings, set by initTurboAdSdk.
 */
var adConfig: AdConfig? = null

/**
 * Whether initTurboAdSdk has run. No ad loads before.
 */
var atSdkInit = false

private var appContext: Context? = null

/**
 * Initialises the ad SDK with the app's AdConfig; the Application calls it once.
 */
fun initTurboAdSdk(context: Context, config: AdConfig) {
    // The application context is kept, so the stored reference outlives no activity; toast shows
    // nothing until this has run.
    appContext = context.applicationContext
    adConfig = config
    atSdkInit = true
}

/**
 * False, told to adListener in both onAdLoadError forms, while the SDK is not initialised or no
 * AdConfig is set.
 */
fun checkSDKInit(adName: String, adListener: IAdListener?): Boolean {
    // The uninitialised case is checked before a missing config, so only one message is reported;
    // the else returns true from the whole function.
    val message = when {
        !atSdkInit -> "广告SDK未初始化，不加载${adName}广告"
        adConfig == null -> "广告参数为空，不加载${adName}广告，请检查AdConfig"
        else -> return true
    }
    log("lib_turbo_ad", message)
    adListener?.onAdLoadError(message)
    adListener?.onAdLoadError(AdErrorEnum.AD_ERROR, message)
    return false
}

fun log(tag: String, message: String) {
    LogUtils.dTag(tag, message)
}

fun toast(message: String) {
    appContext?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
}
