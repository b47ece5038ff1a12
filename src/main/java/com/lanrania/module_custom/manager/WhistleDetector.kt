/*
 * Listens to the microphone as mono 16-bit PCM at 8192 Hz and decides, frame by frame, whether the
 * sound is a whistle. startDetection creates and starts the recorder, then runs a loop on an IO
 * coroutine. Each pass reads a buffer, applies a Hamming window, computes DFT magnitudes and
 * scores the spectrum, and the listener is called on the main thread when a frame qualifies.
 * isRecording, audioRecord and detectionJob are shared by the start path, the loop and
 * stopDetection. release cancels the scope for good, so it should be the last call.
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

/**
 * 口哨声检测器
 * 功能：通过音频分析检测口哨声（高频声音）
 * 
 * 检测原理：
 * 1. 口哨声频率范围：1000Hz - 1500Hz
 * 2. 连续检测音频频率，识别符合口哨特征的声音
 * 3. 支持可配置的检测灵敏度
 */
class WhistleDetector {

    // 口哨声检测监听器
    interface OnWhistleDetectedListener {
        /**
         * Runs on the main dispatcher, with the dominant frequency in Hz and the score from
         * analyzeWhistleSpectrum.
         */
        fun onWhistleDetected(frequency: Double, confidence: Double)
    }

    private var listener: OnWhistleDetectedListener? = null
    /**
     * Created by startDetection, then stopped, released and set to null by stopDetection; the loop
     * exits once it is null.
     */
    private var audioRecord: AudioRecord? = null
    /**
     * Written by startDetection and stopDetection on the caller's thread and read by the loop's
     * condition on the IO thread.
     */
    private var isRecording = false
    private var detectionJob: Job? = null
    
    // 音频参数
    private val sampleRate = 8192        // 采样率8.192kHz
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    /**
     * Replaced in startDetection by a power of two of at least 1024; it sets the DFT length and
     * therefore the bin width, for example 8192 / 1024 = 8 Hz per bin.
     */
    private var bufferSize = 1024
    
    // 协程作用域
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // 口哨声检测参数
    private var whistleThreshold = 0.15     // 口哨声置信度阈值
    /**
     * Compared with the largest normalised DFT magnitude, so very quiet frames cannot qualify
     * however peaked they are.
     */
    private var noiseFloor = 0.05           // 噪音底限
    private val whistleFreqMin = 1000.0     // 口哨声最小频率 1kHz
    private val whistleFreqMax = 1500.0     // 口哨声最大频率 1.5kHz
    
    // 数据类
    data class WhistleAnalysisResult(
        var dominantFreq: Double = 0.0,     // 主频率
        var isWhistle: Boolean = false,     // 是否为口哨声
        var whistleConfidence: Double = 0.0 // 口哨声置信度
    )

    /**
     * 设置口哨声检测监听器
     */
    fun setOnWhistleDetectedListener(listener: OnWhistleDetectedListener) {
        this.listener = listener
    }

    /**
     * 设置口哨声检测阈值
     */
    fun setWhistleThreshold(threshold: Double) {
        // Compared with energyRatio × peakRatio using a strict greater-than; no range check is
        // applied.
        this.whistleThreshold = threshold
    }

    /**
     * 开始口哨声检测
     */
    fun startDetection() {
        // Stops a second call from creating a second recorder and loop while one is running.
        if (isRecording) {
            LogUtils.d("WhistleDetector: 检测已在运行中")
            return
        }
        
        LogUtils.d("WhistleDetector: 开始启动口哨检测")

        try {
            // Error results from getMinBufferSize are negative, so the maxOf on the next line
            // still yields 1024; a minimum of 1400 would become 2048.
            val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
            // 确保缓冲区大小是2的幂次方
            bufferSize = findNextPowerOfTwo(maxOf(minBufferSize, 1024))
            LogUtils.d("WhistleDetector: 音频参数 - 采样率:$sampleRate, 缓冲区:$bufferSize, 最小缓冲区:$minBufferSize")
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            )
            
            // A failed AudioRecord can be constructed without throwing, so its state is checked;
            // isRecording stays false on this path.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                LogUtils.e("WhistleDetector: AudioRecord初始化失败，状态: ${audioRecord?.state}")
                audioRecord?.release()
                audioRecord = null
                return
            }
            
            audioRecord?.startRecording()
            // Must be set before launch, or the loop condition fails on its first check.
            isRecording = true
            LogUtils.d("WhistleDetector: AudioRecord启动成功，开始口哨检测循环")
            
