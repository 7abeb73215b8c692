/*
 * Holds one event's state and acknowledges it, both keyed by the constructor's eventId.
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

class EventDetailViewModel(
    private val repo: ValdaTraRepository,
    private val eventId: Long,
) : ViewModel() {
    /**
     * Null until the repository first emits; collection continues 5 s after the last subscriber
     * leaves, so a quick resubscribe reuses it.
     */
    val event: StateFlow<EventEntity?> = repo.observeEvent(eventId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * The launch is cancelled if the ViewModel is cleared first.
     */
    fun acknowledge() {
        viewModelScope.launch { repo.acknowledgeEvent(eventId) }
    }
}
