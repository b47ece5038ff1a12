/*
 * Prepares app-wide state at start-up, before any screen can read it.
 */
package com.lanrania.module_host

import android.app.Application
import com.lanrania.lib_base.mmkv.MMKVUtils
import com.lanrania.lib_base_ad.AdConfig
import com.zalsara.lib_turbo_ad.initTurboAdSdk

class FindPhoneApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // This comes first, since the ad and switch checks read MMKVUtils, which throws before
        // init.
        MMKVUtils.init(this)
        initTurboAdSdk(
            this,
            AdConfig(intervalTime = 3 * 60, interactionId = "home_interaction", rewardVideoId = "video_free_reward")
        )
    }
}
