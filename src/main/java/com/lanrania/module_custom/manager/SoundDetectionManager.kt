/*
 * Wraps several sound detectors behind one listener that reports claps and whistles. Two flags
 * choose what initDetectors builds: one clap detector (ClapApi2Detector or ClapDetector) plus a
 * WhistleDetector, or a single AdvancedSoundDetector. Each detector's callback logs the event and
 * forwards it to the registered OnSoundDetectedListener. Calls are meant to go: set the flags,
 * then initDetectors, then startDetection and stopDetection, then release. initDetectors calls
 * release itself, so calling it again is how new flag values are applied.
 */
package com.lanrania.module_custom.manager

import com.blankj.utilcode.util.LogUtils

/**
 * 声音检测管理器
 * 管理拍手和口哨声检测
 */
class SoundDetectionManager {
    
    /**
     * Only the detectors for the mode chosen at the last initDetectors are non-null. stopDetection
     * relies on this to tell the modes apart.
     */
    private var advancedSoundDetector: AdvancedSoundDetector? = null
    private var clapDetector: ClapDetector? = null
    private var whistleDetector: WhistleDetector? = null
    private var clapApi2Detector: ClapApi2Detector? = null
    /**
     * Created anew on every initDetectors. In the ClapApi2 mode it only gets a listener that
     * ignores its audio, and release leaves this field in place.
     */
    private var sharedAudioManager: SharedAudioManager? = null
    /**
     * Read through a safe call each time a detector reports, so it may be set before or after
     * initDetectors. While it is null, events are logged and then dropped.
     */
    private var listener: OnSoundDetectedListener? = null
    
    // 检测模式控制 - 默认启用分离检测器 + ClapApi2算法
    private var useSeparateDetectors = true // 默认启用分离检测器
    /**
     * Both flags are read by initDetectors, startDetection and getCurrentMode. stopDetection does
     * not read them.
     */
    private var useClapApi2 = true // 默认使用ClapApi2算法
    
    // 声音检测回调接口
    interface OnSoundDetectedListener {
        /**
         * The value comes from the active detector and is widened from Float for ClapApi2Detector.
         * A detected clap sequence is passed here with a fixed 0.9.
         */
        fun onClapDetected(confidence: Double)
        fun onWhistleDetected(frequency: Double, confidence: Double)
    }
    
    fun setOnSoundDetectedListener(listener: OnSoundDetectedListener) {
        this.listener = listener
    }
    
    /**
     * 设置检测模式
     * @param useSeparate true=分离检测器，false=高级检测器
     */
    fun setUseSeparateDetectors(useSeparate: Boolean) {
        useSeparateDetectors = useSeparate
        LogUtils.d("SoundDetectionManager: 检测模式切换为: ${if (useSeparate) "分离检测器" else "高级检测器"}")
    }
    
    /**
     * 设置拍手检测算法
     * @param useClapApi2 true=ClapApi2算法，false=传统检测器
     */
    fun setUseClapApi2(useClapApi2: Boolean) {
        this.useClapApi2 = useClapApi2
        LogUtils.d("SoundDetectionManager: 拍手检测模式切换为: ${if (useClapApi2) "ClapApi2" else "传统检测器"}")
    }
    
