/*
 * Polls one panel's live status and exposes it as a StateFlow. Construction starts a loop in
 * viewModelScope that fetches through PanelLiveStatusRepository and then waits pollMs. refreshNow
 * adds a one-off fetch that writes into the same state.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ro.valdatra.app.data.AuthRepository
import ro.valdatra.app.data.net.PanelLiveStatusRepository

class LiveStatusViewModel(
    private val authRepo: AuthRepository,
    private val panelId: Long,
    private val pollMs: Long = 4000
) : ViewModel() {

    private val repo = PanelLiveStatusRepository(authRepo)

    private val _state = MutableStateFlow(LiveStatusUiState())
    val state: StateFlow<LiveStatusUiState> = _state

    private var pollJob: Job? = null

    init {
        start()
    }

    fun refreshNow() {
        viewModelScope.launch { refreshOnce() }
    }

    private fun start() {
        // Cancels any earlier loop so that only one poll loop runs.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                refreshOnce()
                // The delay counts from the end of each fetch, so with pollMs 4000 and a fetch
                // that takes 1 s, a fetch starts about every 5 s.
                delay(pollMs)
            }
        }
    }

    private suspend fun refreshOnce() {
        // loading is true only until the first result arrives, so later polls refresh without a
        // spinner. Any earlier error is cleared at each attempt.
        _state.update { it.copy(loading = it.data == null, error = null) }
        val res = repo.fetch(panelId)
        if (res.ok) {
            _state.update {
                it.copy(
                    loading = false,
                    data = res,
                    lastOkAtMs = System.currentTimeMillis(),
                    error = null
                )
            }
        } else {
            // On failure the last good data and lastOkAtMs are kept, so the screen shows stale
            // values next to the error.
            _state.update {
                it.copy(
                    loading = false,
                    error = res.error ?: "unknown_error"
                )
            }
        }
    }

    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }
}
