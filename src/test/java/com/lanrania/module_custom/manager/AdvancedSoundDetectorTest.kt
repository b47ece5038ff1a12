/*
 * Drives AdvancedSoundDetector with sound from the Device test microphone and records, in order,
 * which kind of event its listener reports. The whistle and clap thresholds are set once when the
 * field is built. Each test installs the microphone before detection starts and releases the
 * detector afterwards, so no recording outlives a test.
 */
package com.lanrania.module_custom.manager

import com.lanrania.testing.Device
import com.lanrania.testing.broadbandClap
import com.lanrania.testing.clap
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
class AdvancedSoundDetectorTest {
    private val heard = mutableListOf<String>()
    private val detector = AdvancedSoundDetector().apply {
        setWhistleThreshold(0.15)
        setClapThreshold(0.25)
        setOnSoundDetectedListener(object : AdvancedSoundDetector.OnSoundDetectedListener {
            override fun onWhistleDetected(frequency: Double, confidence: Double) {
                heard += "whistle"
            }

            override fun onClapDetected(confidence: Double) {
                heard += "clap"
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
    fun whistleAndClap_areToldApart() {
        Device.sound = whistle
        detector.startDetection()
        // The first event must come while only the whistle plays. heard[0] is checked only after
        // the sound has switched to a clap and that clap has been reported too.
        assertTrue(Device.waitUntil(10_000) { heard.isNotEmpty() })
        Device.sound = clap
        assertTrue(Device.waitUntil(10_000) { "clap" in heard })
        assertEquals("whistle", heard[0])
        heard.clear()
        // A broadband clap must also be reported as a clap, not only the clap sound used just
        // before it.
        Device.sound = broadbandClap
        assertTrue(Device.waitUntil(10_000) { "clap" in heard })
    }

    @Test
    fun silenceAndAToneOutsideBothBands_areNothing() {
        detector.startDetection()
        // Device.hear plays each sound in turn. The test name places a 3000 Hz tone outside both
        // the whistle band and the clap band.
        Device.hear(silence, tone(3000.0, 0.5))
        assertTrue(heard.isEmpty())
    }

    /**
     * The 1500 passed to the helper gives this detector's slow transform room. The other
     * detectors' tests use the helper's default.
     */
    @Test
    fun stopAndStartWhileTheOldJobIsStillReading_keepsReading() {
        // Its transform takes about half a second a buffer here.
        assertTrue(Device.keepsReadingAfterARestartMidRead(detector::startDetection, detector::stopDetection, 1500))
    }
}
