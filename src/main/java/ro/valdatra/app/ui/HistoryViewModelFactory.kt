/*
 * Builds a HistoryViewModel for ViewModelProvider from the factory's auth repository and panel id,
 * leaving pageSize at its default.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ro.valdatra.app.data.AuthRepository

class HistoryViewModelFactory(
    private val authRepo: AuthRepository,
    private val panelId: Long,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(HistoryViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return HistoryViewModel(authRepo, panelId) as T
        }
        // Any other requested class is rejected.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
