/*
 * Listens to the microphone in mono 16-bit PCM and reports whistles and claps to a listener.
 * startDetection opens an AudioRecord and launches an IO coroutine. About every 50 ms that
 * coroutine reads a buffer, scales and windows it, builds a magnitude spectrum with a direct DFT,
 * and classifies it by dominant frequency and band energy ratios. The recorder, the job and the
 * isRecording flag are shared between the calling thread and that coroutine, and stopDetection
 * clears all three.
 */
package com.lanrania.module_custom.manager

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.blankj.utilcode.util.LogUtils
import kotlinx.coroutines.*
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class AdvancedSoundDetector {

    private var audioRecord: AudioRecord? = null
    private var detectionJob: Job? = null
    private var isRecording = false
    private var listener: OnSoundDetectedListener? = null

    /**
     * With the smallest buffer of 1024 samples, each spectrum bin spans 8192 / 1024 = 8 Hz, and
     * the highest kept bin, 511, sits at 4088 Hz.
     */
    private val sampleRate = 8192 // 采样率8192Hz，提供更佳频率分辨率
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT

    /**
     * startDetection recomputes this before each recording; it sets the read size, the DFT length
     * and therefore the bin width.
     */
    private var bufferSize = 1024
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 阈值 - 根据实际情况可调
    private var whistleThreshold = 0.15  // 口哨阈值，值越低越灵敏
    private var clapThreshold = 0.25     // 拍手阈值，值越低越灵敏

    // 噪声基准
    private var noiseFloor = 0.05

    // 频率范围定义 (Hz)
    private val whistleFreqMin = 1000.0
    /**
     * With 8 Hz bins the whistle band covers bins 125 to 187, because 1500 / 8 = 187.5 truncates
     * to 187.
     */
    private val whistleFreqMax = 1500.0
    private val clapFreqMin = 200.0
    /**
     * This is the upper edge of the high clap band; with 8 Hz bins, bins 4008 to 4088 Hz count
     * toward total energy but toward no band.
     */
    private val clapFreqMax = 4000.0

    /**
     * Callbacks run on Dispatchers.Main, at most one per detection interval, and a whistle takes
     * precedence over a clap.
     */
    interface OnSoundDetectedListener {
        fun onWhistleDetected(frequency: Double, confidence: Double)
        fun onClapDetected(confidence: Double)
    }

    fun setOnSoundDetectedListener(listener: OnSoundDetectedListener) {
        this.listener = listener
    }

    /**
     * Thresholds are read on every analysis, so a new value applies from the next buffer without a
     * restart.
     */
    fun setWhistleThreshold(threshold: Double) {
        whistleThreshold = threshold
    }

    fun setClapThreshold(threshold: Double) {
        clapThreshold = threshold
    }

    fun startDetection() {
        if (isRecording) {
            LogUtils.d("AdvancedSoundDetector: 检测已在运行中")
            return
        }

        LogUtils.d("AdvancedSoundDetector: 开始启动检测")

        try {
            // getMinBufferSize returns a negative error code for unsupported parameters, and maxOf
            // then gives 1024, so the buffer is never below 1024 samples.
            val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)

            // bufferSize取2的幂次方
            bufferSize = findNextPowerOfTwo(maxOf(minBufferSize, 1024))

            LogUtils.d("AdvancedSoundDetector: 音频参数 - 采样率:$sampleRate, 缓冲区:$bufferSize, 最小缓冲区:$minBufferSize")

            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            )

            // A failed initialization releases the object and returns with isRecording still
            // false, so a later startDetection can try again.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                LogUtils.e("AdvancedSoundDetector: AudioRecord初始化失败，状态: ${audioRecord?.state}")
                audioRecord?.release()
                audioRecord = null
                return
            }

            audioRecord?.startRecording()
            isRecording = true
            LogUtils.d("AdvancedSoundDetector: AudioRecord启动成功，开始检测循环")

            detectionJob = scope.launch {
                try {
                    val audioData = ShortArray(bufferSize)
                    var lastDetectionTime = 0L
                    val minDetectionInterval = 300L

                    // The loop exits when stopDetection clears the flag or the recorder, or when
                    // the recorder leaves the recording state.
                    while (isRecording && audioRecord != null) {
                        if (audioRecord?.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                            LogUtils.w("录制状态异常，停止检测")
                            break
                        }

                        // A null recorder gives 0, and a negative error code from read also fails
                        // the check below; both cases only log and retry after the delay.
                        val readSize = audioRecord?.read(audioData, 0, bufferSize) ?: 0
                        if (readSize > 0) {
                            val currentTime = System.currentTimeMillis()
                            // The interval is measured from the last detection, not the last
                            // analysis. Every buffer is analysed until a hit, and buffers read in
                            // the following 300 ms are discarded.
                            if (currentTime - lastDetectionTime > minDetectionInterval) {
                                // 使用FFT分析频谱
                                val analysisResult = analyzeAudioWithFFT(audioData, readSize)
                                LogUtils.d("AdvancedSoundDetector: 分析结果 - 主频率:${analysisResult.dominantFreq}Hz, 口哨置信度:${analysisResult.whistleConfidence}, 拍手置信度:${analysisResult.clapConfidence}")

                                // Branch order gives a whistle priority, so a buffer that passes
                                // both tests reports only the whistle.
                                when {
                                    analysisResult.isWhistle -> {
                                        lastDetectionTime = currentTime
                                        LogUtils.d("✅ 检测到口哨声 - 频率: ${analysisResult.dominantFreq}Hz, 置信度: ${analysisResult.whistleConfidence}")
                                        // withContext suspends the loop until the listener
                                        // returns, so a slow callback delays the next read.
                                        withContext(Dispatchers.Main) {
                                            listener?.onWhistleDetected(analysisResult.dominantFreq, analysisResult.whistleConfidence)
                                        }
                                    }
                                    analysisResult.isClap -> {
                                        lastDetectionTime = currentTime
                                        LogUtils.d("✅ 检测到拍手声 - 置信度: ${analysisResult.clapConfidence}")
                                        withContext(Dispatchers.Main) {
                                            listener?.onClapDetected(analysisResult.clapConfidence)
                                        }
                                    }
                                    else -> {
                                        // 偶尔打印分析结果用于调试
                                        if (currentTime % 3000 < minDetectionInterval) {
                                            // currentTime % 3000 < 300 holds for the first 300 ms
                                            // of each 3-second wall-clock window, so only buffers
                                            // landing there are logged.
                                            LogUtils.d("AdvancedSoundDetector: 未检测到目标声音 - 主频率:${analysisResult.dominantFreq}Hz")
                                        }
                                    }
                                }
                            }
                        } else {
                            LogUtils.w("AdvancedSoundDetector: 读取音频数据失败，readSize: $readSize")
                        }
                        // The delay paces the loop and gives cancellation a suspension point,
                        // because the blocking read does not react to cancel.
                        delay(50)
                    }
                } catch (e: SecurityException) {
                    LogUtils.e("录音权限被拒绝: ${e.message}")
                } catch (e: Exception) {
                    LogUtils.e("声音检测异常: ${e.message}")
                } finally {
                    // Runs on the IO thread after any exit from the loop, so the recorder is
                    // stopped and released even when a read throws. A job cancelled by
                    // stopDetection leaves that to it, so a restart right after is not stopped.
                    if (isActive) stopDetection()
                }
            }

        } catch (e: Exception) {
            LogUtils.e("启动声音检测失败: ${e.message}")
            // Failures in the constructor or in startRecording land here, and stopDetection
            // releases whatever was created and resets the flag.
            stopDetection()
        }
    }

    /**
     * 使用FFT进行频谱分析
     */
    private fun analyzeAudioWithFFT(audioData: ShortArray, readSize: Int): AudioAnalysisResult {
        // Any exception yields a default result with both flags false, so that buffer triggers no
        // callback.
        return try {
            // 1. 转换为double数组
            val samples = DoubleArray(bufferSize)
            val validSamples = minOf(readSize, bufferSize)

            for (i in 0 until validSamples) {
                samples[i] = audioData[i] / 32768.0
            }

            //  2. 应用汉明窗减少频谱泄漏
            applyHammingWindow(samples)

            //   3. 执行FFT - 逐频点计算离散傅里叶变换
            val magnitude = performFFT(samples)

            // 4. 分析频谱特征
            analyzeFrequencySpectrum(magnitude)

        } catch (e: Exception) {
            LogUtils.e("FFT分析异常: ${e.message}")
            AudioAnalysisResult()
        }
    }

    /**
     * 应用汉明窗函数减少频谱泄漏
     */
    private fun applyHammingWindow(data: DoubleArray) {
        val n = data.size
        for (i in data.indices) {
            // Weights run from 0.08 at both ends to 1.0 at the centre; n - 1 is at least 1023
            // here, so the divisor is never zero.
            val window = 0.54 - 0.46 * cos(2.0 * PI * i / (n - 1))
            data[i] *= window
        }
    }

    /**
     * 简单的离散傅里叶变换实现，返回各频点幅值
     */
    private fun performFFT(data: DoubleArray): DoubleArray {
        val n = data.size
        val magnitude = DoubleArray(n / 2)

        // 只处理需要的频率范围，提高效率
        val freqResolution = sampleRate.toDouble() / n
        for (k in 0 until n/2) {
            val frequency = k * freqResolution

            // 只分析100Hz-5000Hz范围内的频率
            if (frequency >= 100 && frequency <= 5000) {
                // Bins outside 100 to 5000 Hz stay 0.0, which with 8 Hz bins means bins 0 to 12.
                // Each computed bin costs n multiply-adds, about 500 × 1024 per buffer.
                var real = 0.0
                var imag = 0.0

                for (i in data.indices) {
                    val angle = -2.0 * PI * k * i / n
                    real += data[i] * cos(angle)
                    imag += data[i] * sin(angle)
                }

                // Dividing by n puts a sine of amplitude A at about A/2 in its bin, and the window
                // lowers that further.
                magnitude[k] = sqrt(real * real + imag * imag) / n
            }
        }

        return magnitude
    }

    /**
     * 分析频谱特征，区分口哨和拍手
     */
    private fun analyzeFrequencySpectrum(magnitude: DoubleArray): AudioAnalysisResult {
        val result = AudioAnalysisResult()
        // magnitude.size * 2 restores the DFT length, so this matches performFFT's bin width of 8
        // Hz for 1024 samples.
        val freqResolution = sampleRate.toDouble() / (magnitude.size * 2)

        // 1. 找到主导频率
        var maxMagnitude = 0.0
        var dominantFreqBin = 0
        var totalEnergy = 0.0

        // The strict > keeps the lowest bin on ties, and an all-zero spectrum leaves bin 0, so
        // dominantFreq is 0 Hz and the whistle test is skipped.
        for (i in magnitude.indices) {
            totalEnergy += magnitude[i]
            if (magnitude[i] > maxMagnitude) {
                maxMagnitude = magnitude[i]
                dominantFreqBin = i
            }
        }

        val dominantFreq = dominantFreqBin * freqResolution
        result.dominantFreq = dominantFreq

        // 2. 分析频谱能量分布
        // 口哨检测：只检测口哨特定频段
        if (dominantFreq in whistleFreqMin..whistleFreqMax) {
            // 只分析口哨频段的能量
            val whistleMinBin = (whistleFreqMin / freqResolution).toInt()
            // The lower bin also truncates, so bin 125 (1000 Hz) is included; the cap keeps the
            // upper index inside the array.
            val whistleMaxBin = minOf((whistleFreqMax / freqResolution).toInt(), magnitude.size - 1)

            var whistleEnergy = 0.0
            for (i in whistleMinBin..whistleMaxBin) {
                whistleEnergy += magnitude[i]
            }
            val whistleEnergyRatio = if (totalEnergy > 0) whistleEnergy / totalEnergy else 0.0
            // This is peak over mean bin magnitude, with the mean taken over all bins including
            // the zeroed ones. Example: a peak holding half of total T gives 0.5T / (T / 512) =
            // 256. With a band ratio of at least 0.5, confidence is at least 128.
            val whistleToneRatio = if (totalEnergy > 0) maxMagnitude / (totalEnergy / magnitude.size) else 0.0

            result.whistleConfidence = whistleEnergyRatio * whistleToneRatio
            result.isWhistle = result.whistleConfidence > whistleThreshold && maxMagnitude > noiseFloor
        }

        // 拍手检测：检查广谱特征（低频 <500Hz，中频 500-2000Hz，高频 2000-4000Hz）
        var lowFreqEnergy = 0.0
        var midFreqEnergy = 0.0
        var highFreqEnergy = 0.0
        for (i in magnitude.indices) {
            val frequency = i * freqResolution
            // Bins below 100 Hz are zero, so in effect the low band covers 104 to 496 Hz.
            if (frequency < 500.0) {
                lowFreqEnergy += magnitude[i]
            } else if (frequency < 2000.0) {
                midFreqEnergy += magnitude[i]
            } else if (frequency <= clapFreqMax) {
                highFreqEnergy += magnitude[i]
            }
        }

        //  3. 拍手特征：广谱能量分布
        val lowFreqRatio = if (totalEnergy > 0) lowFreqEnergy / totalEnergy else 0.0
        val midFreqRatio = if (totalEnergy > 0) midFreqEnergy / totalEnergy else 0.0
        val highFreqRatio = if (totalEnergy > 0) highFreqEnergy / totalEnergy  else 0.0

        // A clap spreads over many bins, where no single bin comes near 0.1, so its level is the
        // RMS of the windowed signal over all computed bins.
        val level = sqrt(2 * magnitude.sumOf { it * it })
        // Example: low 0.2, mid 0.4 and high 0.3 pass the gates. (0.4 + 0.3) × 1.5 = 1.05 caps to
        // 1.0, and a level of 0.2 gives a confidence of 0.4, above the default 0.25.
        result.clapConfidence = if (totalEnergy > 0 && lowFreqRatio > 0.1 && midFreqRatio > 0.2 && highFreqRatio > 0.15) {
            // The band factor is capped at 1.0 and then scaled by level / 0.5, so quiet broadband
            // sound stays low even with a good spread.
            min(1.0, (midFreqRatio + highFreqRatio) * 1.5) * (level / 0.5)
        } else {
            0.0
        }
        // The clap gate needs a level above twice noiseFloor (0.1 by default), stricter than the
        // whistle gate.
        result.isClap = result.clapConfidence > clapThreshold && level > noiseFloor * 2

        return result
    }

    /**
     * Clearing the flag first ends the loop at its next check. Repeat calls find null fields and
     * do nothing, and stop() runs only while recording, before release().
     */
    fun stopDetection() {
        isRecording = false
        detectionJob?.cancel()
        detectionJob = null

        try {
            audioRecord?.let { record ->
                if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop()
                }
                record.release()
            }
            audioRecord = null
        } catch (e: Exception) {
            LogUtils.e("停止声音检测异常: ${e.message}")
        }
    }

    /**
     * Cancelling the scope means coroutines launched from it later do not run, so this is the last
     * call to make on the object.
     */
    fun release() {
        stopDetection()
        scope.cancel()
    }

    /**
     * Doubles from 1 until reaching n: 1024 stays 1024 and 1500 becomes 2048.
     */
    private fun findNextPowerOfTwo(n: Int): Int {
        var power = 1
        while (power < n) {
            power *= 2
        }
        return power
    }

    /**
     * 音频分析结果数据类
     */
    data class AudioAnalysisResult(
        var dominantFreq: Double = 0.0,
        var isWhistle: Boolean = false,
        var isClap: Boolean = false,
        var whistleConfidence: Double = 0.0,
        var clapConfidence: Double = 0.0
    )
}
