/*
 * Checks SettingsManager's defaults, the saving and clearing of a selected audio, and
 * resetAllSettings. setUp calls Device.forgetSettings before it fetches the singleton, so every
 * test begins from the same stored state. The defaults helper is shared by the first and last
 * tests, so any change to a default has to be made in one place here.
 */
package com.lanrania.module_custom.manager

import com.lanrania.testing.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {
    private lateinit var settings: SettingsManager

    @Before
    fun setUp() {
        Device.forgetSettings()
        settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication())
    }

    /**
     * With no audio selected, the title reads as null and the resId as -1. The mode starts at 0
     * and detection starts off.
     */
    private fun assertDefaults() {
        assertTrue(settings.isFlashlightEnabled)
        assertEquals(0.3f, settings.flashlightInterval1)
        assertEquals(0.3f, settings.flashlightInterval2)
        assertTrue(settings.isSoundEnabled)
        assertEquals(70, settings.soundVolume)
        assertEquals(3f, settings.soundDuration)
        assertFalse(settings.hasSelectedAudio())
        assertNull(settings.selectedAudioTitle)
        assertEquals(-1, settings.selectedAudioResId)
        assertEquals(0, settings.currentMode)
        assertFalse(settings.isDetectionEnabled)
    }

    @Test
    fun defaults() {
        assertDefaults()
    }

    @Test
    fun selectedAudio_isSavedTogether_andCleared() {
        // The name, title and resId are saved in one call and read back one by one. Clearing
        // removes the selection and sets the resId back to -1.
        settings.saveSelectedAudio("mao.mp3", "猫叫", 7)
        assertTrue(settings.hasSelectedAudio())
        assertEquals("mao.mp3", settings.selectedAudioName)
        assertEquals("猫叫", settings.selectedAudioTitle)
        assertEquals(7, settings.selectedAudioResId)
        settings.clearSelectedAudio()
        assertFalse(settings.hasSelectedAudio())
        assertEquals(-1, settings.selectedAudioResId)
    }

    @Test
    fun resetAllSettings_bringsEveryValueBack() {
        // Every setting is moved off its default, including a selected audio and mode 1, so
        // resetAllSettings has to restore each one.
        settings.isFlashlightEnabled = false
        settings.flashlightInterval1 = 1f
        settings.flashlightInterval2 = 2f
        settings.isSoundEnabled = false
        settings.soundVolume = 10
        settings.soundDuration = 9f
        settings.saveSelectedAudio("gou.mp3", "狗吠", 3)
        settings.currentMode = 1
        settings.isDetectionEnabled = true
        settings.resetAllSettings()
        assertDefaults()
    }
}
