/*
 * Fetches live status for one panel and echoes panelId in every failure response, so callers can
 * match results to panels. getApiOrNull reads auth preferences once per call, caches one client
 * per base URL and refreshes the shared token. fetch then rejects a blank token and maps any
 * exception from the call to network_error.
 */
package ro.valdatra.app.data.net

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.first
import ro.valdatra.app.data.AuthRepository

class PanelLiveStatusRepository(
    private val authRepo: AuthRepository,
) {
    @Volatile private var cachedBaseUrl: String? = null
    @Volatile private var cachedApi: ApiService? = null
    private val tokenRef = AtomicReference<String?>(null)

    private suspend fun getApiOrNull(): ApiService? {
        val p = authRepo.authPrefsFlow.first()
        if (p.serverBaseUrl.isBlank()) return null
        tokenRef.set(p.authToken)

        val base = p.serverBaseUrl
        val existing = cachedApi
        if (existing != null && cachedBaseUrl == base) return existing

        val provider = object : ApiClient.TokenProvider { override fun getToken(): String? = tokenRef.get() }
        val api = ApiClient.create(base, provider)
        cachedBaseUrl = base
        cachedApi = api
        return api
    }

    suspend fun fetch(panelId: Long): LiveStatusResponse {
        val api = getApiOrNull() ?: return LiveStatusResponse(
            ok = false,
            panelId = panelId,
            error = "missing_server_url"
        )

        // Null becomes empty and whitespace is trimmed, so a token of only spaces counts as logged
        // out.
        val token = (tokenRef.get() ?: "").trim()
        if (token.isBlank()) return LiveStatusResponse(false, panelId, error = "not_logged_in")

        return try {
            api.panelLiveStatus(auth = "Bearer $token", panelId = panelId)
        } catch (_: Exception) {
            LiveStatusResponse(false, panelId, error = "network_error")
        }
    }
}
