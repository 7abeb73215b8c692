/*
 * A switch handler for the disable notification topic that forwards each change to the shared
 * onToggle helper, with the topic name fixed to disable.
 */
package ro.valdatra.app.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

internal class DisableToggle(
    private val onNotifDisable: (Boolean) -> Unit,
    private val currentSiteId: Long?,
    private val onSetNotifLastSiteId: (Long) -> Unit,
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val ctx: Context
) : (Boolean) -> Unit {
    /**
     * currentSiteId is captured at construction and may be null; how null is handled is left to
     * onToggle.
     */
    override fun invoke(enabled: Boolean) {
        onToggle(
            currentSiteId,
            onSetNotifLastSiteId,
            notifLauncher,
            ctx,
            "disable",
            enabled,
            onNotifDisable
        )
    }
}
