/*
 * Holds the panel history as one StateFlow and fetches it from the server page by page. refresh,
 * which also runs once at construction, reloads the first page and replaces the list. loadMore
 * sends the stored nextBeforeId and appends the next page. The filter setters only edit filters in
 * state, so the caller must call refresh afterwards to apply them.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ro.valdatra.app.data.AuthRepository
import ro.valdatra.app.data.net.PanelHistoryRepository

/**
 * ViewModel for the panel history.
 *
 * Server-driven pagination:
 * - first page: no before id
 * - next pages: before id = nextBeforeId
 *
 * Kind and date (epoch ms) filters are passed to the server with each fetch.
 */
class HistoryViewModel(
    private val authRepo: AuthRepository,
    private val panelId: Long,
    private val pageSize: Int = 120,
) : ViewModel() {

    private val repo = PanelHistoryRepository(authRepo)

    private val _state = MutableStateFlow(HistoryUiState(loading = true))
    val state: StateFlow<HistoryUiState> = _state

    init {
        refresh()
    }

    fun toggleKind(kind: HistoryKind) {
        _state.update { s ->
            val cur = s.filters.kinds.toMutableSet()
            // Adds the kind if it is absent and removes it if present; an empty set sends no type
            // filter.
            if (cur.contains(kind)) cur.remove(kind) else cur.add(kind)
            s.copy(filters = s.filters.copy(kinds = cur))
        }
    }

    fun setFromMs(ms: Long?) {
        _state.update { s -> s.copy(filters = s.filters.copy(fromMs = ms)) }
    }

    fun setToMs(ms: Long?) {
        _state.update { s -> s.copy(filters = s.filters.copy(toMs = ms)) }
    }

    fun clearDates() {
        _state.update { s -> s.copy(filters = s.filters.copy(fromMs = null, toMs = null)) }
    }

    fun refresh() {
        viewModelScope.launch {
            // The loading flag is set only while the list is empty, so a refresh keeps the
            // existing events on screen; the old error is cleared.
            _state.update { it.copy(loading = it.events.isEmpty(), error = null) }
            val f = _state.value.filters
            // Sorting makes the same set always give the same string, e.g. names y and x give
            // "x,y"; an empty set joins to a blank string, which becomes null.
            val kindsCsv = f.kinds.map { it.apiName }.sorted().joinToString(",").ifBlank { null }
            val res = repo.fetch(panelId, limit = pageSize, beforeId = null, fromMs = f.fromMs, toMs = f.toMs, typesCsv = kindsCsv)
            if (res.ok) {
                _state.update {
                    it.copy(
                        loading = false,
                        loadingMore = false,
                        error = null,
                        events = res.events,
                        nextBeforeId = res.nextBeforeId,
                        lastOkAtMs = System.currentTimeMillis(),
                    )
                }
            } else {
                // On failure the previous events stay in state, and a missing error text becomes
                // "unknown_error".
                _state.update { it.copy(loading = false, loadingMore = false, error = res.error ?: "unknown_error") }
            }
        }
    }

    fun loadMore() {
        // A null cursor means no further page is known, so nothing is fetched.
        val before = _state.value.nextBeforeId ?: return
        // Skips while a page fetch is running, so the same cursor is not requested twice.
        if (_state.value.loadingMore) return
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true, error = null) }
            val f = _state.value.filters
            val kindsCsv = f.kinds.map { it.apiName }.sorted().joinToString(",").ifBlank { null }
            val res = repo.fetch(panelId, limit = pageSize, beforeId = before, fromMs = f.fromMs, toMs = f.toMs, typesCsv = kindsCsv)
            if (res.ok) {
                // Appends the new page after the kept events and moves the cursor to the server's
                // next value.
                _state.update {
                    it.copy(
                        loadingMore = false,
                        error = null,
                        events = it.events + res.events,
                        nextBeforeId = res.nextBeforeId,
                        lastOkAtMs = System.currentTimeMillis(),
                    )
                }
            } else {
                _state.update { it.copy(loadingMore = false, error = res.error ?: "unknown_error") }
            }
        }
    }
}
