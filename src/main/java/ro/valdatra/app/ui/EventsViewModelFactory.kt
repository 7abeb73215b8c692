/*
 * Supplies repo and panelId to EventsViewModel, which has no no-argument constructor.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ro.valdatra.app.data.ValdaTraRepository

class EventsViewModelFactory(
    private val repo: ValdaTraRepository,
    private val panelId: Long,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only EventsViewModel or a supertype of it passes, so the unchecked cast below cannot
        // fail.
        if (!modelClass.isAssignableFrom(EventsViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        return EventsViewModel(repo, panelId) as T
    }
}
