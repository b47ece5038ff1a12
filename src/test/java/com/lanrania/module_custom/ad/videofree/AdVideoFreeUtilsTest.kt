/*
 * Robolectric tests of the free-by-video rules in AdVideoFreeUtils and GoVipUtils, set up by
 * writing the stored keys directly through MMKVUtils. Values written earlier in a test stay in
 * place for its later steps, so each test reads as a sequence.
 */
package com.lanrania.module_custom.ad.videofree

import androidx.fragment.app.FragmentActivity
import com.lanrania.lib_base.SwitchConfigUtils
import com.lanrania.lib_base.mmkv.MMKVUtils
import com.lanrania.module_custom.ad.govip.GoVipUtils
import com.lanrania.testing.Device
import com.rz.lib_user.UserInfoManger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdVideoFreeUtilsTest {
    private val minute = 60_000L

    @Before
    fun setUp() {
        Device.useNoonTimeZone()
    }

    /**
     * Stores a watch time millis before now as a Long, and the all-day flag as a Boolean.
     */
    private fun watchedAgo(millis: Long, allDay: Boolean = false) {
        MMKVUtils.save(AdVideoFreeUtils.VIDEOFREE_KEY, System.currentTimeMillis() - millis)
        MMKVUtils.save(AdVideoFreeUtils.VIDEOFREE_TODAY_KEY, allDay)
    }

    /** Whether doSomething ran, and the tag of the dialog shown instead. */
    private fun checkShowAdOrPayDialog(): Pair<Boolean, String?> {
        // Each call gets a fresh activity, so its fragment manager holds only the dialog shown by
        // this call; singleOrNull gives null when no dialog is there.
        Robolectric.buildActivity(FragmentActivity::class.java).setup().use {
            var ran = false
            AdVideoFreeUtils.checkShowAdOrPayDialog(it.get(), 3) { ran = true }
            Device.idle()
            val fragments = it.get().supportFragmentManager.fragments
            return ran to fragments.singleOrNull()?.tag
        }
    }

    @Test
    fun checkShowAdOrPayDialog_runsDirectlyWhenFree_elseOffersTheVideoAndPayOnlyWithTheMemberCentre() {
        // With nothing stored no video counts and the member centre is on, so the pay choice is
        // offered.
        assertEquals(false to "AdOrPayDialog", checkShowAdOrPayDialog())
        MMKVUtils.save(SwitchConfigUtils.SHOW_USER_KEY, false)
        // The member centre stays off from here on, so the later refusals show AdDialog.
        assertEquals(false to "AdDialog", checkShowAdOrPayDialog())

        // 10 minutes ago lies inside the 30-minute window; 40 minutes does not unless the all-day
        // flag is set; a watch a day ago no longer counts even with the flag.
        watchedAgo(10 * minute)
        assertEquals(true to null, checkShowAdOrPayDialog())
        watchedAgo(40 * minute)
        assertEquals(false to "AdDialog", checkShowAdOrPayDialog())
        watchedAgo(40 * minute, allDay = true)
        assertEquals(true to null, checkShowAdOrPayDialog())
        watchedAgo(24 * 60 * minute, allDay = true)
        assertEquals(false to "AdDialog", checkShowAdOrPayDialog())

        // The watch is now a day old, so these runs come from the free-use position, membership
        // and audit mode alone, each one undone before the next.
        MMKVUtils.save(SwitchConfigUtils.FREE_USE_KEY + 3, true)
        assertEquals(true to null, checkShowAdOrPayDialog())
        MMKVUtils.save(SwitchConfigUtils.FREE_USE_KEY + 3, false)
        MMKVUtils.save(UserInfoManger.VIP_KEY, true)
        assertEquals(true to null, checkShowAdOrPayDialog())
        MMKVUtils.save(UserInfoManger.VIP_KEY, false)
        MMKVUtils.save(SwitchConfigUtils.AUDIT_MODE_KEY, true)
        assertEquals(true to null, checkShowAdOrPayDialog())
    }

    @Test
    fun getVideoFreeData_notWatched_withinTheWindow_windowOver_allDay_andAnEarlierDaysFlagIsCleared() {
        assertEquals(AdVideoFreeData(false, 0), AdVideoFreeUtils.getVideoFreeData())

        watchedAgo(10 * minute)
        val data = AdVideoFreeUtils.getVideoFreeData()
        assertTrue(data.isLookVideo())
        // 30 minus 10 leaves 20 minutes, and the 5 s margin covers the time that passes between
        // save and read.
        assertTrue(data.remainingTime in (20 * minute - 5000)..(20 * minute))

        watchedAgo(40 * minute)
        // Past the window, and in the all-day case too, remainingTime is 0.
        assertEquals(AdVideoFreeData(true, 0), AdVideoFreeUtils.getVideoFreeData())
        watchedAgo(40 * minute, allDay = true)
        assertEquals(AdVideoFreeData(true, 0), AdVideoFreeUtils.getVideoFreeData())

        watchedAgo(24 * 60 * minute, allDay = true)
        assertEquals(AdVideoFreeData(false, 0), AdVideoFreeUtils.getVideoFreeData())
        // Read with default true, so this passes only if false was stored, not if the key was
        // removed.
        assertFalse(MMKVUtils.get(AdVideoFreeUtils.VIDEOFREE_TODAY_KEY, true))
    }

    @Test
    fun isShowBtnGoVip_onlyOutsideAuditModeForANonMemberWithTheMemberCentreOn() {
        // One condition changes at a time and is undone before the next.
        assertTrue(GoVipUtils.isShowBtnGoVip())
        MMKVUtils.save(SwitchConfigUtils.SHOW_USER_KEY, false)
        assertFalse(GoVipUtils.isShowBtnGoVip())
        MMKVUtils.save(SwitchConfigUtils.SHOW_USER_KEY, true)
        MMKVUtils.save(UserInfoManger.VIP_KEY, true)
        assertFalse(GoVipUtils.isShowBtnGoVip())
        MMKVUtils.save(UserInfoManger.VIP_KEY, false)
        MMKVUtils.save(SwitchConfigUtils.AUDIT_MODE_KEY, true)
        assertFalse(GoVipUtils.isShowBtnGoVip())
    }
}
