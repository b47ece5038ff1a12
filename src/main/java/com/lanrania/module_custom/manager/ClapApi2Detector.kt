/*
 * Listens to the microphone for claps and reports single claps and multi-clap sequences to a
 * listener on the main thread. startDetection opens a 44.1 kHz mono 16-bit AudioRecord and
 * launches an IO coroutine that reads buffers, runs them through analyzeClapApi2 and hands
 * accepted results to handleClapDetection. analyzeClapApi2 compares each buffer's RMS and peak,
 * both scaled to 0–1, against thresholds derived from the sensitivity and a rolling energy
 * history. It keeps the clap count and sequence state in fields shared across calls. stopDetection
 * ends the loop, frees the recorder and clears that state; release also cancels the scope, so no
 * loop can start after it.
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
 * CLAP拍手检测器 - 高灵敏度版本
 * 1. 单次拍手识别
 * 2. 拍手次数统计
 * 3. 拍手序列识别
 * 4. 拍手间隔识别
 * 5. 高灵敏度优化
 */
class ClapApi2Detector {
    
    companion object {
        private const val SAMPLE_RATE = 44100
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        
        // ClapApi2模式参数
        private const val MIN_CLAP_INTERVAL = 150L    // 最小拍手间隔
        private const val MAX_CLAP_INTERVAL = 2500L   // 最大拍手间隔
        /**
         * ENERGY_THRESHOLD and PEAK_THRESHOLD only seed the fields below; init replaces both
         * through updateThresholds before any analysis runs.
         */
        private const val ENERGY_THRESHOLD = 0.2f     // 能量阈值（更低，提高灵敏度）
        private const val PEAK_THRESHOLD = 0.4f       // 峰值阈值（用于识别冲击）
    }
    
    // ClapApi2检测结果
    data class ClapApi2Result(
        var isClap: Boolean = false,
        var isClapSequence: Boolean = false,
        var confidence: Float = 0.0f,
        var clapCount: Int = 0,
        var sequenceCount: Int = 0
    )
    
    /**
     * Used both as the recorder's buffer size and as the length of the ShortArray read on each
     * pass.
     */
    private val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
    
    private var audioRecord: AudioRecord? = null
    /**
     * Loop guard: the detection coroutine keeps reading only while this is true, and stopDetection
     * clears it first.
     */
    private var isRecording = false
    private var detectionJob: Job? = null
    
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so startDetection can launch
     * again after a loop dies; only release cancels the scope itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // 性能优化相关
    private var lastTriggerTime = 0L  // 上次触发时间
    /**
     * Minimum gap between two listener callbacks; results inside it are dropped, though the
     * analysis state still advances.
     */
    private val TRIGGER_INTERVAL = 5000L  // 触发间隔 5秒
    
    // ClapApi2检测相关
    private var clapCount = 0
    /**
     * Wall-clock time of the last accepted clap; stopDetection does not reset it, so
     * minClapInterval still applies across a restart.
     */
    private var lastClapTime = 0L
    /**
     * Time of the first clap in the current sequence; the timeout in analyzeClapApi2 measures from
     * here, not from the latest clap.
     */
    private var clapSequenceStartTime = 0L
    private var isInClapSequence = false
    
    /**
     * onClapDetected receives a 0–1 confidence and the count so far in the open sequence;
     * onClapSequenceDetected receives the length of a sequence that just closed.
     */
    interface OnClapDetectedListener {
        fun onClapDetected(confidence: Float, clapCount: Int)
        fun onClapSequenceDetected(sequenceCount: Int)
    }
    
    /**
     * Called on the main thread from handleClapDetection; with none set, results are only logged.
     */
    private var listener: OnClapDetectedListener? = null

    fun setOnClapDetectedListener(listener: OnClapDetectedListener) {
        this.listener = listener
    }
    
    // 可调整参数
    private var sensitivity = 0.85f  // 灵敏度（0.0-1.0，提高灵敏度）
    private var minClapInterval = MIN_CLAP_INTERVAL
    /**
     * Serves two roles: the longest gap that still joins a clap to the open sequence, and the
     * longest a sequence may last from its first clap.
     */
    private var maxClapInterval = MAX_CLAP_INTERVAL
    private var energyThreshold = ENERGY_THRESHOLD
    private var peakThreshold = PEAK_THRESHOLD

    init {
        // The thresholds follow the default sensitivity until setSensitivity changes it.
        updateThresholds()
    }
    
