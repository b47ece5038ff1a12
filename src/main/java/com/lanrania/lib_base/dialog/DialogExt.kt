/*
 * Makes chosen AlertDialog buttons run an action without closing the dialog.
 */
package com.lanrania.lib_base.dialog

import android.app.AlertDialog

/**
 * An AlertDialog's buttons close it on click. Set through this, they only run their action, and
 * the caller dismisses.
 */
fun AlertDialog.setButtonActions(vararg actions: Pair<Int, () -> Unit>): AlertDialog = apply {
    // Buttons exist only once the dialog shows, hence the show listener; it replaces any show
    // listener that was set before.
    setOnShowListener {
        actions.forEach { (which, action) -> getButton(which).setOnClickListener { action() } }
    }
}
