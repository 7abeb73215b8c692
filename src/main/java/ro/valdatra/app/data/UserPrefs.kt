package ro.valdatra.app.data

/**
 * Local user preferences persisted via [DataStore].
 *
 * Nullable fields mean nothing is recorded yet, such as no panel selected or no background time
 * stored.
 */
data class UserPrefs(
    val selectedPanelId: Long?,
    val demoEnabled: Boolean,
    val demoIntervalSec: Int,
    val liveIntervalSec: Int,
    val actionsIntervalSec: Int,
    val notifFire: Boolean,
    val notifFault: Boolean,
    val notifDisable: Boolean,
    val notifIo: Boolean,
    val notifLastSiteId: Long?,
    val bioEnabled: Boolean,
    val bioTimeoutMin: Int,
    val bioLastBgAtMs: Long?
)
