/*
 * History screen state; a fresh instance is loading, with no events, no error and default filters.
 */
package ro.valdatra.app.ui

import ro.valdatra.app.data.net.HistoryEventDto

data class HistoryUiState(
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val filters: HistoryFilters = HistoryFilters(),
    val events: List<HistoryEventDto> = emptyList(),
    val nextBeforeId: Long? = null,
    val lastOkAtMs: Long? = null,
)
