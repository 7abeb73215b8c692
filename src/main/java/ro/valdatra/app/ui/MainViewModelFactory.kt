/*
 * Lets a ViewModelProvider create MainViewModel around the given repository. Requested classes
 * that MainViewModel cannot be assigned to throw IllegalArgumentException.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ro.valdatra.app.data.ValdaTraRepository

/**
 * Supplies the ValdaTraRepository that MainViewModel needs at construction.
 */
class MainViewModelFactory(
    private val repo: ValdaTraRepository
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            return MainViewModel(repo) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
