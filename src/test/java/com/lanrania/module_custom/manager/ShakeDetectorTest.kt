/*
 * Checks ShakeDetector against an accelerometer installed through Device. Each listener call adds
 * to a counter, so the tests can check how often a shake is told. A push of 15 must count once per
 * 500 ms, while a push of 11 counts nothing, and nothing counts after stop.
 */
package com.lanrania.module_custom.manager

import com.lanrania.testing.Device
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShakeDetectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private var shakes = 0

    @Before
    fun setUp() {
        Device.addAccelerometer(app)
    }

    /**
     * Builds the detector, attaches the counting listener and starts it before any acceleration is
     * sent.
     */
    private fun detector() = ShakeDetector(app).apply {
        setOnShakeListener(object : ShakeDetector.OnShakeListener {
            override fun onShake() {
                shakes++
            }
        })
        start()
    }

    @Test
    fun shakePastTheThreshold_isToldOncePer500ms() {
        detector()
        // The second push comes straight after the first, inside the 500 ms window, so it is not
        // counted.
        Device.accelerate(app, 15f)
        Device.accelerate(app, 15f)
        assertEquals(1, shakes)
        // Real time is slept here, not the Robolectric clock, to get past the 500 ms window.
        Thread.sleep(550)
        Device.accelerate(app, 15f)
        assertEquals(2, shakes)
    }

    @Test
    fun belowTheThresholdOrAfterStop_nothingIsTold() {
        val detector = detector()
        // A push of 11 is under the threshold the test name refers to, so nothing is counted.
        Device.accelerate(app, 11f)
        assertEquals(0, shakes)
        detector.stop()
        Device.accelerate(app, 15f)
        assertEquals(0, shakes)
    }
}
