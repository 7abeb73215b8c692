/*
 * Three auth UI states; LoggedOut and LoggedIn both carry the stored AuthPrefs.
 */
package ro.valdatra.app.ui

import ro.valdatra.app.data.AuthPrefs

/**
 * High-level auth UI state.
 */
sealed class AuthState {
  data object Loading : AuthState()
  data class LoggedOut(val prefs: AuthPrefs) : AuthState()
  data class LoggedIn(val prefs: AuthPrefs) : AuthState()
}
