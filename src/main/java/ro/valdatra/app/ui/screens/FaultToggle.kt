/*
 * A switch handler for the fault notification topic that passes each change to onToggle together
 * with the captured site, launcher and Context.
 */
package ro.valdatra.app.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

internal class FaultToggle(
    private val onNotifFault: (Boolean) -> Unit,
    private val currentSiteId: Long?,
    private val onSetNotifLastSiteId: (Long) -> Unit,
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val ctx: Context
) : (Boolean) -> Unit {
    /**
     * The site id is fixed when this object is built and may be null, so a holder built before the
     * site changes reports the older id.
     */
    override fun invoke(enabled: Boolean) {
        onToggle(
            currentSiteId,
            onSetNotifLastSiteId,
            notifLauncher,
            ctx,
            "fault",
            enabled,
            onNotifFault
        )
    }
}