    /**
     * Values outside 0–1 are clamped before the thresholds are recomputed, so both thresholds stay
     * within the ranges worked out in updateThresholds.
     */
    fun setSensitivity(sensitivity: Float) {
        this.sensitivity = sensitivity.coerceIn(0.0f, 1.0f)
        updateThresholds()
        LogUtils.d("ClapApi2Detector: 灵敏度设置为 $sensitivity")
    }
    
    fun setMinClapInterval(intervalMs: Long) {
        minClapInterval = intervalMs
        LogUtils.d("ClapApi2Detector: 最小拍手间隔设置为 ${intervalMs}ms")
    }
    
    fun setMaxClapInterval(intervalMs: Long) {
        maxClapInterval = intervalMs
        LogUtils.d("ClapApi2Detector: 最大拍手间隔设置为 ${intervalMs}ms")
    }
    
    // 历史数据
    private val energyHistory = mutableListOf<Float>()
    /**
     * Caps the rolling window at the last 50 normalized RMS values, oldest dropped first by
     * updateEnergyHistory.
     */
    private val maxHistorySize = 50
    
    /**
     * Higher sensitivity lowers both thresholds linearly. At the default 0.85 the energy threshold
     * is 0.15 × 0.3 + 0.05 = 0.095 and the peak threshold 0.045 + 0.2 = 0.245; across the full
     * range energy runs 0.05–0.35 and peak 0.2–0.5.
     */
    private fun updateThresholds() {
        // 根据灵敏度动态调整阈值
        energyThreshold = (1.0f - sensitivity) * 0.3f + 0.05f
        peakThreshold = (1.0f - sensitivity) * 0.3f + 0.2f
        LogUtils.d("ClapApi2Detector: 高灵敏度阈值更新 - 能量阈值:$energyThreshold, 峰值阈值:$peakThreshold")
    }
    
    /**
     * A second call while running returns early; a recorder that fails to initialize is released
     * and the call returns with isRecording still false.
     */
    fun startDetection() {
        if (isRecording) {
            LogUtils.d("ClapApi2Detector: 检测已在运行中")
            return
        }
        
        LogUtils.d("ClapApi2Detector: 开始启动ClapApi2拍手检测")
        LogUtils.d("ClapApi2Detector: 当前参数 - 灵敏度:$sensitivity, 最小间隔:${minClapInterval}ms, 最大间隔:${maxClapInterval}ms")
        
        try {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSize
            )
            
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                LogUtils.e("ClapApi2Detector: AudioRecord初始化失败，状态: ${audioRecord?.state}")
                LogUtils.e("ClapApi2Detector: 可能的原因 - 权限不足、设备不支持、或其他AudioRecord正在使用")
                audioRecord?.release()
                audioRecord = null
                return
            }
            
            audioRecord?.startRecording()
            // Set only after startRecording, so the loop below sees it true on its first check.
            isRecording = true
            LogUtils.d("ClapApi2Detector: AudioRecord启动成功，开始ClapApi2检测循环")
            
