/*
 * Runs gated features, directly or behind an ad-or-pay dialog, and tracks a reward window earned
 * by watching an incentive video, kept in MMKV. checkShowAdOrPayDialog runs the action at once
 * when a check passes. Otherwise its dialog's ad button calls showIncentiveAdAfterCheckShow, which
 * stores either a watch timestamp or an all-day flag. getVideoFreeData and checkIsFree read both
 * keys and clear the flag once the timestamp is before today's local midnight.
 */
package com.lanrania.module_custom.ad.videofree

import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.blankj.utilcode.util.LogUtils
import com.lanrania.lib_base.SwitchConfigUtils
import com.lanrania.lib_base.dialog.AdDialog
import com.lanrania.lib_base.dialog.AdOrPayDialog
import com.lanrania.lib_base.ext.gone
import com.lanrania.lib_base.ext.visible
import com.lanrania.lib_base.mmkv.MMKVUtils
import com.lanrania.module_ad_switch_manager.utils.IncentiveAdUtil
import com.rz.lib_user.UserInfoManger
import com.rz.lib_user.ui.vip.VipActivity

import java.util.Calendar

object AdVideoFreeUtils {

    /**
     * MMKV key holding the epoch-millisecond time of the last rewarded watch, also passed to
     * IncentiveAdUtil; a missing value reads as 0, which is before any midnight.
     */
    const val VIDEOFREE_KEY = "VIDEOFREE_KEY"

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the reward window after a watch.
     */
    const val THIRTY_MINUTES = 30 * 60 * 1000L

    /**
     * MMKV flag making the rest of the day free; it counts only while VIDEOFREE_KEY holds a time
     * from today.
     */
    const val VIDEOFREE_TODAY_KEY = "VIDEOFREE_TODAY_KEY"
    fun View.setBtnAdVideoFree(activity: FragmentActivity) {
        if (isShowBtnVideoFree()) {
            this.visible()
            this.setOnClickListener {
                checkShowVideoFreeDialogOrAlready(activity)
            }
        } else {
            this.gone()
        }
    }
    /**
     * Unlike isShowBtnGoVip, this ignores the isShowUser switch.
     */
    fun isShowBtnVideoFree(): Boolean {
        //1、根据开关是否审核，审核不显示
        if (SwitchConfigUtils.isAuditMode())
            return false
        //2、根据是否会员，是否开通会员
        if (UserInfoManger.checkVip())
            return false
        return true
    }

    /**
     * No dialog opens in audit mode. Otherwise today's all-day flag decides which dialog is shown;
     * getVideoFreeData clears one left from an earlier day first.
     */
    fun checkShowVideoFreeDialogOrAlready(activity: FragmentActivity) {
        if (SwitchConfigUtils.isAuditMode())
            return
        if (getVideoFreeData().isLookVideo() && MMKVUtils.get(VIDEOFREE_TODAY_KEY,false)){
            AdVideoFreeAlreadyDialog()
                .show(activity.supportFragmentManager, "VideoFreeAlreadyDialog")
        }else{
            AdVideoFreeDialog()
                .show(activity.supportFragmentManager, "VideoFreeDialog")
        }
    }

    fun showIncentiveAdAfterCheckShow(activity: FragmentActivity, onDismiss: () -> Unit){
        // If getVideoFreeData reports isLookVideo(), the all-day flag is saved and VIDEOFREE_KEY
        // is left unchanged; otherwise the current time is stored, starting a new 30-minute
        // window.
        IncentiveAdUtil.clickAdAndPayWithIncentiveMode(activity, VIDEOFREE_KEY) {
            if (getVideoFreeData().isLookVideo()){
                MMKVUtils.save(VIDEOFREE_TODAY_KEY, true)
                // launchWhenResumed holds the dismiss and the next dialog until the activity is
                // resumed, so the fragment transaction is not run while it is paused or stopped.
                activity.lifecycleScope.launchWhenResumed {
                    onDismiss()
                    AdVideoFreeAlreadyDialog()
                        .show(activity.supportFragmentManager, "VideoFreeAlreadyDialog")
                }
            }else{
                MMKVUtils.save(VIDEOFREE_KEY, System.currentTimeMillis())
                activity.lifecycleScope.launchWhenResumed {
                    onDismiss()
                    AdVideoFreeDialog()
                        .show(activity.supportFragmentManager, "VideoFreeDialog")
                }
            }
        }
    }

