/*
 * Visibility shorthands for views.
 */
package com.lanrania.lib_base.ext

import android.view.View

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * Without JvmName this would clash with the extension, which has the same static gone(View)
 * signature.
 */
@JvmName("goneView")
fun gone(view: View) = view.gone()

@JvmName("visibleView")
fun visible(view: View) = view.visible()
