/*
 * Owns one mono, 16-bit PCM AudioRecord at 44100 Hz and hands each buffer it reads to two listener
 * lists, clap listeners first and whistle listeners second. Callers register listeners first and
 * then call startRecording. It opens the microphone only if at least one listener exists, then
 * launches an IO coroutine that reads, dispatches and pauses 20 ms in a loop. stopRecording clears
 * the flag, cancels that coroutine and releases the recorder, and the loop calls it itself when it
 * ends on its own. release also empties both lists and cancels the coroutine scope.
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
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 共享音频管理器
 * 统一管理AudioRecord，避免多个检测器同时使用麦克风
 * 
 * 拍手检测和口哨检测共享同一个AudioRecord实例
 */
class SharedAudioManager {
    
    // 音频录制参数
    private val sampleRate = 44100          
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO  
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT 
    /**
     * Computed once at construction, and the same value sizes both the AudioRecord and the
     * ShortArray the loop reads into.
     */
    private val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
    
    // 音频录制组件
    private var audioRecord: AudioRecord? = null
    /**
     * Makes a second startRecording return early and keeps the read loop running. stopRecording
     * sets it to false, which ends the loop at its next check.
     */
    private var isRecording = false
    private var detectionJob: Job? = null
    
    // 协程作用域
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // 数据分发监听器
    interface ClapDetectionListener {
        // Called on a Dispatchers.IO thread. The same array is passed on every read, so only the
        // first readSize samples are new, and its contents are overwritten after the call returns.
        fun onAudioData(buffer: ShortArray, readSize: Int)
    }
    
    interface WhistleDetectionListener {
        fun onAudioData(buffer: ShortArray, readSize: Int)
    }
    
    // Copy-on-write, so listeners can register or unregister on the main thread while the IO
    // coroutine hands out a buffer.
    private val clapDetectors = CopyOnWriteArrayList<ClapDetectionListener>()
    private val whistleDetectors = CopyOnWriteArrayList<WhistleDetectionListener>()
    
    /**
     * 注册拍手检测器
     */
    fun registerClapDetector(listener: ClapDetectionListener) {
        // Registering the same listener twice keeps one entry, so it receives each buffer once.
        // Registering does not start recording.
        if (!clapDetectors.contains(listener)) {
            clapDetectors.add(listener)
            LogUtils.d("SharedAudioManager: 注册拍手检测器，当前数量: ${clapDetectors.size}")
        }
    }
    
    /**
     * 注册口哨检测器
     */
    fun registerWhistleDetector(listener: WhistleDetectionListener) {
        if (!whistleDetectors.contains(listener)) {
            whistleDetectors.add(listener)
            LogUtils.d("SharedAudioManager: 注册口哨检测器，当前数量: ${whistleDetectors.size}")
        }
    }
    
    /**
     * 注销拍手检测器
     */
    fun unregisterClapDetector(listener: ClapDetectionListener) {
        // Removing the last listener does not stop recording: the loop keeps reading and simply
        // dispatches to nobody.
        clapDetectors.remove(listener)
        LogUtils.d("SharedAudioManager: 注销拍手检测器，当前数量: ${clapDetectors.size}")
    }
    
    /**
     * 注销口哨检测器
     */
    fun unregisterWhistleDetector(listener: WhistleDetectionListener) {
        whistleDetectors.remove(listener)
        LogUtils.d("SharedAudioManager: 注销口哨检测器，当前数量: ${whistleDetectors.size}")
    }
    
    /**
     * 开始音频录制（当有检测器注册时）
     */
    fun startRecording() {
        if (isRecording) {
            LogUtils.d("SharedAudioManager: 音频录制已在运行中")
            return
        }
        
        // 检查是否有检测器注册
        if (clapDetectors.isEmpty() && whistleDetectors.isEmpty()) {
            LogUtils.w("SharedAudioManager: 没有检测器注册，不启动录制")
            return
        }
        
        LogUtils.d("SharedAudioManager: 开始启动共享音频录制")
        
        try {
            // 创建AudioRecord实例
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            )
            
            // 检查AudioRecord状态
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                LogUtils.e("SharedAudioManager: AudioRecord初始化失败，状态: ${audioRecord?.state}")
                audioRecord?.release()
                audioRecord = null
                return
            }
            
