package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ro.valdatra.app.data.AuthPrefs
import ro.valdatra.app.data.AuthRepository

/**
 * Owns authentication state for the UI.
 *
 * - Reads persisted preferences (server url, email, token).
 * - Auto-enters the app on launch once a valid token is confirmed.
 * - Clears invalid/expired tokens so the login screen shows immediately.
 */
class AuthViewModel(
  private val authRepo: AuthRepository,
) : ViewModel() {

  private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
  val state: StateFlow<AuthState> = _state

  /** Current auth preferences (server url, email) for prefilling the login UI. */
  val authPrefs: StateFlow<AuthPrefs> = authRepo.authPrefsFlow.stateIn(
    scope = viewModelScope,
    started = SharingStarted.WhileSubscribed(5_000),
    initialValue = AuthPrefs(serverBaseUrl = "", authToken = null, authEmail = null),
  )

  init {
    viewModelScope.launch {
      // Reads a single snapshot; later pref changes do not re-run this check.
      val prefs = authRepo.authPrefsFlow.first()
      val token = prefs.authToken
      if (token.isNullOrBlank()) {
        _state.value = AuthState.LoggedOut(prefs)
        return@launch
      }

      // Validate token; if invalid, clear token and show login.
      val me = authRepo.validateToken()
      if (me.ok) {
        _state.value = AuthState.LoggedIn(prefs)
      } else {
        // Clears the rejected token before showing login, so the next launch does not validate it
        // again.
        authRepo.logout()
        // The form keeps the session's URL and email; logout removes the email from storage.
        _state.value = AuthState.LoggedOut(prefs.copy(authToken = null))
      }
    }
  }

  /** Performs login and updates UI state. Reports an error string if it fails. */
  fun login(
    serverUrl: String,
    email: String,
    password: String,
    deviceLabel: String?,
    onResult: (success: Boolean, error: String?) -> Unit,
  ) {
    viewModelScope.launch {
      val resp = authRepo.login(
        serverBaseUrl = serverUrl,
        email = email,
        password = password,
        deviceLabel = deviceLabel,
      )

      // A success response without a token counts as failure, reported as "missing_token".
      if (resp.ok && !resp.token.isNullOrBlank()) {
        // authPrefs.value may not yet reflect prefs just saved by login.
        _state.value = AuthState.LoggedIn(authPrefs.value)
        onResult(true, null)
      } else {
        onResult(false, resp.error ?: "missing_token")
      }
    }
  }

  /** Clears the stored token and returns to the login screen. */
  fun logout() {
    viewModelScope.launch {
      val prefs = authRepo.authPrefsFlow.first()
      authRepo.logout()
      _state.value = AuthState.LoggedOut(prefs.copy(authToken = null))
    }
  }
}
