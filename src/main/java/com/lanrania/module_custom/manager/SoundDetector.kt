/*
 * Captures 16 kHz mono 16-bit PCM from the microphone and tells a listener when a loud, sharp
 * sound arrives. startDetection opens an AudioRecord and launches a loop on the IO scope; the loop
 * reads a buffer, computes its RMS and peak, and calls the listener on the main thread when both
 * are high enough. The loop and stopDetection share isRecording and audioRecord. stopDetection
 * stops and frees the recorder so detection can start again, while release also cancels the scope
 * for good.
 */
package com.lanrania.module_custom.manager

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.blankj.utilcode.util.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 声音检测管理器
 */
class SoundDetector {

    /**
     * Its callback runs on the main thread.
     */
    interface OnSoundDetectedListener {
        fun onSoundDetected()
    }

    private var listener: OnSoundDetectedListener? = null
    private var audioRecord: AudioRecord? = null
    private var isRecording = false
    private var detectionJob: Job? = null
    /**
     * Compared with the RMS of each read, and read again on every pass, so a new value set while
     * detecting applies to the next buffer.
     */
    private var soundThreshold = 8000

    // 音频采集配置
    private val sampleRate = 16000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    private val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
    /**
     * This one scope serves every start and stop cycle; only release cancels it, and launches made
     * after that never run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun setOnSoundDetectedListener(listener: OnSoundDetectedListener) {
        this.listener = listener
    }

    fun setSoundThreshold(threshold: Int) {
        this.soundThreshold = threshold
    }

    fun startDetection() {
        // A second call while recording does nothing, so only one loop ever reads the recorder.
        if (isRecording) return
        try {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize
            )
            // isRecording is still false here, so a later call can try again.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                LogUtils.e("AudioRecord初始化失败")
                audioRecord?.release()
                audioRecord = null
                return
            }
            audioRecord?.startRecording()
            isRecording = true

            detectionJob = scope.launch {
                try {
                    val buffer = ShortArray(bufferSize)

                    var lastTriggerTime = 0L
                    val DEBOUNCE_MS = 800L   // 两次触发最小间隔

                    // stopDetection clears isRecording first, so the loop exits at its next check.
                    while (isRecording && audioRecord != null) {
                        if (audioRecord?.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                            LogUtils.w("录制状态异常，停止检测")
                            break
                        }

                        // A null recorder gives 0, which skips the analysis for this pass.
                        val readSize = audioRecord?.read(buffer, 0, bufferSize) ?: 0
                        if (readSize > 0) {
                            var sum = 0L
                            var peak = 0

                            for (i in 0 until readSize) {
                                val sample = abs(buffer[i].toInt())
                                // Even the largest magnitude, 32768, squares to 1073741824, which
                                // fits in an Int before it is added to the Long.
                                sum += sample * sample
                                if (sample > peak) peak = sample
                            }

                            // Samples 3000 and -4000 give sqrt((9000000 + 16000000) / 2) ≈ 3536
                            // with a peak of 4000, so that buffer does not trigger.
                            val rms = sqrt(sum.toDouble() / readSize)

                            val isStrongImpact = peak > 15000      // 峰值够高
                            val isAboveThreshold = rms > soundThreshold

                            // Both must hold: a peak above 15000 and, by default, an RMS above
                            // 8000.
                            if (isStrongImpact && isAboveThreshold) {
                                val now = System.currentTimeMillis()
                                // After a trigger at 1000 ms, the next one can fire only once now
                                // passes 1800 ms.
                                if (now - lastTriggerTime > DEBOUNCE_MS) {
                                    LogUtils.d("声音检测触发 - RMS: ${rms.toInt()}, Peak: $peak")
                                    withContext(Dispatchers.Main) {
                                        listener?.onSoundDetected()
                                    }
                                    lastTriggerTime = now
                                }
                            }
                        }

                        // delay is a suspension point, so a cancel from stopDetection ends the
                        // loop here.
                        delay(50)  // 每50毫秒检测一次
                    }
                } catch (e: SecurityException) {
                    LogUtils.e("录音权限被拒绝: ${e.message}")
                    withContext(Dispatchers.Main) {
                    }
                } catch (e: Exception) {
                    LogUtils.e("声音检测异常: ${e.message}")
                } finally {
                    // The recorder is stopped and released whether the loop breaks or throws. A
                    // job cancelled by stopDetection leaves that to it, so a restart right after
                    // is not stopped.
                    if (isActive) stopDetection()
                }
            }
        } catch (e: Exception) {
            LogUtils.e("启动声音检测失败: ${e.message}")
            // Frees a recorder that was created but failed to start.
            stopDetection()
        }
    }

    fun stopDetection() {
        // The flag is cleared and the job cancelled before the recorder is released, so the loop
        // does not read from a freed recorder.
        isRecording = false
        detectionJob?.cancel()
        detectionJob = null
        try {
            audioRecord?.let {
                if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    it.stop()
                }
                it.release()
            }
            audioRecord = null
        } catch (e: Exception) {
            LogUtils.e("停止声音检测异常: ${e.message}")
        }
    }

    fun release() {
        stopDetection()
        scope.cancel()
    }
}
