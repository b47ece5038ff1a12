/*
 * Decides whether a go-VIP button is shown and makes it open VipActivity; both functions read the
 * switch config and user state on every call.
 */
package com.lanrania.module_custom.ad.govip

import android.view.View

import androidx.fragment.app.FragmentActivity

import com.lanrania.lib_base.SwitchConfigUtils
import com.lanrania.lib_base.ext.gone
import com.lanrania.lib_base.ext.visible
import com.rz.lib_user.UserInfoManger
import com.rz.lib_user.ui.vip.VipActivity

object GoVipUtils {

    /**
     * Sets visibility once from the current state and does not follow later VIP or switch changes,
     * so callers call it again when those change.
     */
    fun View.setBtnGoVip(activity: FragmentActivity) {
        if (isShowBtnGoVip()) {
            this.visible()
            this.setOnClickListener {
                VipActivity.start(activity)
            }
        } else {
            this.gone()
        }
    }
    fun isShowBtnGoVip(): Boolean {
        //1、根据开关是否审核，审核不显示
        if (SwitchConfigUtils.isAuditMode())
            return false
        //2、根据是否会员，是否开通会员
        if (UserInfoManger.checkVip())
            return false
        //3、获取是否显示会员中心开关
        if (!SwitchConfigUtils.isShowUser())
            return false
        return true
    }
}
