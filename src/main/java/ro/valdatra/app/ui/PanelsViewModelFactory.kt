/*
 * Creates PanelsViewModel for ViewModelProvider, handing it the data and auth repositories held by
 * the factory; any other requested class makes create throw IllegalArgumentException.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ro.valdatra.app.data.AuthRepository
import ro.valdatra.app.data.ValdaTraRepository

class PanelsViewModelFactory(
    private val repo: ValdaTraRepository,
    private val authRepo: AuthRepository
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches requests for a supertype of PanelsViewModel, such as
        // ViewModel itself.
        if (modelClass.isAssignableFrom(PanelsViewModel::class.java)) {
            return PanelsViewModel(repo, authRepo) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
