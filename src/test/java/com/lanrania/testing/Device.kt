/*
 * Plays the device's part in the Robolectric tests, and runs the main looper in real time so that
 * detectors reading on their own threads make progress. Microphone state lives in this object and
 * is shared by all tests, so installMicrophone resets it before installing the source. hear,
 * listen, isReading and waitUntil measure progress by the reads counter.
 * keepsReadingAfterARestartMidRead uses readGate and readsHeld to hold one read while a detector
 * restarts.
 */
package com.lanrania.testing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import com.lanrania.module_custom.manager.SettingsManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import java.time.Duration
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Robolectric as the device: microphone samples, a back camera with a flash, an accelerometer,
 * a media player that accepts every source, and the main looper.
 */
object Device {
    /** What the microphone hears, in -1..1, at t seconds from the start of each recording. */
    @Volatile
    var sound: (Double) -> Double = silence

    /** Buffers read from the microphone, and the sample rate of the last read. */
    val reads = AtomicInteger()

    /**
     * Zero until the first buffer is read.
     */
    @Volatile
    var sampleRate = 0

    /**
     * While set, every read releases a permit and then waits up to 10 s on this latch; the wait's
     * result is ignored, so a read goes on after the timeout.
     */
    @Volatile
    private var readGate: CountDownLatch? = null
    private val readsHeld = Semaphore(0)

