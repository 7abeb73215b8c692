/*
 * Keeps one panel's live devices and inputs fresh by polling on a fixed interval and publishing
 * each result as immutable UI state. Construction starts an endless loop that fetches, writes
 * state, then waits intervalMs, while refreshNow adds one extra fetch. Every fetch marks loading,
 * then stores data with sync time or an error code.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ro.valdatra.app.data.AuthRepository
import ro.valdatra.app.data.net.PanelLiveCurrRepository

class LiveCurrViewModel(
    private val authRepo: AuthRepository,
    private val panelId: Long,
    private val intervalMs: Long = 4000L
) : ViewModel() {

    private val apiRepo = PanelLiveCurrRepository(authRepo)

    /**
     * Starts as loading so progress shows before the first fetch completes.
     */
    private val _state = MutableStateFlow(LiveCurrUiState(isLoading = true))
    val state: StateFlow<LiveCurrUiState> = _state

    init {
        startPolling()
    }

    /**
     * Can run alongside a scheduled poll; whichever finishes last sets the state.
     */
    fun refreshNow() {
        viewModelScope.launch {
            pollOnce()
        }
    }

    private fun startPolling() {
        viewModelScope.launch {
            // Stops only when viewModelScope is cancelled as the ViewModel is cleared.
            while (true) {
                pollOnce()
                delay(intervalMs)
            }
        }
    }

    private suspend fun pollOnce() {
        _state.value = _state.value.copy(isLoading = true, lastError = null)

        runCatching { apiRepo.fetch(panelId) }
            .onSuccess { resp ->
                if (!resp.ok) {
                    // An ok=false reply is a server-side failure, reported as "server_error" when
                    // no message comes back.
                    _state.value = _state.value.copy(
                        isLoading = false,
                        lastError = resp.error ?: "server_error"
                    )
                    // onSuccess is inline, so this returns from pollOnce and skips the success
                    // update.
                    return
                }

                _state.value = _state.value.copy(
                    isLoading = false,
                    lastError = null,
                    lastSyncMs = System.currentTimeMillis(),
                    devices = resp.devices,
                    inputs = resp.inputs
                )
            }
            .onFailure {
                // Any thrown exception maps to "network_error"; earlier devices, inputs and
                // lastSyncMs stay shown.
                _state.value = _state.value.copy(
                    isLoading = false,
                    lastError = "network_error"
                )
            }
    }
}
