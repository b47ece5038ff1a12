/*
 * The membership lookup shared by the ad checks, the member centre and the tests.
 */
package com.rz.lib_user

import com.lanrania.lib_base.mmkv.MMKVUtils

object UserInfoManger {
    const val VIP_KEY = "USER_IS_VIP"

    /**
     * Whether the user is a member, from the stored user state. There is no billing in this app,
     * so nothing here stores membership.
     */
    fun checkVip(): Boolean = MMKVUtils.get(VIP_KEY, false)
}
