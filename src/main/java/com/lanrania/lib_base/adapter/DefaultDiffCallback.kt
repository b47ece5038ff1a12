/*
 * Diffs list items by equals alone.
 */
package com.lanrania.lib_base.adapter

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil

/**
 * Items are the same, and have the same contents, when they are equal.
 */
class DefaultDiffCallback<T : Any> : DiffUtil.ItemCallback<T>() {
    /**
     * Because equality stands for identity, an item whose fields change counts as a different
     * item, so it is removed and inserted rather than rebound.
     */
    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem

    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem
}
