/*
 * Builds its message from the video-free state, read once when the dialog is created, and hands
 * the video button over to AdVideoFreeUtils.
 */
package com.lanrania.module_custom.ad.videofree

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.lanrania.lib_base.dialog.setButtonActions

/**
 * Offers 30 minutes of free use for a video; once one was watched today, it shows the minutes
 * left and that the next video frees the whole day.
 */
class AdVideoFreeDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val data = AdVideoFreeUtils.getVideoFreeData()
        val message = if (data.isLookVideo()) {
            // Rounds up to whole minutes: 1 ms gives 1, 60000 gives 1, 60001 gives 2, and 0 gives
            // 0.
            val minutes = (data.remainingTime + 59_999) / 60_000
            "免费时长还剩${minutes}分钟\n再看一段视频，今日全天免费"
        } else {
            "看一段视频，免费使用30分钟"
        }
        return AlertDialog.Builder(requireContext())
            .setTitle("看视频免广告")
            .setMessage(message)
            .setPositiveButton("看视频", null)
            .create()
            .setButtonActions(AlertDialog.BUTTON_POSITIVE to {
                // dismiss is passed on as the block, because the button itself does not close the
                // dialog.
                AdVideoFreeUtils.showIncentiveAdAfterCheckShow(requireActivity()) { dismiss() }
            })
    }
}
