/*
 * Asks for a group of permissions with an explanation first. If all are already granted, onGranted
 * runs at once. Otherwise confirming the preview dialog leads to request, which launches the
 * system prompt and reacts to its outcome.
 */
package com.lanrania.permission

import android.app.AlertDialog
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lanrania.permission.data.PermissionParis

object AllowPermissionUseCase {

    /**
     * onGranted runs at once when every permission is granted already. Otherwise a preview dialog
     * explains them, and confirming asks the system; onGranted runs once all are granted. A
     * permission that the system will not ask for again shows permissionDescForPermanentRefusal.
     * Cancelling or refusing runs nothing.
     */
    fun requestWithPreviewDialog(
        activity: ComponentActivity,
        permission: PermissionParis,
        onGranted: () -> Unit
    ) {
        // An empty permission list counts as granted.
        val granted = permission.permission.all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) {
            onGranted()
            return
        }
        AlertDialog.Builder(activity)
            .setIcon(permission.permissionIcon)
            .setTitle(permission.permissionName)
            .setMessage(permission.permissionDesc)
            .setNegativeButton("取消", null)
            .setPositiveButton("去授权") { _, _ -> request(activity, permission, onGranted) }
            .show()
    }

    private fun request(activity: ComponentActivity, permission: PermissionParis, onGranted: () -> Unit) {
        // Declared before register so that the result callback can unregister its own launcher; a
        // registry entry made without a lifecycle owner stays until unregister is called.
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
            "permission_${permission.permissionName}",
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            launcher?.unregister()
            // A refusal counts as final when the system no longer offers a rationale for it, which
            // is how it reports that it will not ask again.
            val refusedForGood = permission.permission.any {
                results[it] == false && !ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
            }
            // A partial outcome runs neither branch, for example one permission granted and one
            // refused that may still be asked, or an empty result map.
            if (permission.permission.all { results[it] == true }) {
                onGranted()
            } else if (refusedForGood) {
                AlertDialog.Builder(activity)
                    .setTitle(permission.permissionName)
                    .setMessage(permission.permissionDescForPermanentRefusal)
                    .setPositiveButton("知道了", null)
                    .show()
            }
        }
        launcher.launch(permission.permission.toTypedArray())
    }
}
