/*
 * Captures microphone audio and reports hand claps from it. startDetection opens a 16-bit mono
 * recorder and launches a loop on the IO dispatcher. Each block read goes through
 * analyzeClapWithFFT: it is normalized and Hamming-windowed, then performFFT computes DFT
 * magnitudes for the 200–4000 Hz bins. analyzeClapSpectrum splits that energy into three bands and
 * scores it. The listener is called on the main thread when the score passes clapThreshold and the
 * level passes twice noiseFloor. startDetection, the loop and stopDetection share isRecording,
 * audioRecord and detectionJob, and release cancels the scope that runs the loop.
 */
package com.lanrania.module_custom.manager

import android.annotation.SuppressLint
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
import kotlin.math.sqrt

/**
 * 拍手检测管理器
 */
class ClapDetector {

    // 音频配置
    private val sampleRate = 8192
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    /**
     * Replaced in startDetection before use. It is passed to AudioRecord as the buffer size, and
     * it is also the number of samples per read and the number of DFT points.
     */
    private var bufferSize: Int = 1024  // FFT点数
    private var audioRecord: AudioRecord? = null
    /**
     * Guards startDetection against a second start and keeps the loop running; stopDetection
     * clears it.
     */
    private var isRecording = false

    private var detectionJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 检测参数
    private var clapThreshold = 0.25  // 拍手置信度阈值
    /**
     * Used only in doubled form, as the minimum level in analyzeClapSpectrum.
     */
    private var noiseFloor = 0.05     // 底噪

    // 拍手频率范围
    private val clapFreqMin = 200.0
    /**
     * performFFT computes only bins inside these limits; bins outside them stay zero.
     */
    private val clapFreqMax = 4000.0

    /**
     * Called on the main thread with the level-scaled confidence, which can exceed 1.0.
     */
    interface OnClapDetectedListener {
        fun onClapDetected(confidence: Double)
    }

    private var listener: OnClapDetectedListener? = null

    fun setOnClapDetectedListener(listener: OnClapDetectedListener) {
        this.listener = listener
    }

    /**
     * Compared with the level-scaled confidence in analyzeClapSpectrum, not with a value capped at
     * 1.0.
     */
    fun setClapThreshold(threshold: Double) {
        this.clapThreshold = threshold
    }

    fun startDetection() {
        if (isRecording) {
            LogUtils.d("ClapDetector: 检测已在运行中")
            return
        }

        LogUtils.d("ClapDetector: 开始启动拍手检测")

        try {
            // 计算缓冲区大小（不小于1024的2的幂次）
            val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
            // For example, a minimum of 1280 gives max 1280 and then 2048. getMinBufferSize
            // returns a negative code on error, and the max then falls back to 1024.
            bufferSize = findNextPowerOfTwo(maxOf(minBufferSize, 1024))
            LogUtils.d("ClapDetector: 音频参数 - 采样率:$sampleRate" +
                        ", 缓冲区:$bufferSize" +
                        ", 最小缓冲区:$minBufferSize")

            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            )

            // isRecording is still false here, so a later call can try again.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                LogUtils.e("ClapDetector: AudioRecord初始化失败，状态: ${audioRecord?.state}")
                audioRecord?.release()
                audioRecord = null
                return
            }

            audioRecord?.startRecording()
            isRecording = true
            LogUtils.d("ClapDetector: AudioRecord启动成功，开始拍手检测循环")