            // 在IO协程中循环读取并分析音频
            detectionJob = scope.launch {
                try {
                    val buffer = ShortArray(bufferSize)
                    // Starting at 0 means the very first frame is analysed immediately.
                    var lastTriggerTime = 0L
                    val triggerInterval = 300L
                    
                    while (isRecording && audioRecord != null) {
                        if (audioRecord?.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                            LogUtils.w("WhistleDetector: 录制状态异常，停止检测")
                            break
                        }
                        
                        // A null recorder yields 0 here, and negative error codes fall through to
                        // the warning branch below.
                        val readSize = audioRecord?.read(buffer, 0, bufferSize) ?: 0
                        
                        if (readSize > 0) {
                            val currentTime = System.currentTimeMillis()
                            // Only a detection moves lastTriggerTime, so frames are skipped for
                            // 300 ms after a trigger, while non-whistle frames are analysed on
                            // every pass.
                            if (currentTime - lastTriggerTime > triggerInterval) {
                    
                    // The naive DFT costs about n² operations for the computed bins, which is why
                    // it runs on the IO thread.
                    val analysisResult: WhistleAnalysisResult = analyzeWhistleWithFFT(buffer, readSize)
                                LogUtils.d("WhistleDetector: 分析结果 - 主频率:${analysisResult.dominantFreq}Hz, 口哨置信度:${analysisResult.whistleConfidence}")

                                if (analysisResult.isWhistle) {
                                    LogUtils.d("✅ 检测到口哨声 - 频率: ${analysisResult.dominantFreq}Hz, 置信度: ${analysisResult.whistleConfidence}")
                                    lastTriggerTime = currentTime
                                    // The loop stays suspended until the listener returns on the
                                    // main thread.
                                    withContext(Dispatchers.Main) {
                                        listener?.onWhistleDetected(analysisResult.dominantFreq, analysisResult.whistleConfidence)
                                    }
                                } else if (currentTime % 3000 < triggerInterval) {
                                    // 每3秒记录一次未检测到口哨的情况（避免日志过多）
                                    LogUtils.d("WhistleDetector: 未检测到口哨声 - 主频率:${analysisResult.dominantFreq}Hz")
                                }
                            }
                        } else {
                            // The loop keeps running after a failed read and tries again after the
                            // delay.
                            LogUtils.w("WhistleDetector: 读取音频数据失败，readSize: $readSize")
                        }
                        
                        // Paces reads and is also a suspension point where cancellation from
                        // stopDetection ends the loop.
                        delay(50)
                    }
                } catch (e: SecurityException) {
                    LogUtils.e("WhistleDetector: 录音权限被拒绝: ${e.message}")
                } catch (e: Exception) {
                    LogUtils.e("WhistleDetector: 口哨检测异常: ${e.message}")
                } finally {
                    // Runs on every exit of the loop, including a break or an exception, so the
                    // recorder is always released. A job cancelled by stopDetection leaves that
                    // to it, so a restart right after is not stopped.
                    if (isActive) stopDetection()
                }
            }
        } catch (e: Exception) {
            LogUtils.e("WhistleDetector: 启动口哨检测失败: ${e.message}")
            // Releases a recorder that may already have been created when a later step threw.
            stopDetection()
        }
    }
    
    /**
     * 通过频谱分析口哨声
     */
    private fun analyzeWhistleWithFFT(buffer: ShortArray, readSize: Int): WhistleAnalysisResult {
        try {
            // Sized to bufferSize and zero-filled, so a short read is padded with silence.
            val real = DoubleArray(bufferSize)

            // 转换为浮点数并应用窗函数
            for (i in 0 until minOf(readSize, bufferSize)) {
                // Scales 16-bit samples to the range −1 to just under 1.
                real[i] = buffer[i] / 32768.0
            }

            // Hamming窗
            applyHammingWindow(real)

            // 计算频谱
            val magnitude = performFFT(real)

            // 分析频谱
            return analyzeWhistleSpectrum(magnitude)

        } catch (e: Exception) {
            LogUtils.e("WhistleDetector: FFT分析异常: ${e.message}")
            // A default result has isWhistle false, so a failed frame never triggers.
            return WhistleAnalysisResult()
        }
    }
    
    /**
     * 应用Hamming窗
     */
    private fun applyHammingWindow(data: DoubleArray) {
        val n = data.size
        for (i in data.indices) {
            // Dividing by n − 1 makes the window symmetric; n is at least 1024, so the divisor is
            // never zero.
            val window = 0.54 - 0.46 * kotlin.math.cos(2 * Math.PI * i / (n - 1))
            data[i] *= window
        }
    }
    
    /**
     * 执行离散傅里叶变换（计算100Hz-5000Hz范围内的频点，口哨频段的能量占比才有意义）
     */
    private fun performFFT(data: DoubleArray): DoubleArray {
        val n = data.size
        // Only bins up to the Nyquist limit are kept; at 8192 Hz that limit is 4096 Hz, so the
        // 5000 Hz bound below never excludes anything.
        val magnitude = DoubleArray(n / 2)
        
        // 简化的DFT实现
        val freqPerBin = sampleRate.toDouble() / n
        
        for (k in 0 until magnitude.size) {
            var real = 0.0
            var imag = 0.0
            val freq = k * freqPerBin
            
            // 只计算100Hz-5000Hz范围内的频率，与AdvancedSoundDetector相同
            if (freq >= 100 && freq <= 5000) {
                for (t in data.indices) {
                    val angle = -2 * Math.PI * k * t / n
                    real += data[t] * kotlin.math.cos(angle)
                    imag += data[t] * kotlin.math.sin(angle)
                }
                // Bins outside 100 Hz and up stay 0. With n = 1024, bins 13 to 511 are computed
                // (104 to 4088 Hz), each scaled by 1/n.
                magnitude[k] = kotlin.math.sqrt(real * real + imag * imag) / n
            }
        }
        
        return magnitude
    }
    
    /**
     * 分析频谱中的口哨声特征
     */
    private fun analyzeWhistleSpectrum(magnitude: DoubleArray): WhistleAnalysisResult {
        val result = WhistleAnalysisResult()
        // magnitude.size × 2 recovers n, so bin widths match performFFT.
        val freqPerBin = sampleRate.toDouble() / (magnitude.size * 2)
        
        // 找到主频率
        var maxMagnitude = 0.0
        var maxIndex = 0
        var totalEnergy = 0.0
        
        // Strict > keeps the lowest index on ties; an all-zero spectrum leaves index 0, which is 0
        // Hz and outside the band, so the default result is returned.
        for (i in magnitude.indices) {
            totalEnergy += magnitude[i]
            if (magnitude[i] > maxMagnitude) {
                maxMagnitude = magnitude[i]
                maxIndex = i
            }
        }
        
        result.dominantFreq = maxIndex * freqPerBin
        
        // 检查是否在口哨声频率范围内
        if (result.dominantFreq >= whistleFreqMin && 
            result.dominantFreq <= whistleFreqMax) {
            
            // 计算口哨声频率段的能量占比
            val startBin = (whistleFreqMin / freqPerBin).toInt()
            // With 8 Hz bins, startBin is 125 and endBin is 187; the clamp keeps the index inside
            // the array.
            val endBin = (whistleFreqMax / freqPerBin).toInt().coerceAtMost(magnitude.size - 1)
            
            var whistleEnergy = 0.0
            for (i in startBin..endBin) {
                whistleEnergy += magnitude[i]
            }
            
            // 计算置信度
            val energyRatio = if (totalEnergy > 0) whistleEnergy / totalEnergy else 0.0
            // Peak divided by the mean over all n/2 bins, including the zeroed ones. An
            // energyRatio of 0.6 and a peakRatio of 5 give a confidence of 3.0, which beats 0.15.
            val peakRatio = if (totalEnergy > 0) maxMagnitude / (totalEnergy / magnitude.size) else 0.0
            
            // 综合能量比和峰值比计算置信度
            result.whistleConfidence = energyRatio * peakRatio
            
            // 判断是否为口哨声
            result.isWhistle = result.whistleConfidence > whistleThreshold && maxMagnitude > noiseFloor
        }
        
        // A frame out of band returns confidence 0 and isWhistle false.
        return result
    }
    
    /**
     * 停止口哨声检测
     */
    fun stopDetection() {
        // Clearing the flag first makes the loop condition fail even before cancellation takes
        // effect.
        isRecording = false
        detectionJob?.cancel()
        detectionJob = null
        
        try {
            audioRecord?.apply {
                // stop is only called while recording, but release is always called.
                if (recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    stop()
                }
                release()
            }
            audioRecord = null
        } catch (e: Exception) {
            LogUtils.e("WhistleDetector: 停止口哨检测异常: ${e.message}")
        }
    }
    
    /**
     * 释放资源
     */
    fun release() {
        stopDetection()
        // After this, jobs launched on the scope never run, so the detector cannot be restarted.
        scope.cancel()
    }
    
    /**
     * 找到下一个2的幂次方
     */
    private fun findNextPowerOfTwo(n: Int): Int {
        var p = 1
        // Any n up to 1 returns 1; an n of 1024 stays 1024, and 1025 becomes 2048.
        while (p < n) {
            p *= 2
        }
        return p
    }
}
