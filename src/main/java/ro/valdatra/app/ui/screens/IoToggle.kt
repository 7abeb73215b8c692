/*
 * A switch handler for the io notification topic that forwards the new value to onToggle, along
 * with the captured site, launcher and Context.
 */
package ro.valdatra.app.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

internal class IoToggle(
    private val onNotifIo: (Boolean) -> Unit,
    private val currentSiteId: Long?,
    private val onSetNotifLastSiteId: (Long) -> Unit,
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val ctx: Context
) : (Boolean) -> Unit {
    /**
     * Apart from the topic name and callback, these are the same arguments the other topic toggles
     * pass to onToggle.
     */
    override fun invoke(enabled: Boolean) {
        onToggle(
            currentSiteId,
            onSetNotifLastSiteId,
            notifLauncher,
            ctx,
            "io",
            enabled,
            onNotifIo
        )
    }
}
