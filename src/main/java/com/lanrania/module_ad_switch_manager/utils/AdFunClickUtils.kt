/*
 * Decides from stored switches and from membership whether an ad shows at a position.
 */
package com.lanrania.module_ad_switch_manager.utils

import com.lanrania.lib_base.SwitchConfigUtils
import com.rz.lib_user.UserInfoManger

object AdFunClickUtils {

    /**
     * Whether an ad shows at adPos: not in audit mode, not at a free-use position, not for a
     * member.
     */
    fun checkShowAd(adPos: Int): Boolean {
        // Audit mode and free use are checked before membership; with every default in place the
        // result is true.
        if (SwitchConfigUtils.isAuditMode()) return false
        if (SwitchConfigUtils.checkFreeUse(adPos)) return false
        return !UserInfoManger.checkVip()
    }
}
