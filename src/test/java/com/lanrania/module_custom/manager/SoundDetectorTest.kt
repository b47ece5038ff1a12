/*
 * Checks SoundDetector against the Device test microphone: a 440 Hz tone at amplitude 0.7 must be
 * reported, while silence and the same tone at 0.3 must not. Each report adds to a counter, and
 * the detector is released after every test.
 */
package com.lanrania.module_custom.manager

import com.lanrania.testing.Device
import com.lanrania.testing.silence
import com.lanrania.testing.tone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoundDetectorTest {
    private var sounds = 0
    private val detector = SoundDetector().apply {
        setOnSoundDetectedListener(object : SoundDetector.OnSoundDetectedListener {
            override fun onSoundDetected() {
                sounds++
            }
        })
    }

    @Before
    fun setUp() {
        Device.installMicrophone()
    }

    @After
    fun tearDown() {
        detector.release()
    }

    @Test
    fun soundOverTheThreshold_isDetected() {
        Device.sound = tone(440.0, 0.7)
        detector.startDetection()
        assertTrue(Device.waitUntil { sounds > 0 })
    }

    @Test
    fun silenceAndAQuietSound_areNothing() {
        detector.startDetection()
        // The same 440 Hz tone at 0.3 must stay under the threshold that 0.7 crosses. Each sound
        // plays for five reads.
        Device.hear(silence, tone(440.0, 0.3), reads = 5)
        assertEquals(0, sounds)
    }

    @Test
    fun stopAndStartWhileTheOldJobIsStillReading_keepsReading() {
        // The helper's default timeout is enough for this detector's short reads.
        assertTrue(Device.keepsReadingAfterARestartMidRead(detector::startDetection, detector::stopDetection))
    }
}