            // 开始录制
            audioRecord?.startRecording()
            isRecording = true
            
            LogUtils.d("SharedAudioManager: AudioRecord启动成功，开始音频数据分发")
            
            // 启动音频数据处理协程
            detectionJob = scope.launch {
                try {
                    val audioBuffer = ShortArray(bufferSize)
                    
                    // Ends when stopRecording clears the flag or nulls the recorder, or when the
                    // coroutine is cancelled, since delay then throws.
                    while (isRecording && audioRecord != null) {
                        // 检查录制状态
                        if (audioRecord?.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                            LogUtils.w("SharedAudioManager: 录制状态异常，停止录制")
                            break
                        }
                        
                        // 读取音频数据
                        val readSize = audioRecord?.read(audioBuffer, 0, bufferSize) ?: 0
                        
                        // Each pass takes the blocking read time plus the 20 ms delay below.
                        if (readSize > 0) {
                            // 分发给所有监听者
                            distributeAudioData(audioBuffer, readSize)
                        }
                        
                        // 控制检测频率（20ms间隔）
                        delay(20)
                    }
                    
                } catch (e: SecurityException) {
                    LogUtils.e("SharedAudioManager: 录音权限被拒绝: ${e.message}")
                } catch (e: Exception) {
                    LogUtils.e("SharedAudioManager: 音频录制异常: ${e.message}")
                } finally {
                    // Runs on every loop exit (bad record state or exception), so the microphone
                    // is released even when nothing else calls stopRecording. A job cancelled by
                    // stopRecording leaves that to it, so a restart right after is not stopped.
                    if (isActive) stopRecording()
                }
            }
            
        } catch (e: Exception) {
            LogUtils.e("SharedAudioManager: 启动音频录制失败: ${e.message}")
            // Runs if the constructor or startRecording throws, so a recorder that was half set up
            // is released.
            stopRecording()
        }
    }
    
    /**
     * 停止音频录制
     */
    fun stopRecording() {
        // The flag is cleared before the recorder is released, so the loop condition is already
        // false when audioRecord becomes null.
        isRecording = false
        
        // 取消录制协程
        detectionJob?.cancel()
        detectionJob = null
        
        // 停止并释放AudioRecord
        try {
            audioRecord?.apply {
                // stop is called only while recording, but release is always called.
                if (recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    stop()
                }
                release()
            }
            audioRecord = null
        } catch (e: Exception) {
            LogUtils.e("SharedAudioManager: 停止音频录制异常: ${e.message}")
        }
        
        LogUtils.d("SharedAudioManager: 音频录制已停止")
    }
    
    /**
     * 分发音频数据给所有监听者
     */
    private fun distributeAudioData(audioBuffer: ShortArray, readSize: Int) {
        // 分发给拍手检测器
        clapDetectors.forEach { detector ->
            try {
                // Each listener gets its own try, so one that throws does not stop the others from
                // receiving the same buffer.
                detector.onAudioData(audioBuffer, readSize)
            } catch (e: Exception) {
                LogUtils.e("SharedAudioManager: 拍手检测器处理异常: ${e.message}")
            }
        }
        
        // 分发给口哨检测器
        whistleDetectors.forEach { detector ->
            try {
                detector.onAudioData(audioBuffer, readSize)
            } catch (e: Exception) {
                LogUtils.e("SharedAudioManager: 口哨检测器处理异常: ${e.message}")
            }
        }
    }
    
    /**
     * 释放资源
     */
    fun release() {
        // Stops recording before the lists are cleared and the scope is cancelled.
        stopRecording()
        clapDetectors.clear()
        whistleDetectors.clear()
        scope.cancel()
        LogUtils.d("SharedAudioManager: 资源已释放")
    }
    
    /**
     * 获取当前状态信息
     */
    fun getStatus(): String {
        // Reads the flag and both list sizes without stopping anything, so it is suitable for
        // logging.
        return "SharedAudioManager - 录制状态: $isRecording, 拍手检测器: ${clapDetectors.size}, 口哨检测器: ${whistleDetectors.size}"
    }
}
