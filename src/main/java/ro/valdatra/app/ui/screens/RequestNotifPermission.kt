/*
 * A no-argument action that asks the activity result launcher to request the POST_NOTIFICATIONS
 * runtime permission.
 */
package ro.valdatra.app.ui.screens

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestNotifPermission(
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>
) : () -> Unit {
    override fun invoke() {
        notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
