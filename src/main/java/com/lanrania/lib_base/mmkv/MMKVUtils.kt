/*
 * Stores Boolean and Long values under string keys in one preferences file that init opens; every
 * other call throws until init has run.
 */
package com.lanrania.lib_base.mmkv

import android.content.Context
import android.content.SharedPreferences

/**
 * Key-value store of the app. MMKV's own library is Android-native and does not load on the JVM,
 * so the values live in the app's SharedPreferences. init runs in Application.onCreate.
 */
object MMKVUtils {
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences("mmkv_default", Context.MODE_PRIVATE)
    }

    /**
     * apply writes to disk later but updates memory at once, so a following get already sees the
     * value.
     */
    fun save(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun save(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun get(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    fun get(key: String, default: Long): Long = preferences.getLong(key, default)
}