    /**
     * doSomething runs only on the three early-return paths; the ad and pay buttons never call it,
     * so the caller's action must be triggered again after the reward.
     */
    fun checkShowAdOrPayDialog(activity: FragmentActivity, adPos: Int, doSomething: () -> Unit) {
        //免审核，便于过审核，看结果，做事情
        if (SwitchConfigUtils.isAuditMode()) {
            doSomething()
            return
        }
        //如果开启了免费使用，直接执行。如果关闭了免费使用，但是是会员，也直接执行
        if (SwitchConfigUtils.checkFreeUse(adPos) || UserInfoManger.checkVip()) {
            doSomething()
            return
        }
        //看过激励视频且仍在免费时长内，不用弹窗
        if (checkIsFree()) {
            doSomething()
            return
        }
        // With the user-centre switch off, AdDialog offers the ad alone, with no route to
        // VipActivity.
        if (SwitchConfigUtils.isShowUser()) {
            val adOrPayDialog = AdOrPayDialog()
            adOrPayDialog.setDialogListener(object : AdOrPayDialog.DialogListener {
                override fun onClickAd() {
                    showIncentiveAdAfterCheckShow(activity) { adOrPayDialog.dismiss() }
                }

                override fun onClickPay() {
                    adOrPayDialog.dismiss()
                    VipActivity.start(activity)
                }
            })
            adOrPayDialog.show(activity.supportFragmentManager, "AdOrPayDialog")
        } else {
            val adDialog = AdDialog()
            adDialog.setDialogListener(object : AdDialog.DialogListener {
                override fun onClickAd() {
                    showIncentiveAdAfterCheckShow(activity) { adDialog.dismiss() }
                }
            })
            adDialog.show(activity.supportFragmentManager, "AdDialog")
        }
    }

    //需要单独处理判定
    private fun checkIsFree(): Boolean {
        //今日零点
        val calendarStart = Calendar.getInstance()
        calendarStart[Calendar.HOUR_OF_DAY] = 0
        calendarStart[Calendar.MINUTE] = 0
        calendarStart[Calendar.SECOND] = 0
        calendarStart[Calendar.MILLISECOND] = 0
        val zeroStartTime = calendarStart.timeInMillis
        val videoTime = MMKVUtils.get(VIDEOFREE_KEY, 0L)
        // Checked before the all-day flag, so a flag from an earlier day cannot make today free
        // and is cleared here; a watch at 23:50 yesterday gives nothing after midnight.
        if (videoTime < zeroStartTime) {
            MMKVUtils.save(VIDEOFREE_TODAY_KEY, false)
            LogUtils.d("今天没看过")
            return false
        }
        val currentTimeMillis = System.currentTimeMillis()
        if (MMKVUtils.get(VIDEOFREE_TODAY_KEY,false)){
            LogUtils.d("今天看过，全天免费")
            return true
        }
        // Inclusive bound: a watch at 10:00:00.000 stays free through 10:30:00.000.
        if (currentTimeMillis-videoTime <= THIRTY_MINUTES){
            LogUtils.d("今天看过，在免费时长内")
            return true
        }
        LogUtils.d("今天看过，不在免费时长内")
        return false
    }
    //返回今天是否看过激励视频及剩余免费时长
    fun getVideoFreeData(): AdVideoFreeData {
        //今日零点
        val calendarStart = Calendar.getInstance()
        calendarStart[Calendar.HOUR_OF_DAY] = 0
        calendarStart[Calendar.MINUTE] = 0
        calendarStart[Calendar.SECOND] = 0
        calendarStart[Calendar.MILLISECOND] = 0
        val zeroStartTime = calendarStart.timeInMillis
        val videoTime = MMKVUtils.get(VIDEOFREE_KEY, 0L)
        if (videoTime < zeroStartTime) {
            MMKVUtils.save(VIDEOFREE_TODAY_KEY, false)
            LogUtils.d("今天没看过")
            return AdVideoFreeData(false,0)
        }
        val currentTimeMillis = System.currentTimeMillis()
        if (MMKVUtils.get(VIDEOFREE_TODAY_KEY,false)){
            LogUtils.d("今天看过，全天免费")
            return AdVideoFreeData(true ,0)
        }
        if (currentTimeMillis-videoTime <= THIRTY_MINUTES){
            LogUtils.d("今天看过，在免费时长内")
            // A watch at 10:00 checked at 10:20 gives 1,800,000 − 1,200,000 = 600,000 ms left;
            // zero is returned both all day and after expiry.
            return AdVideoFreeData(true, THIRTY_MINUTES - (currentTimeMillis-videoTime))
        }
        LogUtils.d("今天看过，不在免费时长内")
        return AdVideoFreeData(true, 0)
    }

}