    /**
     * 初始化检测器
     */
    fun initDetectors() {
        // Detectors from an earlier call are stopped and released before they are replaced.
        release()
        sharedAudioManager = SharedAudioManager()
        
        // The two flags are read here and again in start. A setter called after init is not
        // applied until initDetectors runs again; until then start may reach only null detectors
        // and do nothing.
        if (useSeparateDetectors) {
            // 根据配置初始化拍手检测器
            if (useClapApi2) {
                // Only one clap detector is built per init, chosen by useClapApi2, so
                // clapApi2Detector and clapDetector are never both non-null.
                clapApi2Detector = ClapApi2Detector().apply {
                    setSensitivity(0.85f) // 设置更高的灵敏度
                    setMinClapInterval(150L) // 最小拍手间隔
                    setMaxClapInterval(2500L) // 最大拍手间隔
                    setOnClapDetectedListener(object : ClapApi2Detector.OnClapDetectedListener {
                        override fun onClapDetected(confidence: Float, clapCount: Int) {
                            LogUtils.d("SoundDetectionManager: ClapApi2检测到拍手声 - 置信度: $confidence, 拍手次数: $clapCount")
                            this@SoundDetectionManager.listener?.onClapDetected(confidence.toDouble())
                        }
                        
                        override fun onClapSequenceDetected(sequenceCount: Int) {
                            LogUtils.d("SoundDetectionManager: ClapApi2检测到拍手序列 - 序列次数: $sequenceCount")
                            // A sequence callback carries a count but no confidence, so the
                            // listener gets an ordinary clap event with the constant 0.9.
                            this@SoundDetectionManager.listener?.onClapDetected(0.9) // 序列拍手给更高置信度
                        }
                    })
                }
                
                // ClapApi2Detector将直接处理AudioRecord数据，不需要SharedAudioManager
                sharedAudioManager?.registerClapDetector(object : SharedAudioManager.ClapDetectionListener {
                    // The body is empty, so any audio SharedAudioManager delivers through this
                    // listener is discarded.
                    override fun onAudioData(buffer: ShortArray, readSize: Int) {
                        // ClapApi2工作时，暂时禁用SharedAudioManager以避免AudioRecord冲突
                        // 数据处理完全由ClapApi2Detector自己的录音线程处理
                    }
                })
            } else {
                clapDetector = ClapDetector().apply {
                    setClapThreshold(0.25) // 保持较高灵敏度
                    setOnClapDetectedListener(object : ClapDetector.OnClapDetectedListener {
                        override fun onClapDetected(confidence: Double) {
                            LogUtils.d("SoundDetectionManager: 传统检测器检测到拍手声 - 置信度: $confidence")
                            this@SoundDetectionManager.listener?.onClapDetected(confidence)
                        }
                    })
                }
            }
            
            // 初始化口哨声检测器
            whistleDetector = WhistleDetector().apply {
                // The whistle detector is built in both separate modes, but startDetection starts
                // it only in the traditional clap mode.
                setWhistleThreshold(0.15) // 保持较高灵敏度
                setOnWhistleDetectedListener(object : WhistleDetector.OnWhistleDetectedListener {
                    override fun onWhistleDetected(frequency: Double, confidence: Double) {
                        LogUtils.d("SoundDetectionManager: 分离检测器检测到口哨声 - 频率: ${frequency}Hz, 置信度: $confidence")
                        this@SoundDetectionManager.listener?.onWhistleDetected(frequency, confidence)
                    }
                })
            }
            // 不使用SharedAudioManager注册器，完全由ClapApi2Detector控制AudioRecord
            
            val algorithmName = if (useClapApi2) "ClapApi2" else "传统检测器"
            LogUtils.d("SoundDetectionManager: 分离检测器初始化完成 - 拍手检测: $algorithmName")
        } else {
            // 初始化高级音频检测器
            advancedSoundDetector = AdvancedSoundDetector().apply {
                // Same thresholds as the separate detectors use, so switching modes keeps the
                // whistle and clap settings (0.15 and 0.25).
                setWhistleThreshold(0.15)
                setClapThreshold(0.25)
                setOnSoundDetectedListener(object : AdvancedSoundDetector.OnSoundDetectedListener {
                    override fun onWhistleDetected(frequency: Double, confidence: Double) {
                        LogUtils.d("SoundDetectionManager: 高级检测器检测到口哨声 - 频率: ${frequency}Hz, 置信度: $confidence")
                        this@SoundDetectionManager.listener?.onWhistleDetected(frequency, confidence)
                    }
                    
                    override fun onClapDetected(confidence: Double) {
                        LogUtils.d("SoundDetectionManager: 高级检测器检测到拍手声 - 置信度: $confidence")
                        this@SoundDetectionManager.listener?.onClapDetected(confidence)
                    }
                })
            }
            // 不使用SharedAudioManager注册器，完全由AdvancedSoundDetector控制AudioRecord
            
            LogUtils.d("SoundDetectionManager: 高级检测器初始化完成")
        }
    }
    
    /**
     * 开始检测
     */
    fun startDetection() {
        if (useSeparateDetectors) {
            // Here whistleDetector stays idle, so the listener's onWhistleDetected is not reached
            // while ClapApi2Detector runs.
            if (useClapApi2) {
                // 使用ClapApi2时，只启动拍手检测器自己的检测（不依赖SharedAudioManager）
                clapApi2Detector?.startDetection()
                LogUtils.d("SoundDetectionManager: 启动ClapApi2拍手检测器")
                // 暂时不启动口哨检测器，避免AudioRecord冲突
                LogUtils.w("SoundDetectionManager: 暂时禁用口哨检测器，避免AudioRecord冲突")
            } else {
                // 不启动SharedAudioManager，避免AudioRecord冲突
                clapDetector?.startDetection()
                whistleDetector?.startDetection()
            }
            // This log reads the flag, not the detectors, so it can name an algorithm whose
            // detector is null and did not start.
            LogUtils.d("SoundDetectionManager: 分离检测器已启动 - 拍手检测: ${if (useClapApi2) "ClapApi2" else "传统检测器"}")
        } else {
            // 启动高级音频检测器
            // 不启动SharedAudioManager，避免AudioRecord冲突
            advancedSoundDetector?.startDetection()
            LogUtils.d("SoundDetectionManager: 高级检测器已启动")
        }
    }
    
    /**
     * 停止检测
     */
    fun stopDetection() {
        // The branches follow the detectors that initDetectors built, not the flags, so a setter
        // called while one runs cannot leave it recording.
        if (advancedSoundDetector == null) {
            // Because only one clap detector exists per init, a non-null clapApi2Detector means it
            // is the one to stop.
            if (clapApi2Detector != null) {
                clapApi2Detector?.stopDetection()
            } else {
                clapDetector?.stopDetection()
            }
            // Also called in ClapApi2 mode, where this detector was built but never started.
            whistleDetector?.stopDetection()
            LogUtils.d("SoundDetectionManager: 分离检测器已停止")
        } else {
            advancedSoundDetector?.stopDetection()
            LogUtils.d("SoundDetectionManager: 高级检测器已停止")
        }
    }
    
    /**
     * 释放资源
     */
    fun release() {
        // 释放所有检测器
        clapDetector?.release()
        // Each detector is released only if it was built. All four are then nulled, so start and
        // stop calls do nothing until the next initDetectors. sharedAudioManager and listener are
        // kept.
        whistleDetector?.release()
        clapApi2Detector?.release()
        advancedSoundDetector?.release()
        
        clapDetector = null
        whistleDetector = null
        clapApi2Detector = null
        advancedSoundDetector = null
        
        LogUtils.d("SoundDetectionManager: 资源已释放")
    }
    
    /**
     * 获取当前检测模式信息
     */
    fun getCurrentMode(): String {
        // Describes the flags, not the built detectors. After a setter call without a new
        // initDetectors, it may name a mode that is not the one running.
        return if (useSeparateDetectors) {
            "分离检测器 - 拍手: ${if (useClapApi2) "ClapApi2" else "传统检测器"}"
        } else {
            "高级检测器"
        }
    }
}
