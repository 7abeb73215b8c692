/*
 * Fetches live current data for one panel from the configured server. Every failure becomes a
 * LiveCurrResponse with ok false and an error code instead of an exception. getApiOrNull reads the
 * current auth preferences and reuses one client per server base URL. fetch then checks the token
 * and calls the endpoint.
 */
package ro.valdatra.app.data.net

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.first
import ro.valdatra.app.data.AuthRepository

class PanelLiveCurrRepository(
    private val authRepo: AuthRepository,
) {
    @Volatile private var cachedBaseUrl: String? = null
    @Volatile private var cachedApi: ApiService? = null

    private val tokenRef = AtomicReference<String?>(null)

    /**
     * Stores the latest token before the cache check, so a reused client's provider also sees it.
     * A changed base URL builds a new client.
     */
    private suspend fun getApiOrNull(): ApiService? {
        val p = authRepo.authPrefsFlow.first()
        if (p.serverBaseUrl.isBlank()) return null
        tokenRef.set(p.authToken)

        val base = p.serverBaseUrl
        val existing = cachedApi
        if (existing != null && cachedBaseUrl == base) return existing

        val provider = object : ApiClient.TokenProvider {
            override fun getToken(): String? = tokenRef.get()
        }

        val api = ApiClient.create(base, provider)
        cachedBaseUrl = base
        cachedApi = api
        return api
    }

    suspend fun fetch(panelId: Long): LiveCurrResponse {
        val api = getApiOrNull() ?: return LiveCurrResponse(
            ok = false,
            error = "missing_server_url"
        )
        val token = (tokenRef.get() ?: "").trim()
        if (token.isBlank()) return LiveCurrResponse(false, error = "not_logged_in")

        return try {
            api.panelLiveCurr(auth = "Bearer $token", panelId = panelId)
        } catch (_: Exception) {
            LiveCurrResponse(false, error = "network_error")
        }
    }
}
