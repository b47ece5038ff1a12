/*
 * Checks SharedAudioManager, which reads the microphone once and hands each buffer to its
 * registered clap and whistle listeners. Recording needs a listener before startRecording. The
 * tests check that every read reaches each listener exactly once, and that a duplicate
 * registration is ignored. They also check that registering during hand-out does not stop the
 * recording, and that a restart mid-read keeps reading.
 */
package com.lanrania.module_custom.manager

import com.lanrania.testing.Device
import com.lanrania.testing.whistle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class SharedAudioManagerTest {
    private val manager = SharedAudioManager()

    @Before
    fun setUp() {
        Device.installMicrophone()
    }

    @After
    fun tearDown() {
        manager.release()
    }

    @Test
    fun startRecording_handsEveryReadBufferToEachListenerOnce() {
        // Atomic counters, because the listeners run on the recording thread while the test thread
        // reads the counts.
        val clapBuffers = AtomicInteger()
        val whistleBuffers = AtomicInteger()
        val clapListener = object : SharedAudioManager.ClapDetectionListener {
            override fun onAudioData(buffer: ShortArray, readSize: Int) {
                // A buffer counts only if a sample within readSize is non-zero, so the whistle
                // samples must arrive intact.
                if (buffer.take(readSize).any { it != 0.toShort() }) clapBuffers.incrementAndGet()
            }
        }
        manager.registerClapDetector(clapListener)
        // The same clap listener is registered twice, but the counts below show it must receive
        // each buffer only once.
        manager.registerClapDetector(clapListener)
        manager.registerWhistleDetector(object : SharedAudioManager.WhistleDetectionListener {
            override fun onAudioData(buffer: ShortArray, readSize: Int) {
                whistleBuffers.incrementAndGet()
            }
        })
        Device.sound = whistle
        manager.startRecording()
        assertTrue(Device.waitUntil { Device.reads.get() >= 5 })
        manager.stopRecording()
        // The 100 ms pause lets a read already in progress finish. Each listener's count must then
        // equal the total number of reads.
        Device.listen(100)
        assertEquals(Device.reads.get(), clapBuffers.get())
        assertEquals(Device.reads.get(), whistleBuffers.get())
    }

    private fun listener(onData: () -> Unit = {}) = object : SharedAudioManager.ClapDetectionListener {
        override fun onAudioData(buffer: ShortArray, readSize: Int) = onData()
    }

    @Test
    fun stopAndStartWhileTheOldJobIsStillReading_keepsReading() {
        manager.registerClapDetector(listener())
        assertTrue(Device.keepsReadingAfterARestartMidRead(manager::startRecording, manager::stopRecording))
    }

    @Test
    fun aListenerRegisteredWhileABufferIsHandedOut_keepsTheRecordingGoing() {
        // The first listener blocks inside onAudioData until a second listener has been
        // registered. This forces the registration to happen while buffers are being handed out.
        val handingOut = CountDownLatch(1)
        val registered = CountDownLatch(1)
        manager.registerClapDetector(listener {
            handingOut.countDown()
            // The one-second timeout keeps the recording thread from hanging if the test fails
            // before the release.
            registered.await(1, TimeUnit.SECONDS)
        })
        manager.startRecording()
        assertTrue(handingOut.await(5, TimeUnit.SECONDS))
        manager.registerClapDetector(listener())
        registered.countDown()
        assertTrue(Device.isReading())
    }

    @Test
    fun startRecording_withoutAListener_doesNotRecord() {
        // With no listener registered, startRecording makes no reads, and the status text shows
        // the recording flag as false.
        manager.startRecording()
        Device.listen(200)
        assertEquals(0, Device.reads.get())
        assertTrue(manager.getStatus().contains("录制状态: false"))
    }
}
