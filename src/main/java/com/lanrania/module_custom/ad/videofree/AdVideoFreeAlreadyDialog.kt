/*
 * A one-button notice; its button keeps AlertDialog's default of closing on click, since no
 * setButtonActions is applied.
 */
package com.lanrania.module_custom.ad.videofree

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Tells that today is free all day.
 */
class AdVideoFreeAlreadyDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle("看视频免广告")
            .setMessage("今日已全天免费使用")
            .setPositiveButton("知道了", null)
            .create()
}
