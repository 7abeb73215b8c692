/*
 * Fetches recent live events for one panel: at most 200 by default, and only those since sinceMs
 * when it is given, with both values passed unchanged to the server. Every failure returns ok
 * false, count 0 and an empty event list with an error code, so callers can read events without
 * null checks.
 */
package ro.valdatra.app.data.net

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.first
import ro.valdatra.app.data.AuthRepository

class PanelLiveEventsRepository(private val authRepo: AuthRepository) {
    @Volatile private var cachedBaseUrl: String? = null
    @Volatile private var cachedApi: ApiService? = null
    private val tokenRef = AtomicReference<String?>(null)

    private suspend fun getApiOrNull(): ApiService? {
        val p = authRepo.authPrefsFlow.first()
        if (p.serverBaseUrl.isBlank()) return null
        tokenRef.set(p.authToken)
        val base = p.serverBaseUrl
        val existing = cachedApi
        // The client is reused only while the base URL is unchanged. tokenRef was already
        // refreshed above, so the old provider returns the new token.
        if (existing != null && cachedBaseUrl == base) return existing
        val provider = object : ApiClient.TokenProvider { override fun getToken(): String? = tokenRef.get() }
        val api = ApiClient.create(base, provider)
        cachedBaseUrl = base
        cachedApi = api
        return api
    }

    suspend fun fetch(panelId: Long, limit: Int = 200, sinceMs: Long? = null): LiveEventsResponse {
        val api = getApiOrNull() ?: return LiveEventsResponse(ok = false, error = "missing_server_url", count = 0, events = emptyList())
        val token = (tokenRef.get() ?: "").trim()
        // Checked after getApiOrNull, so a missing URL wins over a missing login.
        if (token.isBlank()) return LiveEventsResponse(ok = false, error = "not_logged_in", count = 0, events = emptyList())
        return try {
            api.panelLiveEvents("Bearer $token", panelId, limit, sinceMs)
        } catch (_: Exception) {
            LiveEventsResponse(ok = false, error = "network_error", count = 0, events = emptyList())
        }
    }
}
