/*
 * Shows one centred text built in code instead of a layout.
 */
package com.rz.lib_user.ui.vip

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.rz.lib_user.UserInfoManger

/**
 * The member centre: it shows whether the user is a member.
 */
class VipActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 20f
            // Membership is read once here, so a change while the screen is open shows only after
            // it is re-created.
            text = if (UserInfoManger.checkVip()) "会员中心\n您已是会员" else "会员中心\n您还不是会员"
        })
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, VipActivity::class.java))
        }
    }
}
