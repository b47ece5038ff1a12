/*
 * Reads each switch from MMKVUtils on every call, so a newly saved value counts at the next check.
 */
package com.lanrania.lib_base

import com.lanrania.lib_base.mmkv.MMKVUtils

/**
 * The app's remote switches. There is no config server, so each is read from the stored values,
 * which default to: not in audit mode, member centre shown, no free use at any position.
 */
object SwitchConfigUtils {
    const val AUDIT_MODE_KEY = "SWITCH_AUDIT_MODE"
    const val SHOW_USER_KEY = "SWITCH_SHOW_USER"
    const val FREE_USE_KEY = "SWITCH_FREE_USE_"

    fun isAuditMode(): Boolean = MMKVUtils.get(AUDIT_MODE_KEY, false)

    fun isShowUser(): Boolean = MMKVUtils.get(SHOW_USER_KEY, true)

    /**
     * There is one key per position: adPos 3 reads SWITCH_FREE_USE_3.
     */
    fun checkFreeUse(adPos: Int): Boolean = MMKVUtils.get(FREE_USE_KEY + adPos, false)
}
