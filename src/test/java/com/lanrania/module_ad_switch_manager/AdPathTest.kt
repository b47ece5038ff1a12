/*
 * Robolectric tests of the ad paths, driven through real activities. Results are checked through
 * the ad library's log lines under TurboAd, through toasts and through listener calls. Some tests
 * change the top-level atSdkInit and adConfig, which live for the whole test process, and put them
 * back afterwards.
 */
package com.lanrania.module_ad_switch_manager

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lanrania.lib_base_ad.AdErrorEnum
import com.lanrania.lib_base_ad.IAdListener
import com.lanrania.lib_base_ad.RewardAdListener
import com.lanrania.lib_base_ad.checkCanLoadAdByTag
import com.lanrania.module_ad_switch_manager.utils.IncentiveAdUtil
import com.lanrania.module_custom.R
import com.lanrania.module_custom.ad.videofree.AdVideoFreeUtils
import com.lanrania.module_host.MainActivity
import com.lanrania.testing.Device
import com.zalsara.lib_turbo_ad.adConfig
import com.zalsara.lib_turbo_ad.atSdkInit
import com.zalsara.lib_turbo_ad.checkSDKInit
import com.zalsara.lib_turbo_ad.interstitial.loadInterstitialAd
import com.zalsara.lib_turbo_ad.reward.loadRewardAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdPathTest {

    /**
     * Counts log lines under TurboAd that start with text, so one message name matches one report.
     */
    private fun adLogs(text: String) = ShadowLog.getLogsForTag("TurboAd").count { it.msg.startsWith(text) }

    @Test
    fun pickingSounds_showsTheHalfScreenInterstitialOncePerInterval() {
        Device.forgetSettings()
        Device.acceptMedia()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            Device.idle(500)
            val grid = it.get().findViewById<RecyclerView>(R.id.rvContent)!!
            grid.getChildAt(0).performClick()
            Device.idle()
            // Clicking the first cell shows the interstitial once, and it is then dismissed.
            assertEquals(1, adLogs("onInterstitialAdShow"))
            assertEquals(1, adLogs("onInterstitialAdDismiss"))

            // The second click comes within the interval of the first, so the show count stays at
            // 1 and a toast gives the refusal.
            grid.getChildAt(1).performClick()
            Device.idle()
            assertEquals(1, adLogs("onInterstitialAdShow"))
            assertEquals("后台配置参数不符合显示插屏 ，时间间隔改小点试试", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun rewardedVideo_runsTheBlockOnCompletion_andAFailedLoadRunsNothingAndTellsTheUser() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            var rewarded = 0
            // The block counts its runs; one completed video should run it exactly once.
            IncentiveAdUtil.clickAdAndPayWithIncentiveMode(it.get(), AdVideoFreeUtils.VIDEOFREE_KEY) { rewarded++ }
            Device.idle()
            assertEquals(1, rewarded)
            assertEquals(1, adLogs("onRewardSuccess"))

            // Turning atSdkInit off makes checkSDKInit refuse the next load, and finally turns it
            // back on even if the load throws.
            atSdkInit = false
            try {
                IncentiveAdUtil.clickAdAndPayWithIncentiveMode(it.get(), AdVideoFreeUtils.VIDEOFREE_KEY) { rewarded++ }
                Device.idle()
            } finally {
                atSdkInit = true
            }
            // The count is still 1, because the failed load ran no block and ended in
            // IncentiveAdUtil's toast.
            assertEquals(1, rewarded)
            assertEquals("视频加载失败，请稍后再试", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun aSecondLoadOfATag_withAnotherListener_tellsThatListener() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            val heard = mutableListOf<String>()
            fun listener(name: String) = object : RewardAdListener {
                override fun onVideoComplete() {
                    heard += "$name video"
                }

                override fun onAdClose() {
                    heard += "$name close"
                }
            }
            // Each round loads a rewarded video and then an interstitial under the same tag, with
            // a fresh listener.
            for (name in listOf("first", "second")) {
                it.get().loadRewardAd(true, true, false, null, "tag", null, listener(name), ignoreIntervalTime = true)
                it.get().loadInterstitialAd(false, true, false, tag = "tag", adListener = listener(name))
                Device.idle()
            }
            val told = listOf("video", "close", "close")
            // Each listener hears one video completion and two closes and nothing from the other
            // round, so a reload of a tag reports to its new listener.
            assertEquals(told.map { "first $it" } + told.map { "second $it" }, heard)
        }
    }

    @Test
    fun checkCanLoadAdByTag_refusesMembersSwitchedOffAdsAndTheIntervalUnlessIgnored() {
        Robolectric.buildActivity(FragmentActivity::class.java).setup().use {
            val results = mutableListOf<Pair<Boolean, String>>()
            // All the checks share tag and an interval of 60 s, so the order of the calls matters.
            fun check(inside: Boolean = true, switchOn: Boolean = true, vip: Boolean = false, ignoreInterval: Boolean = false) =
                checkCanLoadAdByTag(it.get(), inside, switchOn, vip, "tag", "插屏", ignoreInterval, 60) { canLoad, _, message ->
                    results += canLoad to message
                }

            check(vip = true)
            check(switchOn = false)
            // The first plain check passes and stores the time; the next one comes within 60 s and
            // is refused.
            check()
            check()
            // ignoreIntervalTime passes despite the recent load, and without the inside judgement
            // every refusal reason is set aside.
            check(ignoreInterval = true)
            check(inside = false, switchOn = false, vip = true)
            assertEquals(listOf(false, false, true, false, true, true), results.map { r -> r.first })
            results.filter { r -> !r.first }.forEach { r -> assertTrue(r.second.isNotEmpty()) }
        }
    }

    @Test
    fun checkSDKInit_beforeInitialisation_refusesAndTellsBothErrorForms() {
        val errors = mutableListOf<String?>()
        val listener = object : IAdListener {
            override fun onAdLoadError(message: String?) {
                errors += message
            }

            override fun onAdLoadError(errorEnum: AdErrorEnum, message: String?) {
                errors += "$errorEnum $message"
            }
        }
        // Saved first so that adConfig can be put back for the third call.
        val config = adConfig
        atSdkInit = false
        assertFalse(checkSDKInit("插屏", listener))
        atSdkInit = true
        adConfig = null
        assertFalse(checkSDKInit("插屏", listener))
        adConfig = config
        assertTrue(checkSDKInit("插屏", listener))
        // There are two refusals, each told in both forms, and the passing call tells nothing;
        // errors[1] is the enum form of the first refusal, so its text starts with the enum's
        // name.
        assertEquals(4, errors.size)
        assertTrue(errors[1]!!.startsWith("AD_ERROR"))
    }
}
