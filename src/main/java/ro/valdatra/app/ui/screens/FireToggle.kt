package ro.valdatra.app.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Switch handler for the "fire" notification topic; it carries the current site so the shared
 * toggle logic can record which site was subscribed.
 */
internal class FireToggle(
    private val onNotifFire: (Boolean) -> Unit,
    private val currentSiteId: Long?,
    private val onSetNotifLastSiteId: (Long) -> Unit,
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val ctx: Context
) : (Boolean) -> Unit {
    /**
     * The topic string must match the one passed to unsub in
     * ClearNotifSubscriptions, or clearing would leave this subscription behind.
     */
    override fun invoke(enabled: Boolean) {
        onToggle(
            currentSiteId,
            onSetNotifLastSiteId,
            notifLauncher,
            ctx,
            "fire",
            enabled,
            onNotifFire
        )
    }
}
