/*
 * Builds LiveStatusViewModel with the AuthRepository, panel id and poll interval the framework
 * cannot supply. A request for any class outside its type hierarchy throws
 * IllegalArgumentException.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ro.valdatra.app.data.AuthRepository

class LiveStatusViewModelFactory(
    private val authRepo: AuthRepository,
    private val panelId: Long,
    private val pollMs: Long
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(LiveStatusViewModel::class.java)) {
            return LiveStatusViewModel(authRepo, panelId, pollMs) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
