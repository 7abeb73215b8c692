/*
 * Presents the notification settings as one card of the settings list. The current site,
 * preferences state, per-topic callbacks, permission launcher and Context are all passed unchanged
 * to NotificationSettingsContent. The holder keeps no state of its own; SettingsLazyContent builds
 * it inside a list item and calls Content right away.
 */
package ro.valdatra.app.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ro.valdatra.app.data.UserPrefs
import ro.valdatra.app.ui.RRDimens

/**
 * currentSiteId may be null while currentSiteName is a plain String; both are passed on as given,
 * with no check here.
 */
internal class NotifItem(
    private val d: RRDimens,
    private val currentSiteId: Long?,
    private val currentSiteName: String,
    private val prefs: State<UserPrefs>,
    private val onClearNotifLastSiteId: () -> Unit,
    private val onNotifFire: (Boolean) -> Unit,
    private val onNotifFault: (Boolean) -> Unit,
    private val onNotifDisable: (Boolean) -> Unit,
    private val onNotifIo: (Boolean) -> Unit,
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onSetNotifLastSiteId: (Long) -> Unit,
    private val ctx: Context
) {
    /**
     * The scope argument is unused; the card only wraps NotificationSettingsContent in an
     * OutlinedCard.
     */
    @Composable
    fun Content(scope: LazyItemScope) {
      OutlinedCard {
                // Arguments are passed by name, so reordering NotificationSettingsContent's
                // parameters cannot swap values between the four callbacks that share the
                // (Boolean) -> Unit type.
                NotificationSettingsContent(
                    d = d,
                    currentSiteId = currentSiteId,
                    currentSiteName = currentSiteName,
                    prefs = prefs,
                    onClearNotifLastSiteId = onClearNotifLastSiteId,
                    onNotifFire = onNotifFire,
                    onNotifFault = onNotifFault,
                    onNotifDisable = onNotifDisable,
                    onNotifIo = onNotifIo,
                    notifLauncher = notifLauncher,
                    onSetNotifLastSiteId = onSetNotifLastSiteId,
                    ctx = ctx
                )
            }
    }
}
