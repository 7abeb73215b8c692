/*
 * Supplies LiveCurrViewModel with a repository and panel id, leaving the polling interval at its
 * default.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ro.valdatra.app.data.AuthRepository

class LiveCurrViewModelFactory(
    private val authRepo: AuthRepository,
    private val panelId: Long
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also accepts any supertype of LiveCurrViewModel; other classes throw.
        if (modelClass.isAssignableFrom(LiveCurrViewModel::class.java)) {
            return LiveCurrViewModel(authRepo = authRepo, panelId = panelId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
