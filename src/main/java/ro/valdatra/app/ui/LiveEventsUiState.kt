/*
 * Immutable screen state holding a loading flag, last error and last sync time.
 */
package ro.valdatra.app.ui

data class LiveEventsUiState(
    val isLoading: Boolean = false,
    val lastError: String? = null,
    val lastSyncMs: Long? = null,
)
