/*
 * Lets the ViewModel framework build a LiveEventsViewModel with a repository pair, panel id and
 * polling interval it cannot supply on its own.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ro.valdatra.app.data.AuthRepository
import ro.valdatra.app.data.ValdaTraRepository

class LiveEventsViewModelFactory(
    private val authRepo: AuthRepository,
    private val rrRepo: ValdaTraRepository,
    private val panelId: Long,
    private val intervalMs: Long
) : ViewModelProvider.Factory {

    /**
     * isAssignableFrom also accepts a request for a supertype such as ViewModel itself; every
     * other class throws.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(LiveEventsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return LiveEventsViewModel(authRepo, rrRepo, panelId, intervalMs) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
