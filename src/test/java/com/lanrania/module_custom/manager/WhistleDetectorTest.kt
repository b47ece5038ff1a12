/*
 * Checks WhistleDetector with a whistle threshold of 0.15 against sound from the Device test
 * microphone, recording the frequency of each report. The whistle must be found within 8 Hz of
 * 1200 Hz. Silence, a 3000 Hz tone and an in-band tone under a louder one must give no report.
 */
package com.lanrania.module_custom.manager

import com.lanrania.testing.Device
import com.lanrania.testing.silence
import com.lanrania.testing.tone
import com.lanrania.testing.whistle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhistleDetectorTest {
    private val frequencies = mutableListOf<Double>()
    private val detector = WhistleDetector().apply {
        setWhistleThreshold(0.15)
        setOnWhistleDetectedListener(object : WhistleDetector.OnWhistleDetectedListener {
            override fun onWhistleDetected(frequency: Double, confidence: Double) {
                frequencies += frequency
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
    fun whistle_isDetectedAtItsFrequency() {
        Device.sound = whistle
        detector.startDetection()
        assertTrue(Device.waitUntil(10_000) { frequencies.isNotEmpty() })
        // The 8 Hz tolerance allows for the frequency resolution of the detector's transform.
        assertEquals(1200.0, frequencies[0], 8.0)
    }

    @Test
    fun silenceAToneOutsideTheBand_andOneInItUnderALouderOne_areNoWhistle() {
        detector.startDetection()
        // tone returns a function of time, so two tones are added sample by sample. The 1200 Hz
        // tone at 0.3 lies under a louder 600 Hz tone at 0.6, and must not count as a whistle.
        Device.hear(silence, tone(3000.0, 0.5), { t -> tone(600.0, 0.6)(t) + tone(1200.0, 0.3)(t) })
        assertTrue(frequencies.isEmpty())
    }

    @Test
    fun stopAndStartWhileTheOldJobIsStillReading_keepsReading() {
        // Its transform takes about half a second a buffer here.
        assertTrue(Device.keepsReadingAfterARestartMidRead(detector::startDetection, detector::stopDetection, 1500))
    }
}