            detectionJob = scope.launch {
                    try {
                        val buffer = ShortArray(bufferSize)
                        // Starting at zero means the first block is always analyzed.
                        var lastClapTime = 0L
                        val minClapInterval = 300L // 拍手间最小间隔(ms)

                        // The loop ends when stopDetection clears the flag or nulls the recorder,
                        // when the recorder leaves the recording state, or when an exception is
                        // thrown.
                        while (isRecording && audioRecord != null) {
                            if (audioRecord?.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                                LogUtils.w("ClapDetector: 录制状态异常，停止检测")
                                break
                            }

                            // Returns up to bufferSize samples, or a negative error code; a null
                            // recorder counts as 0.
                            val readSize = audioRecord?.read(buffer, 0, bufferSize) ?: 0

                            if (readSize > 0) {
                                // Blocks that arrive within 300 ms of the last clap are still
                                // read, which keeps the recorder draining, but they are not
                                // analyzed.
                                val currentTime = System.currentTimeMillis()

                                // 跳过过于频繁的检测
                                if (currentTime - lastClapTime > minClapInterval) {
                                    val fftResult = analyzeClapWithFFT(buffer, readSize)

                                    LogUtils.d("ClapDetector: 分析结果 - 拍手置信度:${fftResult.clapConfidence}")

                                    if (fftResult.isClap) {
                                        lastClapTime = currentTime
                                        LogUtils.d("✅ 检测到拍手声 - 置信度: ${fftResult.clapConfidence}")
                                        // The loop suspends until the listener returns on the main
                                        // thread.
                                        withContext(Dispatchers.Main) {
                                            listener?.onClapDetected(fftResult.clapConfidence)
                                        }
                                    } else if (currentTime % 3000 < minClapInterval) {
                                        // 定期输出未检测到拍手的诊断信息
                                        LogUtils.d("ClapDetector: 未检测到拍手声 - 置信度:${fftResult.clapConfidence}")
                                    }
                                }
                            } else {
                                LogUtils.w("ClapDetector: 读取音频数据失败，readSize: $readSize")
                            }

                            // Cancellation from stopDetection takes effect at this suspension
                            // point, because read itself does not suspend.
                            delay(50)
                        }
                    } catch (e: SecurityException) {
                        LogUtils.e("ClapDetector: 录音权限被拒绝: ${e.message}")
                    } catch (e: Exception) {
                        LogUtils.e("ClapDetector: 拍手检测异常: ${e.message}")
                    } finally {
                        // Every exit from the loop releases the recorder and clears isRecording,
                        // which lets startDetection run again. A job cancelled by stopDetection
                        // leaves that to it, so a restart right after is not stopped.
                        if (isActive) stopDetection()
                    }
                }
        } catch (e: Exception) {
            LogUtils.e("ClapDetector: 启动拍手检测失败: ${e.message}")
            // Undoes a partly finished start, such as a recorder that was created but never
            // started.
            stopDetection()
        }
    }

    /**
     * 拍手检测 - 对音频数据进行频谱分析
     */
    @SuppressLint("SuspiciousIndentation")
    private fun analyzeClapWithFFT(buffer: ShortArray, readSize: Int): ClapAnalysisResult {
        try {
            // When readSize is less than fftSize, the tail of fftInput stays zero.
            val fftSize = bufferSize
            val fftInput = DoubleArray(fftSize)

            // 将音频数据转换为FFT输入
            val dataSize = minOf(readSize, fftSize)
            for (i in 0 until dataSize) {
                // Dividing by 32768 maps the range -32768..32767 onto [-1, 1).
                fftInput[i] = buffer[i].toDouble() / 32768.0 // 归一化到[-1, 1]
            }

            // 应用汉明窗
            applyHammingWindow(fftInput)

            // 执行FFT
            val fftOutput = performFFT(fftInput)

            // 分析拍手频谱特征
            return analyzeClapSpectrum(fftOutput)

        } catch (e: Exception) {
            LogUtils.e("ClapDetector: FFT分析异常: ${e.message}")
            return ClapAnalysisResult(false, 0.0)
        }
    }

    /**
     * 应用汉明窗减少频谱泄漏
     */
    private fun applyHammingWindow(data: DoubleArray) {
        val N = data.size
        for (i in data.indices) {
            // N is bufferSize, which is at least 1024, so N - 1 is never zero. The weight is 0.08
            // at both ends and 1.0 at the centre.
            val window = 0.54 - 0.46 * kotlin.math.cos(2 * Math.PI * i / (N - 1))
            data[i] *= window
        }
    }

    /**
     * 频谱计算 - 仅在拍手频率范围内计算DFT幅度
     */
    private fun performFFT(data: DoubleArray): DoubleArray {
        // This is a direct DFT per bin, not an FFT. With n = 1024, freqStep is 8 Hz, so only bins
        // 25 to 500 are computed, each in 1024 steps.
        val n = data.size
        val result = DoubleArray(n / 2) // 幅度谱

        // 频率分辨率
        val freqStep = sampleRate.toDouble() / n
        for (k in 0 until n / 2) {
            val freq = k * freqStep

            // 只计算感兴趣频率范围内的FFT值
            if (freq >= clapFreqMin && freq <= clapFreqMax) {
                var real = 0.0
                var imag = 0.0

                for (t in data.indices) {
                    val angle = -2.0 * Math.PI * k * t / n
                    real += data[t] * kotlin.math.cos(angle)
                    imag += data[t] * kotlin.math.sin(angle)
                }

                // Dividing by n makes a windowed sine of amplitude A at a bin centre give about
                // 0.27·A.
                result[k] = sqrt(real * real + imag * imag) / n
            }
        }

        return result
    }

    /**
     * 拍手频谱分析
     */
    private fun analyzeClapSpectrum(magnitude: DoubleArray): ClapAnalysisResult {
        val result = ClapAnalysisResult(false, 0.0)

        // 每个频点对应的频率间隔
        val freqStep = sampleRate.toDouble() / (magnitude.size * 2)

        // 计算总能量和峰值能量
        val totalEnergy = magnitude.sum()
        // A clap spreads over many bins, where no single bin comes near 0.1. Its level is taken
        // from all of them instead: the RMS of the windowed signal in the computed band.
        val level = sqrt(2 * magnitude.sumOf { it * it })

        // 按频段统计能量
        var lowFreqEnergy = 0.0    // <500Hz: 低频
        var midFreqEnergy = 0.0    // 500-2000Hz: 中频
        var highFreqEnergy = 0.0   // 2000-4000Hz: 高频

        // With an 8 Hz step, the low band sums bins 25–62 (200–496 Hz), the mid band bins 63–249
        // and the high band bins 250–500. The zero bins below 200 Hz add nothing.
        for (i in magnitude.indices) {
            val freq = i * freqStep

            when {
                freq < 500 -> lowFreqEnergy += magnitude[i]
                freq < 2000 -> midFreqEnergy += magnitude[i]
                freq <= clapFreqMax -> highFreqEnergy += magnitude[i]
            }
        }

        // 各频段能量占比
        val midFreqRatio = midFreqEnergy / totalEnergy       // 中频占比
        // For silence totalEnergy is 0, so every ratio is NaN. The comparisons below are then all
        // false, which gives confidence 0.0.
        val highFreqRatio = highFreqEnergy / totalEnergy     // 高频占比
        val lowFreqRatio = lowFreqEnergy / totalEnergy       // 低频占比

        // 拍手特征判断
        val isClapSignal = lowFreqRatio > 0.1 &&             // 有明显低频成分
                midFreqRatio > 0.2 &&             // 中频成分占比应该足够大
                highFreqRatio > 0.15              // 高频成分应该有一定比例

        // 计算置信度
        val confidence = if (isClapSignal) {
            // For example, mid 0.4 plus high 0.3 gives 1.05, which is capped to 1.0.
            val energyConfidence = 1.5 * (midFreqRatio + highFreqRatio)   // 放大系数
            energyConfidence.coerceAtMost(1.0)
        } else 0.0

        // 按电平缩放置信度（以0.5为基准）
        result.clapConfidence = confidence * (level / 0.5)

        // The level must also exceed twice the noise floor, which is 0.1 with the default value.
        result.isClap = result.clapConfidence > clapThreshold && level > (noiseFloor * 2)

        // Continuing the example, a level of 0.2 scales 1.0 to 0.4. That is above the default
        // threshold of 0.25, and 0.2 is above 0.1, so the block counts as a clap.
        return result
    }

    /**
     * The fields are vars because analyzeClapSpectrum builds the result with defaults and fills it
     * in afterwards.
     */
    data class ClapAnalysisResult(
        var isClap: Boolean = false,
        var clapConfidence: Double = 0.0,
    )

    /**
     * Clearing isRecording first stops the loop even if the cancel is not seen before the next
     * read. A repeated call finds the job and the recorder already null.
     */
    fun stopDetection() {
        this.isRecording = false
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
            LogUtils.e("ClapDetector: 停止拍手检测异常: ${e.message}")
        }
    }

    fun release() {
        stopDetection()
        // After this, jobs launched in the scope are cancelled at once, so a later startDetection
        // opens a recorder but its loop does not run.
        scope.cancel()
    }

    // 找到不小于n的最小2的幂次
    private fun findNextPowerOfTwo(n: Int): Int {
        // For example, n = 1280 doubles up to 1024 and then to 2048. Any n ≤ 1 returns 1.
        var power = 1
        while (power < n) {
            power *= 2
        }
        return power
    }
}
