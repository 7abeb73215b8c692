/*
 * Handles sign-in against a configurable server and keeps the resulting session in Prefs. login
 * resolves and stores the server URL, calls the login endpoint on the IO dispatcher, and saves the
 * token and trimmed email on success. validateToken reads one snapshot of the stored settings and
 * checks the token through the me endpoint. Failures come back as response objects carrying error
 * codes instead of thrown exceptions.
 */
package ro.valdatra.app.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import ro.valdatra.app.data.net.ApiClient
import ro.valdatra.app.data.net.LoginRequest
import ro.valdatra.app.data.net.LoginResponse
import ro.valdatra.app.data.net.MeResponse

class AuthRepository(appContext: Context) {

    companion object {
        const val DEFAULT_SERVER_BASE_URL = "https://app.example"
    }

    private val prefs = Prefs(appContext)

    val authPrefsFlow: Flow<AuthPrefs> = prefs.authFlow
    /**
     * Logged-in state depends only on whether a non-blank token is stored, so clearing the auth
     * settings makes this emit false.
     */
    val isLoggedInFlow: Flow<Boolean> = authPrefsFlow.map { !it.authToken.isNullOrBlank() }

    suspend fun setServerBaseUrl(url: String) {
        prefs.setServerBaseUrl(url)
    }

    suspend fun login(
        serverBaseUrl: String,
        email: String,
        password: String,
        deviceLabel: String? = null,
    ): LoginResponse {
        // A blank argument falls back to the default URL before normalization, and a blank
        // normalized result returns missing_server_url without any network call.
        val requestedBaseUrl = serverBaseUrl.ifBlank { DEFAULT_SERVER_BASE_URL }
        val baseUrl = ApiClient.normalizeBaseUrl(requestedBaseUrl)
        if (baseUrl.isBlank()) {
            return LoginResponse(false, null, null, null, "missing_server_url")
        }

        // Persist the resolved server URL before making the request
        prefs.setServerBaseUrl(baseUrl)

        return withContext(Dispatchers.IO) {
            try {
                val service = ApiClient.create(baseUrl, null)
                val resp = service.login(
                    LoginRequest(
                        email.trim(),
                        password,
                        deviceLabel,
                    )
                )

                // A response with ok set but a blank token is still returned but leaves the stored
                // auth unchanged.
                if (resp.ok && !resp.token.isNullOrBlank()) {
                    prefs.setAuth(resp.token, email.trim())
                }

                resp
            } catch (e: Exception) {
                // Any exception from creating the client or making the call is reported as
                // network_error.
                LoginResponse(false, null, null, null, "network_error")
            }
        }
    }

    /**
     * Validates current token against the server.
     */
    suspend fun validateToken(): MeResponse {
        // first() reads the current settings once rather than observing later changes.
        val ap = prefs.authFlow.first()
        val baseUrl = ApiClient.normalizeBaseUrl(ap.serverBaseUrl)
        val token = ap.authToken

        // The URL is checked before the token, so when both are missing the result is
        // missing_server_url.
        if (baseUrl.isBlank()) return MeResponse(false, null, "missing_server_url")
        if (token.isNullOrBlank()) return MeResponse(false, null, "missing_token")

        return withContext(Dispatchers.IO) {
            try {
                val api = ApiClient.create(baseUrl, object : ApiClient.TokenProvider {
                    // The provider returns the token captured from the snapshot, not a fresh read
                    // from Prefs.
                    override fun getToken(): String? = token
                })
                api.me()
            } catch (e: Exception) {
                MeResponse(false, null, "network_error")
            }
        }
    }

    suspend fun logout() {
        prefs.clearAuth()
        // Also clear the biometric timeout marker on logout.
        prefs.clearBioLastBackgroundAtMs()
    }
}
