/*
 * A no-argument action that tears down notification state for the site id last stored in the user
 * preferences.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.runtime.State
import ro.valdatra.app.data.UserPrefs

internal class ClearNotifSubscriptions(
    private val onClearNotifLastSiteId: () -> Unit,
    private val onNotifFire: (Boolean) -> Unit,
    private val onNotifFault: (Boolean) -> Unit,
    private val onNotifDisable: (Boolean) -> Unit,
    private val onNotifIo: (Boolean) -> Unit,
    private val prefs: State<UserPrefs>
) : () -> Unit {
    override fun invoke() {
        val sid = prefs.value.notifLastSiteId
        // With no stored id it does nothing; otherwise it calls unsub for all four topics, then
        // clears the id, then reports each toggle as off.
        if (sid != null) {
            unsub(sid, "fire")
            unsub(sid, "fault")
            unsub(sid, "disable")
            unsub(sid, "io")
            onClearNotifLastSiteId()
            onNotifFire(false)
            onNotifFault(false)
            onNotifDisable(false)
            onNotifIo(false)
        }
    }
}
