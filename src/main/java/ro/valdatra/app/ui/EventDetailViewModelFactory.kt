/*
 * Supplies repo and eventId to EventDetailViewModel, which has no no-argument constructor.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ro.valdatra.app.data.ValdaTraRepository

class EventDetailViewModelFactory(
    private val repo: ValdaTraRepository,
    private val eventId: Long,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Rejects any class that isn't EventDetailViewModel or a supertype of it, so the unchecked
        // cast below holds.
        if (!modelClass.isAssignableFrom(EventDetailViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        return EventDetailViewModel(repo, eventId) as T
    }
}
