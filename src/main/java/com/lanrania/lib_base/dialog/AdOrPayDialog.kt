/*
 * Works like AdDialog with a second button: the positive button goes to onClickAd, the negative
 * one to onClickPay, and neither closes the dialog.
 */
package com.lanrania.lib_base.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Offers to unlock a function by watching a video or by becoming a member. The caller dismisses
 * it.
 */
class AdOrPayDialog : DialogFragment() {
    interface DialogListener {
        fun onClickAd()
        fun onClickPay()
    }

    /**
     * Stays null until setDialogListener runs; a click before then does nothing.
     */
    private var dialogListener: DialogListener? = null

    fun setDialogListener(listener: DialogListener) {
        dialogListener = listener
    }

    /**
     * setButtonActions runs after create, so once the dialog shows, the handlers it installs
     * replace the click handling behind the builder's null listeners.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage("该功能需观看一段视频或开通会员后使用")
            .setPositiveButton("看视频解锁", null)
            .setNegativeButton("开通会员", null)
            .create()
            .setButtonActions(
                AlertDialog.BUTTON_POSITIVE to { dialogListener?.onClickAd() },
                AlertDialog.BUTTON_NEGATIVE to { dialogListener?.onClickPay() }
            )
}