            detectionJob = scope.launch {
                try {
                    val buffer = ShortArray(bufferSize)
                    // Starting at 0 makes the first comparison pass at once; since it is updated
                    // only after a trigger, every buffer is analyzed until a clap fires, and
                    // analysis then pauses for 200 ms.
                    var lastAnalysisTime = 0L
                    val analysisInterval = 200L // 200ms间隔，提高检测频率
                    
                    // Ends when stopDetection clears isRecording or nulls the recorder, or through
                    // the break below if the recorder stops recording on its own.
                    while (isRecording && audioRecord != null) {
                        if (audioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                            // A negative return is an AudioRecord error code and falls to the
                            // warning branch; delay(20) still runs afterwards, so the loop does
                            // not spin.
                            val readSize = audioRecord?.read(buffer, 0, bufferSize) ?: 0
                            
                            if (readSize > 0) {
                                val currentTime = System.currentTimeMillis()
                                
                                // 控制分析频率
                                if (currentTime - lastAnalysisTime > analysisInterval) {
                                    val result = analyzeClapApi2(buffer, readSize)
                                    
                                    // Logs only when the clock's millisecond count falls in the
                                    // first 200 ms of a 2-second window, so one window may log
                                    // several times or not at all.
                                    if (currentTime % 2000 < analysisInterval) { // 每2秒输出一次状态
                                        LogUtils.d("ClapApi2Detector: 检测状态 - 能量:${result.confidence}, 拍手:${result.isClap}, 序列:${result.isClapSequence}")
                                    }
                                    
                                    // A clap reaches the listener, and so does a sequence
                                    // closed by the timeout check alone.
                                    if (result.isClap || result.isClapSequence) {
                                        // 检查时间间隔，避免频繁触发
                                        if (currentTime - lastTriggerTime > TRIGGER_INTERVAL) {
                                            // Example: a trigger at t = 10 000 ms drops every
                                            // result until t passes 15 000 ms.
                                            lastTriggerTime = currentTime
                                            LogUtils.d("ClapApi2Detector: 触发拍手检测 - 置信度:${result.confidence}, 拍手次数:${result.clapCount}")
                                            handleClapDetection(result, currentTime)
                                            lastAnalysisTime = currentTime // 只有实际触发后才更新时间
                                        } else {
                                            LogUtils.d("ClapApi2Detector: 检测到拍手但距离上次触发时间太短(${currentTime - lastTriggerTime}ms)，忽略此次触发")
                                        }
                                    }
                                }
                            } else {
                                LogUtils.w("ClapApi2Detector: 读取音频数据失败，readSize: $readSize")
                            }
                        } else {
                            LogUtils.w("ClapApi2Detector: 录制状态异常，停止检测")
                            break
                        }
                        
                        // Also a cancellation point, so a cancel from stopDetection ends the loop
                        // here if the flag check has not already.
                        delay(20)
                    }
                } catch (e: SecurityException) {
                    LogUtils.e("ClapApi2Detector: 录音权限被拒绝: ${e.message}")
                } catch (e: Exception) {
                    LogUtils.e("ClapApi2Detector: ClapApi2检测异常: ${e.message}")
                } finally {
                    // Whatever ends the loop, including a permission error, the recorder is
                    // released and all state is reset. A job cancelled by stopDetection leaves
                    // that to it, so a restart right after is not stopped.
                    if (isActive) stopDetection()
                }
            }
        } catch (e: Exception) {
            LogUtils.e("ClapApi2Detector: 启动ClapApi2检测失败: ${e.message}")
            // Cleans up a recorder created before the exception, such as one whose startRecording
            // threw.
            stopDetection()
        }
    }
    
    /**
     * 分析ClapApi2特征（高灵敏度版本）
     */
    private fun analyzeClapApi2(buffer: ShortArray, size: Int): ClapApi2Result {
        // A fresh result on each call; fields left at their defaults mean no clap and no closed
        // sequence, so confidence stays 0 on quiet buffers and in the status log.
        val result = ClapApi2Result()
        
        try {
            // 1. 计算音频能量
            var totalEnergy = 0.0
            var peakAmplitude = 0
            
            for (i in 0 until size) {
                val absSample = abs(buffer[i].toInt())
                
                // Each square fits in an Int (at most 32768² = 1 073 741 824) and is summed in a
                // Double, so a full buffer cannot overflow.
                totalEnergy += absSample * absSample
                if (absSample > peakAmplitude) {
                    peakAmplitude = absSample
                }
            }
            
            // size is positive here because the caller passes only readSize > 0. Example: samples
            // all at ±16384 give RMS 16384 and normalized energy 0.5.
            val rmsEnergy = sqrt(totalEnergy / size).toFloat()
            val normalizedEnergy = rmsEnergy / 32768.0f
            
            // 2. 更新能量历史
            updateEnergyHistory(normalizedEnergy)
            
            // 3. 高灵敏度拍手检测
            val currentThreshold = calculateDynamicThreshold()
            val isHighEnergy = normalizedEnergy > currentThreshold
            val isHighPeak = peakAmplitude / 32768.0f > peakThreshold
            
            // Both tests must pass: a loud steady sound can clear the RMS bar but not the peak
            // bar, and a lone spike can do the reverse.
            if (isHighEnergy && isHighPeak) {
                val currentTime = System.currentTimeMillis()
                // On the first clap lastClapTime is 0, so this gap is huge and takes the
                // beyond-maxClapInterval branch, opening a sequence with count 1.
                val timeSinceLastClap = currentTime - lastClapTime
                
                // 检查拍手间隔
                if (timeSinceLastClap >= minClapInterval) {
                    // Within the window the clap joins the open sequence or, if the timeout
                    // already closed it, starts a new one at 1.
                    if (timeSinceLastClap <= maxClapInterval) {
                        // 判断是否为拍手序列
                        if (!isInClapSequence) {
                            isInClapSequence = true
                            clapSequenceStartTime = currentTime
                            clapCount = 1
                        } else {
                            clapCount++
                        }
                    } else {
                        // 重置统计
                        if (isInClapSequence && clapCount > 1) {
                            // 结束之前的拍手序列
                            result.isClapSequence = true
                            // An open sequence of two or more claps closes here and a lone clap
                            // closes silently; the new clap opens the next sequence, so this
                            // result carries both isClap and isClapSequence.
                            result.sequenceCount = clapCount
                        }
                        isInClapSequence = true
                        clapSequenceStartTime = currentTime
                        clapCount = 1
                    }
                    
                    lastClapTime = currentTime
                    result.isClap = true
                    // Example: normalized energy 0.2 gives confidence 0.6; any energy of 1/3 or
                    // more saturates at 1.0.
                    result.confidence = minOf(1.0f, normalizedEnergy * 3.0f)
                    result.clapCount = clapCount
                }
            }
            
            // 4. 检查拍手序列超时
            if (isInClapSequence && System.currentTimeMillis() - clapSequenceStartTime > maxClapInterval) {
                // With the default 2500 ms, claps at 0, 1000 and 2000 ms are counted and the first
                // buffer analyzed after 2500 ms reports a sequence of 3; if that buffer is itself
                // a clap it was counted above, giving 4 with both flags set.
                if (clapCount > 1) {
                    result.isClapSequence = true
                    result.sequenceCount = clapCount
                }
                isInClapSequence = false
                clapCount = 0
            }
            
        } catch (e: Exception) {
            LogUtils.e("ClapApi2Detector: 分析异常: ${e.message}")
        }
        
        return result
    }
    
    /**
     * 更新能量历史
     */
    private fun updateEnergyHistory(energy: Float) {
        energyHistory.add(energy)
        if (energyHistory.size > maxHistorySize) {
            energyHistory.removeAt(0)
        }
    }
    
    /**
     * 计算动态阈值
     */
    private fun calculateDynamicThreshold(): Float {
        // With fewer than five values the spread means little, so the fixed threshold covers the
        // first four analyzed buffers.
        if (energyHistory.size < 5) {
            return energyThreshold
        }
        
        val average = energyHistory.average().toFloat()
        val variance = energyHistory.map { (it - average) * (it - average) }.average().toFloat()
        val stdDev = sqrt(variance)
        
        // 动态阈值 = 平均值 + 标准差 * 灵敏度系数
        val dynamicThreshold = average + stdDev * (1.2f - sensitivity * 0.8f)
        
        // Clamped to [energyThreshold, 2 × energyThreshold]. At sensitivity 0.85 the factor is 1.2
        // − 0.68 = 0.52; mean 0.02 and deviation 0.01 give 0.0252, raised to the floor 0.095, and
        // a noisy room cannot push it past 0.19.
        return minOf(energyThreshold * 2.0f, maxOf(energyThreshold, dynamicThreshold))
    }
    
    /**
     * 处理拍手检测结果
     */
    private suspend fun handleClapDetection(result: ClapApi2Result, currentTime: Long) {
        LogUtils.d("ClapApi2Detector: 检测到拍手 - 置信度: ${result.confidence}, 拍手次数: ${result.clapCount}")
        // The detection loop suspends until the main-thread call returns, so a slow listener
        // delays the next read. A result with both flags set is reported only as a sequence.
        withContext(Dispatchers.Main) {
            if (result.isClapSequence) {
                LogUtils.d("ClapApi2Detector: 检测到拍手序列 - 序列次数: ${result.sequenceCount}")
                listener?.onClapSequenceDetected(result.sequenceCount)
            } else {
                // 单次拍手
                listener?.onClapDetected(result.confidence, result.clapCount)
            }
        }
    }
    
    /**
     * Called from outside and from the loop's finally block; it cancels the job before releasing
     * the recorder and keeps lastClapTime, lastTriggerTime and clapSequenceStartTime.
     */
    fun stopDetection() {
        isRecording = false
        detectionJob?.cancel()
        detectionJob = null
        
        // 重置状态
        clapCount = 0
        isInClapSequence = false
        energyHistory.clear()
        
        try {
            audioRecord?.apply {
                // stop() is called only while recording; release() runs either way to free the
                // microphone.
                if (recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    stop()
                }
                release()
            }
            audioRecord = null
        } catch (e: Exception) {
            LogUtils.e("ClapApi2Detector: 停止ClapApi2检测异常: ${e.message}")
        }
    }
    
    fun release() {
        stopDetection()
        // Cancelling the scope is permanent, so the detector cannot be started again after this.
        scope.cancel()
    }
    
    fun getDetectionStatus(): String {
        // clapCount here is the count in the open sequence and returns to 0 when that sequence
        // times out or detection stops.
        return "ClapApi2检测器 - 灵敏度:${sensitivity}, " +
               "拍手次数:${clapCount}, " +
               "序列状态:${isInClapSequence}"
    }
}
