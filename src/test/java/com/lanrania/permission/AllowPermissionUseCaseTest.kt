/*
 * Checks that requestWithPreviewDialog runs its callback only once the camera permission is held:
 * at once when it is already granted, otherwise after a preview dialog and the system request.
 * request() drives one attempt in a fresh activity whose camera permission is denied, and returns
 * whether the callback ran.
 */
package com.lanrania.permission

import android.Manifest
import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.lanrania.permission.data.PermissionParis
import com.lanrania.testing.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AllowPermissionUseCaseTest {
    /**
     * The assertions show the roles of the strings: the first is the preview dialog's title, the
     * second the message after a refusal that may be asked again, the last the message after a
     * refusal that may not.
     */
    private val camera = PermissionParis(
        "相机权限", "用于控制闪光灯", R.drawable.icon_camera, listOf(Manifest.permission.CAMERA), "相机权限已被永久拒绝"
    )

    /** Asks for the camera, answers the preview dialog with button, and tells whether onGranted ran. */
    private fun request(button: Int, granted: Boolean = false, askAgain: Boolean = false): Boolean {
        Robolectric.buildActivity(FragmentActivity::class.java).setup().use {
            val activity = it.get()
            shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
            // askAgain is what the use case sees from shouldShowRequestPermissionRationale after a
            // refusal; false stands for a refusal for good.
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, askAgain)
            var ran = false
            AllowPermissionUseCase.requestWithPreviewDialog(activity, camera) { ran = true }
            val preview = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals("相机权限", shadowOf(preview).title)
            preview.getButton(button).performClick()
            // The click's work runs first, so the permission request has been started before
            // Device answers it.
            Device.idle()
            if (button == AlertDialog.BUTTON_POSITIVE) Device.answerPermissionRequest(activity, granted)
            return ran
        }
    }

    private fun latestMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.toString()

    @Test
    fun alreadyGranted_runsAtOnceWithoutADialog() {
        Robolectric.buildActivity(FragmentActivity::class.java).setup().use {
            shadowOf(it.get().application).grantPermissions(Manifest.permission.CAMERA)
            var ran = false
            AllowPermissionUseCase.requestWithPreviewDialog(it.get(), camera) { ran = true }
            assertTrue(ran)
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        }
    }

    @Test
    fun grantedAfterTheDialog_runs_cancelledOrRefused_runsNothing_refusedForGood_tellsWhy() {
        assertTrue(request(AlertDialog.BUTTON_POSITIVE, granted = true))

        // The negative button leaves no system request to answer, so nothing is granted.
        assertFalse(request(AlertDialog.BUTTON_NEGATIVE))
        assertFalse(request(AlertDialog.BUTTON_POSITIVE, granted = false, askAgain = true))
        assertEquals("用于控制闪光灯", latestMessage())

        assertFalse(request(AlertDialog.BUTTON_POSITIVE, granted = false, askAgain = false))
        assertEquals("相机权限已被永久拒绝", latestMessage())
    }
}
