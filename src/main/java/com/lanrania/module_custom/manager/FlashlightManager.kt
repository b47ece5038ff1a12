/*
 * Switches the torch of the first back-facing camera that reports a flash unit, either steadily or
 * as a timed on/off blink. The constructor picks that camera once, and turnOn and turnOff both
 * return false when none was found or the camera service throws. startFlashing schedules a
 * Runnable on the main-thread Handler that reposts itself and alternates turnOn and turnOff.
 * stopFlashing, which release also calls, removes that Runnable and leaves the torch off. The
 * isFlashing flag and the flashRunnable field tie the two modes together.
 */
package com.lanrania.module_custom.manager

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.LogUtils

/**
 * 闪光灯控制管理器
 * 支持常亮和闪烁两种模式
 */
class FlashlightManager(private val context: Context) {
    
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Uses the main looper, so every blink step runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays null when no back camera has a flash or the lookup threw, and every torch call then
     * returns false.
     */
    private var cameraId: String? = null
    private var isFlashing = false
    private var flashRunnable: Runnable? = null
    
    init {
        // 获取后置摄像头ID（通常是用于闪光灯的摄像头）
        try {
            for (id in cameraManager.cameraIdList) {
                val characteristics = cameraManager.getCameraCharacteristics(id)
                // Cameras are checked in cameraIdList order, and the loop stops at the first back
                // camera with a flash.
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    // 检查是否有闪光灯
                    val flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                    if (flashAvailable == true) {
                        cameraId = id
                        break
                    }
                }
            }
        } catch (e: CameraAccessException) {
            LogUtils.e(TAG, "初始化闪光灯失败: ${e.message}")
        }
    }
    
    /**
     * 开启闪光灯（持续亮）
     */
    fun turnOn(): Boolean {
        return try {
            // A null cameraId skips setTorchMode, and the elvis operator yields false.
            cameraId?.let {
                cameraManager.setTorchMode(it, true)
                LogUtils.d(TAG, "闪光灯已开启")
                true
            } ?: false
        } catch (e: CameraAccessException) {
            LogUtils.e(TAG, "开启闪光灯失败: ${e.message}")
            false
        }
    }
    
    /**
     * 关闭闪光灯
     */
    fun turnOff(): Boolean {
        return try {
            cameraId?.let {
                cameraManager.setTorchMode(it, false)
                LogUtils.d(TAG, "闪光灯已关闭")
                true
            } ?: false
        } catch (e: CameraAccessException) {
            LogUtils.e(TAG, "关闭闪光灯失败: ${e.message}")
            false
        }
    }
    
    /**
     * 开始闪烁模式，亮灭交替直到停止
     * @param interval1 开启持续时间（秒）
     * @param interval2 关闭持续时间（秒）
     */
    fun startFlashing(interval1: Float, interval2: Float) {
        // Restarting first cancels the pending runnable and turns the torch off, so two blink
        // loops never run at once.
        if (isFlashing) {
            stopFlashing()
        }
        
        isFlashing = true
        // The runnable captures this flag and flips it after each step, so the first run turns the
        // torch on; with 0.3 and 0.5 the torch is on for 300 ms and off for 500 ms.
        var isOn = false
        
        flashRunnable = object : Runnable {
            override fun run() {
                // Stops a run that was already dequeued when stopFlashing cleared the flag.
                if (!isFlashing) return
                
                if (isOn) {
                    // 关闭
                    turnOff()
                    // Converts seconds to milliseconds and truncates, so 0.3f becomes 300.
                    handler.postDelayed(this, (interval2 * 1000).toLong())
                } else {
                    // 开启
                    turnOn()
                    handler.postDelayed(this, (interval1 * 1000).toLong())
                }
                isOn = !isOn
            }
        }
        
        // Uses post rather than a direct call, so the first step happens on the next turn of the
        // main loop.
        handler.post(flashRunnable!!)
        LogUtils.d(TAG, "开始闪烁模式: interval1=${interval1}s, interval2=${interval2}s")
    }
    
    /**
     * 停止闪烁模式（关闭闪光灯）
     */
    fun stopFlashing() {
        isFlashing = false
        flashRunnable?.let {
            handler.removeCallbacks(it)
        }
        flashRunnable = null
        // Runs even when no blink was active, so stopFlashing also switches off a steady torch.
        turnOff()
        LogUtils.d(TAG, "停止闪烁模式")
    }
    
    /**
     * 检查闪光灯是否可用
     */
    fun isFlashlightAvailable(): Boolean {
        return cameraId != null
    }
    
    /**
     * 检查当前是否正在闪烁
     */
    fun isFlashing(): Boolean {
        return isFlashing
    }
    
    /**
     * 释放资源
     */
    fun release() {
        stopFlashing()
    }
    
    companion object {
        private const val TAG = "FlashlightManager"
    }
}