    fun installMicrophone() {
        sound = silence
        reads.set(0)
        readGate = null
        // Drops permits left from earlier tests, so that tryAcquire waits for a new read.
        readsHeld.drainPermits()
        ShadowAudioRecord.setSourceProvider { record ->
            var sample = 0L
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(
                    audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean
                ): Int {
                    readGate?.let { readsHeld.release(); it.await(10, TimeUnit.SECONDS) }
                    // Read once, so every sample of a buffer comes from the same sound even if
                    // hear switches it meanwhile.
                    val current = sound
                    for (i in 0 until sizeInShorts) {
                        // Index over rate gives seconds: at 8000 Hz, sample 4000 is t = 0.5 s.
                        // Then the value is clamped and scaled, so 0.5 becomes 16383.
                        val value = current(sample++.toDouble() / record.sampleRate).coerceIn(-1.0, 1.0)
                        audioData[offsetInShorts + i] = (value * Short.MAX_VALUE).toInt().toShort()
                    }
                    sampleRate = record.sampleRate
                    reads.incrementAndGet()
                    return sizeInShorts
                }
            }
        }
    }

    /**
     * Starts a detector, then stops and restarts it while its first job waits inside a read, and
     * lets that read go on: whether the microphone is still read afterwards (see isReading).
     */
    fun keepsReadingAfterARestartMidRead(start: () -> Unit, stop: () -> Unit, millis: Long = 300): Boolean {
        start()
        val gate = CountDownLatch(1)
        readGate = gate
        // Throws IllegalStateException if the started detector reaches no read within 10 s.
        check(readsHeld.tryAcquire(10, TimeUnit.SECONDS))
        stop()
        start()
        // Cleared before the held read is let go, so the restarted job's reads are not held.
        readGate = null
        gate.countDown()
        return isReading(millis)
    }

    fun addFlashCamera(context: Context) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    fun torchOn(context: Context): Boolean =
        shadowOf(context.getSystemService(CameraManager::class.java)).getTorchMode("0") == true

    fun addAccelerometer(context: Context): Sensor {
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(context.getSystemService(SensorManager::class.java)).addSensor(sensor)
        return sensor
    }

    /** Sends an acceleration of strength m/s² on top of gravity to the accelerometer's listeners. */
    fun accelerate(context: Context, strength: Float) {
        val sensorManager = context.getSystemService(SensorManager::class.java)!!
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
        val event = SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(floatArrayOf(0f, 0f, SensorManager.GRAVITY_EARTH + strength)).build()
        shadowOf(sensorManager).sendSensorEventToListeners(event)
    }

    /**
     * Answers the activity's pending permission request the way the system does, granting or
     * refusing all that it asks for.
     */
    fun answerPermissionRequest(activity: Activity, granted: Boolean) {
        // Takes the permission request that the activity started for a result; it must have been
        // started, or this throws.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(EXTRA_PERMISSION_NAMES)!!
        // Granting updates the shadow application so that later permission checks pass; a refusal
        // leaves the permissions as they were.
        if (granted) shadowOf(activity.application).grantPermissions(*names)
        val results = IntArray(names.size) {
            if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        shadowOf(activity).receiveResult(
            request, Activity.RESULT_OK,
            Intent().putExtra(EXTRA_PERMISSION_NAMES, names).putExtra(EXTRA_PERMISSION_RESULTS, results)
        )
        idle()
    }

    private const val EXTRA_PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    private const val EXTRA_PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

    fun acceptMedia() {
        // Every data source gets a duration of 600 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600, 0) }
    }

    fun idle(millis: Long = 0) {
        // Advances the main looper's clock by millis and runs what falls due; 0 runs only what is
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main looper until condition holds, for at most timeoutMillis of real time. */
    fun waitUntil(timeoutMillis: Long = 5000, condition: () -> Boolean): Boolean {
        // The deadline is real time, not looper time, because the detectors read on their own
        // threads.
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        idle()
        return condition()
    }

    /** Lets the microphone hear each sound for reads buffers. */
    fun hear(vararg sounds: (Double) -> Double, reads: Int = 3) {
        for (each in sounds) {
            sound = each
            val before = this.reads.get()
            // The reads parameter shadows the counter, hence this.reads; check throws if the
            // buffers are not read within 10 s.
            check(waitUntil(10_000) { this.reads.get() >= before + reads })
        }
    }

    /** Runs the main looper for millis of real time, while the detectors read on their threads. */
    fun listen(millis: Long) {
        waitUntil(millis) { false }
    }

    /** Whether the microphone is still read: more buffers in millis, after as long to settle. */
    fun isReading(millis: Long = 300): Boolean {
        // The first period lets a stopping detector settle; only reads in the second period count.
        listen(millis)
        val before = reads.get()
        listen(millis)
        return reads.get() > before
    }

    /**
     * SettingsManager is a process-wide singleton, while Robolectric gives each test a new
     * application: forget the instance so that it reads the new application's settings.
     */
    fun forgetSettings() {
        SettingsManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** A time zone where it is now about noon, far from the midnight that the free window counts from. */
    fun useNoonTimeZone() {
        // Hours since the epoch, modulo 24, give the UTC hour. At 15 UTC the offset is -3, giving
        // GMT-03:00, where it is 12.
        val utcHour = (System.currentTimeMillis() / 3_600_000 % 24).toInt()
        val offset = 12 - utcHour
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)))
    }
}

val silence: (Double) -> Double = { 0.0 }

fun tone(hertz: Double, amplitude: Double): (Double) -> Double = { t -> amplitude * sin(2 * PI * hertz * t) }

/** A clap for the spectral detectors: strong low, middle and high parts. */
val clap: (Double) -> Double = { t -> tone(300.0, 0.18)(t) + tone(800.0, 0.6)(t) + tone(3000.0, 0.27)(t) }

/** A broadband clap: tones every 25 Hz from 200 Hz to 4 kHz, weaker as they rise, none strong alone. */
val broadbandClap: (Double) -> Double = { t -> (8..160).sumOf { i -> 0.25 / sqrt(i.toDouble()) * sin(2 * PI * 25 * i * t + i * i) } }

/** Claps for the energy detector: a clap of 0.1 s in every second. */
val clapBursts: (Double) -> Double = { t -> if (t % 1.0 < 0.1) clap(t) else 0.0 }

/** A whistle: one tone in 1.0–1.5 kHz. */
val whistle: (Double) -> Double = tone(1200.0, 0.5)
