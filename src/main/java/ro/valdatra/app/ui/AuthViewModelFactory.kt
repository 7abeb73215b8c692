/*
 * Hands AuthViewModel its AuthRepository when the ViewModel provider asks; other classes are
 * rejected.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ro.valdatra.app.data.AuthRepository

/**
 * Minimal ViewModel factory so we can inject our repository.
 */
class AuthViewModelFactory(
  private val authRepo: AuthRepository,
) : ViewModelProvider.Factory {
  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    // Also matches requests for ViewModel itself or another supertype of AuthViewModel, so the
    // unchecked cast holds.
    if (modelClass.isAssignableFrom(AuthViewModel::class.java)) {
      return AuthViewModel(authRepo) as T
    }
    throw IllegalArgumentException("Unknown ViewModel class")
  }
}
