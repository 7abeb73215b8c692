/*
 * Holds the loading flag, error code and last sync time for the panel list.
 */
package ro.valdatra.app.ui

data class PanelsUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val lastSyncMs: Long? = null
)
