/*
 * Exposes a panel's live and history event lists from the repository as state, and acknowledges
 * single events by id.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ro.valdatra.app.data.EventEntity
import ro.valdatra.app.data.ValdaTraRepository

class EventsViewModel(
    private val repo: ValdaTraRepository,
    private val panelId: Long,
) : ViewModel() {
    /**
     * Both lists start empty and keep collecting for 5 s after the last subscriber leaves.
     */
    val liveEvents: StateFlow<List<EventEntity>> = repo.observeLiveEvents(panelId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val historyEvents: StateFlow<List<EventEntity>> = repo.observeHistoryEvents(panelId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Takes any event id, which is not checked against panelId.
     */
    fun acknowledge(eventId: Long) {
        viewModelScope.launch { repo.acknowledgeEvent(eventId) }
    }
}
