/*
 * Persists the find-phone settings in a private SharedPreferences file. Each setting is a property
 * whose getter supplies a default when the key is absent and whose setter writes through with
 * apply(). getInstance lazily creates one process-wide instance from the application context. The
 * selected audio is stored as three keys that saveSelectedAudio and clearSelectedAudio write or
 * remove together. The reset methods restore the same defaults the getters fall back on.
 */
package com.lanrania.module_custom.manager

import android.content.Context
import android.content.SharedPreferences

/**
 * 设置管理器
 * 使用 SharedPreferences 管理应用设置
 */
class SettingsManager private constructor(context: Context) {
    
    /**
     * The constructor's context is used only here and is not kept as a field.
     */
    private val sharedPreferences: SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    // ========== 闪光灯设置 ==========
    
    var isFlashlightEnabled: Boolean
        get() = sharedPreferences.getBoolean(KEY_FLASHLIGHT_ENABLED, true)
        set(value) = sharedPreferences.edit().putBoolean(KEY_FLASHLIGHT_ENABLED, value).apply()
    
    /**
     * Each setter commits a single-key edit with apply(), which updates the in-memory values at
     * once and writes to disk asynchronously; the default 0.3f is the same value
     * resetFlashlightSettings writes.
     */
    var flashlightInterval1: Float
        get() = sharedPreferences.getFloat(KEY_FLASHLIGHT_INTERVAL1, 0.3f)
        set(value) = sharedPreferences.edit().putFloat(KEY_FLASHLIGHT_INTERVAL1, value).apply()
    
    var flashlightInterval2: Float
        get() = sharedPreferences.getFloat(KEY_FLASHLIGHT_INTERVAL2, 0.3f)
        set(value) = sharedPreferences.edit().putFloat(KEY_FLASHLIGHT_INTERVAL2, value).apply()
    
    // ========== 声音设置 ==========
    
    var isSoundEnabled: Boolean
        get() = sharedPreferences.getBoolean(KEY_SOUND_ENABLED, true)
        set(value) = sharedPreferences.edit().putBoolean(KEY_SOUND_ENABLED, value).apply()
    
    /**
     * The default of 70 matches resetSoundSettings, and no range is enforced on write.
     */
    var soundVolume: Int
        get() = sharedPreferences.getInt(KEY_SOUND_VOLUME, 70)
        set(value) = sharedPreferences.edit().putInt(KEY_SOUND_VOLUME, value).apply()
    
    var soundDuration: Float
        get() = sharedPreferences.getFloat(KEY_SOUND_DURATION, 3f)
        set(value) = sharedPreferences.edit().putFloat(KEY_SOUND_DURATION, value).apply()
    
    /**
     * Reads null when nothing is selected, and writing null through putString removes the key.
     */
    var selectedAudioName: String?
        get() = sharedPreferences.getString(KEY_SELECTED_AUDIO_NAME, null)
        set(value) = sharedPreferences.edit().putString(KEY_SELECTED_AUDIO_NAME, value).apply()

    var selectedAudioTitle: String?
        get() = sharedPreferences.getString(KEY_SELECTED_AUDIO_TITLE, null)
        set(value) = sharedPreferences.edit().putString(KEY_SELECTED_AUDIO_TITLE, value).apply()

    /**
     * The default of -1 is also what the getter returns after clearSelectedAudio.
     */
    var selectedAudioResId: Int
        get() = sharedPreferences.getInt(KEY_SELECTED_AUDIO_RES_ID, -1)
        set(value) = sharedPreferences.edit().putInt(KEY_SELECTED_AUDIO_RES_ID, value).apply()
    
    // ========== 模式设置 ==========
    
    var currentMode: Int
        get() = sharedPreferences.getInt(KEY_CURRENT_MODE, 0)
        set(value) = sharedPreferences.edit().putInt(KEY_CURRENT_MODE, value).apply()
    
    /**
     * Off by default, unlike the flashlight and sound switches.
     */
    var isDetectionEnabled: Boolean
        get() = sharedPreferences.getBoolean(KEY_DETECTION_ENABLED, false)
        set(value) = sharedPreferences.edit().putBoolean(KEY_DETECTION_ENABLED, value).apply()
    
    // ========== 便捷方法 ==========
    
    /**
     * 保存选中的音频信息
     */
    fun saveSelectedAudio(audioName: String, audioTitle: String, audioResId: Int) {
        // Uses one editor for all three keys, so they are committed in a single apply() rather
        // than as three separate writes.
        sharedPreferences.edit().apply {
            putString(KEY_SELECTED_AUDIO_NAME, audioName)
            putString(KEY_SELECTED_AUDIO_TITLE, audioTitle)
            putInt(KEY_SELECTED_AUDIO_RES_ID, audioResId)
            apply()
        }
    }
    
    /**
     * 清除选中的音频
     */
    fun clearSelectedAudio() {
        sharedPreferences.edit().apply {
            remove(KEY_SELECTED_AUDIO_NAME)
            remove(KEY_SELECTED_AUDIO_TITLE)
            remove(KEY_SELECTED_AUDIO_RES_ID)
            apply()
        }
    }
    
    /**
     * 是否有选中的音频
     */
    fun hasSelectedAudio(): Boolean {
        // Only the name key is checked, so a title or resource id set on its own does not count as
        // a selection.
        return selectedAudioName != null
    }
    
    /**
     * 重置闪光灯设置到默认值
     */
    fun resetFlashlightSettings() {
        // Each assignment goes through a property setter, so this makes three separate apply()
        // edits.
        isFlashlightEnabled = true
        flashlightInterval1 = 0.3f
        flashlightInterval2 = 0.3f
    }
    
    /**
     * 重置声音设置到默认值
     */
    fun resetSoundSettings() {
        isSoundEnabled = true
        soundVolume = 70
        soundDuration = 3f
    }
    
    /**
     * 重置所有设置到默认值
     */
    fun resetAllSettings() {
        // Together these restore every key to its getter default: mode 0, detection off and the
        // audio keys removed.
        resetFlashlightSettings()
        resetSoundSettings()
        clearSelectedAudio()
        currentMode = 0
        isDetectionEnabled = false
    }
    
    companion object {
        private const val PREFS_NAME = "find_phone_settings"
        
        // 闪光灯设置 Keys
        private const val KEY_FLASHLIGHT_ENABLED = "flashlight_enabled"
        private const val KEY_FLASHLIGHT_INTERVAL1 = "flashlight_interval1"
        private const val KEY_FLASHLIGHT_INTERVAL2 = "flashlight_interval2"
        
        // 声音设置 Keys
        private const val KEY_SOUND_ENABLED = "sound_enabled"
        private const val KEY_SOUND_VOLUME = "sound_volume"
        private const val KEY_SOUND_DURATION = "sound_duration"
        private const val KEY_SELECTED_AUDIO_NAME = "selected_audio_name"
        private const val KEY_SELECTED_AUDIO_TITLE = "selected_audio_title"
        private const val KEY_SELECTED_AUDIO_RES_ID = "selected_audio_res_id"
        
        // 模式设置 Keys
        private const val KEY_CURRENT_MODE = "current_mode"
        private const val KEY_DETECTION_ENABLED = "detection_enabled"
        
        /**
         * Volatile makes an instance written inside the lock visible to threads reading it on the
         * unsynchronized fast path.
         */
        @Volatile
        private var instance: SettingsManager? = null
        
        fun getInstance(context: Context): SettingsManager {
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building an instance.
                instance ?: SettingsManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
