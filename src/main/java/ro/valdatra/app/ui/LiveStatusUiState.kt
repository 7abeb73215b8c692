/*
 * Holds a live status screen's loading flag, latest response, last success time and error.
 */
package ro.valdatra.app.ui

import ro.valdatra.app.data.net.LiveStatusResponse

data class LiveStatusUiState(
    val loading: Boolean = true,
    val data: LiveStatusResponse? = null,
    val lastOkAtMs: Long? = null,
    val error: String? = null
)
