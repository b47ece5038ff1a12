/*
 * Drives ClapDetector with sound from the Device test microphone, with a clap threshold of 0.25,
 * and keeps every reported confidence. The tests cover a tonal clap and a broadband clap as
 * positives, silence and a single-band whistle as negatives, and a restart while the old job is
 * still reading.
 */
package com.lanrania.module_custom.manager

import com.lanrania.testing.Device
import com.lanrania.testing.broadbandClap
import com.lanrania.testing.clap
import com.lanrania.testing.silence
import com.lanrania.testing.whistle
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClapDetectorTest {
    private val claps = mutableListOf<Double>()
    private val detector = ClapDetector().apply {
        setClapThreshold(0.25)
        setOnClapDetectedListener(object : ClapDetector.OnClapDetectedListener {
            override fun onClapDetected(confidence: Double) {
                claps += confidence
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
    fun clap_toneOrBroadband_isDetected() {
        Device.sound = clap
        detector.startDetection()
        assertTrue(Device.waitUntil(10_000) { claps.isNotEmpty() })
        // The reported confidence must be above the 0.25 threshold set on the detector.
        assertTrue(claps[0] > 0.25)
        claps.clear()
        Device.sound = broadbandClap
        assertTrue(Device.waitUntil(10_000) { claps.isNotEmpty() })
    }

    @Test
    fun silenceAndAToneOfOneBand_areNoClap() {
        detector.startDetection()
        // The test name takes the whistle as a tone of one band, which must not count as a clap.
        Device.hear(silence, whistle)
        assertTrue(claps.isEmpty())
    }

    /**
     * The 1500 widens the helper's wait for this detector's slow transform.
     */
    @Test
    fun stopAndStartWhileTheOldJobIsStillReading_keepsReading() {
        // Its transform takes about half a second a buffer here.
        assertTrue(Device.keepsReadingAfterARestartMidRead(detector::startDetection, detector::stopDetection, 1500))
    }
}
