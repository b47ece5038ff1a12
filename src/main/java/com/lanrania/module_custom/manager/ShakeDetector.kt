/*
 * Reports shakes from the accelerometer: start registers this listener at UI rate, and each
 * reading whose magnitude exceeds gravity by more than shakeThreshold calls onShake, at most once
 * per 500 ms. stop unregisters the listener, and start does nothing on devices without an
 * accelerometer.
 */
package com.lanrania.module_custom.manager

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * 摇一摇检测器
 * 使用加速度传感器检测手机摇晃动作
 */
class ShakeDetector(context: Context) : SensorEventListener {
    
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    
    private var lastShakeTime: Long = 0
    /**
     * Strong readings within 500 ms of the last reported shake are ignored.
     */
    private val shakeInterval = 500L  // 摇晃间隔 500ms
    /**
     * Compared against the magnitude minus gravity, so the default of 12 needs a total of about
     * 21.8 m/s².
     */
    private var shakeThreshold = 12f  // 摇晃阈值
    
    private var listener: OnShakeListener? = null
    
    interface OnShakeListener {
        fun onShake()
    }
    
    fun setOnShakeListener(listener: OnShakeListener) {
        this.listener = listener
    }
    
    fun setShakeThreshold(threshold: Float) {
        this.shakeThreshold = threshold
    }
    
    fun start() {
        // The sensor is null when the device has none, and then nothing is registered.
        accelerometer?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }
    
    fun stop() {
        sensorManager.unregisterListener(this)
    }
    
    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            if (it.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                val x = it.values[0]
                val y = it.values[1]
                val z = it.values[2]
                
                // 计算加速度总大小
                val acceleration = sqrt(x * x + y * y + z * z)
                
                // 检查是否超过阈值（减去重力）
                val deltaAcceleration = acceleration - SensorManager.GRAVITY_EARTH
                
                if (deltaAcceleration > shakeThreshold) {
                    val currentTime = System.currentTimeMillis()
                    // lastShakeTime starts at 0, so the first strong reading is always reported.
                    if (currentTime - lastShakeTime > shakeInterval) {
                        lastShakeTime = currentTime
                        listener?.onShake()
                    }
                }
            }
        }
    }
    
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // 不需要实现
    }
}
