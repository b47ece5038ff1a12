/*
 * Drives ClapApi2Detector with sound from the Device test microphone, set up with the same
 * sensitivity and clap intervals as its real caller. The tests check three things: a clap is
 * delivered on the main thread, and a second one is held back for five seconds while the
 * microphone is still read. Claps within that time are folded into a sequence, which is reported
 * only once the sound stops.
 */
package com.lanrania.module_custom.manager

import android.os.Looper
import com.lanrania.testing.Device
import com.lanrania.testing.clap
import com.lanrania.testing.clapBursts
import com.lanrania.testing.silence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClapApi2DetectorTest {
    private val claps = mutableListOf<Boolean>()
    /**
     * Holds the sequenceCount of each onClapSequenceDetected call, in order.
     */
    private val sequences = mutableListOf<Int>()

    // Set up as SoundDetectionManager sets it up; each entry tells whether it came on the main thread.
    private val detector = ClapApi2Detector().apply {
        setSensitivity(0.85f)
        setMinClapInterval(150L)
        setMaxClapInterval(2500L)
        setOnClapDetectedListener(object : ClapApi2Detector.OnClapDetectedListener {
            override fun onClapDetected(confidence: Float, clapCount: Int) {
                claps += Looper.myLooper() == Looper.getMainLooper()
            }

            override fun onClapSequenceDetected(sequenceCount: Int) {
                sequences += sequenceCount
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
    fun clap_isDeliveredOnTheMainThread_andNotAgainWithinFiveSeconds() {
        Device.sound = clapBursts
        detector.startDetection()
        // The wait uses the helper's default timeout. Afterwards the list must hold exactly one
        // true, so the clap was posted to the main looper.
        assertTrue(Device.waitUntil { claps.isNotEmpty() })
        assertEquals(listOf(true), claps)

        // The reads are counted across one second of clapping. More than ten new reads show the
        // loop kept running, so the single clap comes from the hold-off and not from a stalled
        // read.
        val reads = Device.reads.get()
        Device.listen(1000)
        assertTrue(Device.reads.get() > reads + 10)
        assertEquals(1, claps.size)
    }

    @Test
    fun clapSequence_isDeliveredWhenItEnds_fiveSecondsAfterTheLastDeliveredClap() {
        // After one delivered clap, 3 s of silence and 0.4 s of clapping both fall within five
        // seconds of it. The later claps join the sequence without a second onClapDetected, and
        // the sequence is reported after the sound goes quiet.
        Device.sound = clap
        detector.startDetection()
        assertTrue(Device.waitUntil { claps.isNotEmpty() })
        Device.sound = silence
        Device.listen(3000)
        Device.sound = clap
        Device.listen(400)
        Device.sound = silence
        assertTrue(Device.waitUntil { sequences.isNotEmpty() })
        // A count above one shows the later claps were added to the first.
        assertTrue(sequences[0] > 1)
        assertEquals(1, claps.size)
    }

    @Test
    fun silence_isNoClap() {
        detector.startDetection()
        // Silence is fed for ten microphone reads before the list is checked.
        Device.hear(silence, reads = 10)
        assertTrue(claps.isEmpty())
    }

    @Test
    fun stopAndStartWhileTheOldJobIsStillReading_keepsReading() {
        assertTrue(Device.keepsReadingAfterARestartMidRead(detector::startDetection, detector::stopDetection))
    }
}
