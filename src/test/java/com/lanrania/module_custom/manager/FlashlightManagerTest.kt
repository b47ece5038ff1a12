/*
 * Checks FlashlightManager against Robolectric's camera shadows. With a back camera that has a
 * flash, flashing must alternate the torch on the two intervals, tracked to the millisecond on the
 * Robolectric clock, and stopping must leave it off. With no such camera, the flash is reported
 * unavailable and turnOn fails.
 */
package com.lanrania.module_custom.manager

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.lanrania.testing.Device
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class FlashlightManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startFlashing_turnsTheTorchOnAndOffWithTheTwoIntervals_stopLeavesItOff() {
        Device.addFlashCamera(app)
        val flashlight = FlashlightManager(app)
        assertTrue(flashlight.isFlashlightAvailable())
        // The intervals are seconds: 0.2 s on, then 0.5 s off. The torch is on at 0 ms and still
        // at 199 ms, off at 200 ms and still at 699 ms, then on again at 700 ms.
        flashlight.startFlashing(0.2f, 0.5f)
        Device.idle()
        assertTrue(Device.torchOn(app))
        Device.idle(199)
        assertTrue(Device.torchOn(app))
        Device.idle(1)
        assertFalse(Device.torchOn(app))
        Device.idle(499)
        assertFalse(Device.torchOn(app))
        Device.idle(1)
        assertTrue(Device.torchOn(app))

        // stopFlashing turns the torch off at once. A further second of clock brings no later
        // toggle that turns it back on.
        flashlight.stopFlashing()
        assertFalse(Device.torchOn(app))
        Device.idle(1000)
        assertFalse(Device.torchOn(app))
        assertFalse(flashlight.isFlashing())
    }

    @Test
    fun withoutABackCameraWithAFlash_isUnavailable() {
        // Only the front camera has a flash, and the back camera has none. The flash on the front
        // camera does not count, so the manager reports no flash and turnOn returns false.
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(front).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
        shadowOf(app.getSystemService(CameraManager::class.java)).apply {
            addCamera("0", front)
            addCamera("1", back)
        }
        val flashlight = FlashlightManager(app)
        assertFalse(flashlight.isFlashlightAvailable())
        assertFalse(flashlight.turnOn())
    }
}
