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
        assertEquals(1200.0, frequencies[0], 8.0)
    }

    @Test
    fun silenceAndAToneOutsideTheBand_areNoWhistle() {
        detector.startDetection()
        Device.hear(silence, tone(3000.0, 0.5))
        assertTrue(frequencies.isEmpty())
    }
}
