/*
 * Checks SoundDetectionManager's choice of detectors and its start and stop, set up as its screen
 * sets it up. The flags are set first and initDetectors builds the detectors, so startDetection
 * runs the matching pair. A clap or whistle then reaches the single listener. The tests also check
 * each mode's name and the sample rate it records at, and that stopDetection halts microphone
 * reads even after a reinit or a mode change.
 */
package com.lanrania.module_custom.manager

import com.lanrania.testing.Device
import com.lanrania.testing.clapBursts
import com.lanrania.testing.whistle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoundDetectionManagerTest {
    private val heard = mutableListOf<String>()

    // Set up as HomeFragment sets it up.
    private val manager = SoundDetectionManager().apply {
        setUseSeparateDetectors(true)
        setUseClapApi2(true)
        setOnSoundDetectedListener(object : SoundDetectionManager.OnSoundDetectedListener {
            override fun onClapDetected(confidence: Double) {
                heard += "clap"
            }

            override fun onWhistleDetected(frequency: Double, confidence: Double) {
                heard += "whistle"
            }
        })
    }

    @Before
    fun setUp() {
        Device.installMicrophone()
    }

    @After
    fun tearDown() {
        manager.release()
    }

    @Test
    fun appDefaults_runClapApi2_andAClapReachesTheListener() {
        // initDetectors must run before startDetection so the ClapApi2 detector exists.
        manager.initDetectors()
        manager.startDetection()
        Device.sound = clapBursts
        assertTrue(Device.waitUntil { heard.isNotEmpty() })
        assertEquals(listOf("clap"), heard)
        // The ClapApi2 path records at 44100 Hz.
        assertEquals(44100, Device.sampleRate)
        assertEquals("分离检测器 - 拍手: ClapApi2", manager.getCurrentMode())
    }

    @Test
    fun traditionalThenAdvancedDetectors_hearAWhistle() {
        Device.sound = whistle
        manager.setUseClapApi2(false)
        manager.initDetectors()
        manager.startDetection()
        assertTrue(Device.waitUntil(10_000) { heard.isNotEmpty() })
        assertEquals("whistle", heard[0])
        // The traditional clap detector, next to the separate whistle detector, records at 8192
        // Hz.
        assertEquals(8192, Device.sampleRate)
        assertEquals("分离检测器 - 拍手: 传统检测器", manager.getCurrentMode())
        manager.stopDetection()

        heard.clear()
        // Turning off the separate detectors switches to the single advanced detector, which must
        // still report the whistle first.
        manager.setUseSeparateDetectors(false)
        manager.initDetectors()
        manager.startDetection()
        assertTrue(Device.waitUntil(10_000) { heard.isNotEmpty() })
        assertEquals("whistle", heard[0])
        assertEquals("高级检测器", manager.getCurrentMode())
    }

    @Test
    fun stopDetection_stopsReadingTheMicrophone_alsoAfterAReinitOrAModeChange() {
        manager.initDetectors()
        manager.startDetection()
        assertTrue(Device.waitUntil { Device.reads.get() > 2 })
        manager.stopDetection()
        // The first 100 ms lets a read already in progress finish. After 300 ms more, the read
        // count must not have grown.
        Device.listen(100)
        val reads = Device.reads.get()
        Device.listen(300)
        assertEquals(reads, Device.reads.get())

        manager.startDetection()
        // Calling initDetectors while detection runs must not leave the old detectors reading
        // after stopDetection.
        manager.initDetectors()
        manager.stopDetection()
        assertFalse(Device.isReading())
        manager.startDetection()
        // Changing the clap detector while running must not leave the old detector reading either.
        manager.setUseClapApi2(false)
        manager.stopDetection()
        assertFalse(Device.isReading())
    }
}
