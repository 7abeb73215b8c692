/*
 * Mirrors a panel's server-side live events into local storage by polling the network repository,
 * and reports each attempt's progress through a state flow. On creation one fetch runs at once,
 * then another after every intervalMs pause inside viewModelScope; refreshNow adds an extra fetch
 * that may overlap a scheduled one. Each successful fetch maps the events to EventEntity rows and
 * replaces that panel's stored server events. Polling stops when viewModelScope is cancelled.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ro.valdatra.app.data.AuthRepository
import ro.valdatra.app.data.EventEntity
import ro.valdatra.app.data.EventSeverity
import ro.valdatra.app.data.EventType
import ro.valdatra.app.data.ValdaTraRepository
import ro.valdatra.app.data.net.PanelLiveEventsRepository

class LiveEventsViewModel(
    private val authRepo: AuthRepository,
    private val rrRepo: ValdaTraRepository,
    private val panelId: Long,
    private val intervalMs: Long = 4000L
) : ViewModel() {

    private val apiRepo = PanelLiveEventsRepository(authRepo)

    /**
     * Starts as loading so the UI shows progress before the first fetch finishes.
     */
    private val _state = MutableStateFlow(LiveEventsUiState(isLoading = true))
    val state: StateFlow<LiveEventsUiState> = _state

    private var sinceMs: Long? = null

    init {
        startPolling()
    }

    fun refreshNow() {
        viewModelScope.launch {
            pollOnce(force = true)
        }
    }

    private fun startPolling() {
        viewModelScope.launch {
            // first fetch fast
            pollOnce(force = false)

            // then interval
            while (true) {
                // The pause counts from the end of the previous poll, so with 4000 ms and a 1 s
                // fetch, polls begin about every 5 s.
                delay(intervalMs)
                pollOnce(force = false)
            }
        }
    }

    private suspend fun pollOnce(force: Boolean) {
        try {
            // Clears the previous error at the start of each attempt, so lastError only ever
            // describes the latest poll.
            _state.value = _state.value.copy(isLoading = true, lastError = null)

            // Each call asks for at most 200 events.
            val resp = apiRepo.fetch(panelId = panelId, limit = 200, sinceMs = null)

            if (!resp.ok) {
                // A failed response with no error text is reported as "server_error", and stored
                // events are left untouched.
                _state.value = _state.value.copy(isLoading = false, lastError = resp.error ?: "server_error")
                return
            }

            // map -> EventEntity
            val mapped = resp.events.map { e ->
                val t = runCatching { EventType.valueOf(e.type) }.getOrNull() ?: EventType.TEST
                // Names that match no enum constant fall back instead of failing the whole batch;
                // for example, type "FOO" becomes TEST and an unknown severity becomes INFO.
                val s = runCatching { EventSeverity.valueOf(e.severity) }.getOrNull() ?: EventSeverity.INFO

                EventEntity(
                    eventId = 0L,
                    panelId = panelId,
                    createdAtMs = e.tsMs,
                    type = t,
                    severity = s,
                    zoneNo = e.zoneNo,
                    message = e.text,
                    acknowledged = e.acknowledged,
                    source = "server_live"
                )
            }

            // replace the stored server events for this panel
            rrRepo.replaceServerLiveEvents(panelId, mapped)

            // update cursor
            sinceMs = resp.maxEventTsMs ?: sinceMs

            // lastSyncMs moves only on success, so it tells when stored events were last
            // refreshed.
            _state.value = _state.value.copy(isLoading = false, lastError = null, lastSyncMs = System.currentTimeMillis())
        } catch (e: Throwable) {
            // Any exception from fetching, mapping or storing is reported as "network_error", and
            // the loop goes on to the next poll.
            _state.value = _state.value.copy(isLoading = false, lastError = "network_error")
        }
    }
}
