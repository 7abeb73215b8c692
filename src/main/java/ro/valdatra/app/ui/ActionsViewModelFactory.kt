/*
 * Builds an ActionsViewModel for one panel, passing the repository, panel id and interval (8000 ms
 * by default) straight to its constructor.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import ro.valdatra.app.data.AuthRepository

class ActionsViewModelFactory(
    private val authRepo: AuthRepository,
    private val panelId: Long,
    private val intervalMs: Long = 8_000L
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of ActionsViewModel, and any
        // other class throws.
        if (modelClass.isAssignableFrom(ActionsViewModel::class.java)) {
            return ActionsViewModel(authRepo, panelId, intervalMs) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
