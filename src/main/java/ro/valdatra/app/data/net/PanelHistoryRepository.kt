/*
 * Fetches a page of a panel's history, building the API client from the server URL and token in
 * the auth preferences. getApiOrNull stores the token in tokenRef and reuses the cached client
 * unless the URL changed. The client's token provider reads tokenRef, so a new token is used
 * without rebuilding the client. fetch returns a blank URL, an empty token or any exception as a
 * failed HistoryResponse with an error code.
 */
package ro.valdatra.app.data.net

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.first
import ro.valdatra.app.data.AuthRepository

class PanelHistoryRepository(
    private val authRepo: AuthRepository
) {
    private val tokenRef = AtomicReference<String>(null)

    @Volatile
    private var cachedApi: ApiService? = null
    @Volatile
    private var cachedBaseUrl: String? = null

    private suspend fun getApiOrNull(): ApiService? {
        val prefs = authRepo.authPrefsFlow.first()

        if (prefs.serverBaseUrl.isBlank()) return null
        // Set before the cache check, so a reused client also sends the latest token.
        tokenRef.set(prefs.authToken)

        val baseUrl = prefs.serverBaseUrl

        // Recreate if baseUrl changed
        if (cachedApi != null && cachedBaseUrl == baseUrl) return cachedApi!!

        val api = ApiClient.create(
            baseUrlRaw = baseUrl,
            tokenProvider = object : ApiClient.TokenProvider {
                override fun getToken(): String? = tokenRef.get()
            }
        )

        cachedBaseUrl = baseUrl
        cachedApi = api
        return api
    }

    suspend fun fetch(
        panelId: Long,
        limit: Int = 100,
        beforeId: Long? = null,
        fromMs: Long? = null,
        toMs: Long? = null,
        typesCsv: String? = null,
        ): HistoryResponse {
        val api = getApiOrNull()
            ?: return HistoryResponse(false, panelId, error = "missing_server_url")

        val token = tokenRef.get().orEmpty().trim()
        if (token.isEmpty()) return HistoryResponse(false, panelId, error = "not_logged_in")

        // Clamped to 10..500, so 5 becomes 10 and 1000 becomes 500.
        val safeLimit = limit.coerceIn(10, 500)

        return try {
            api.panelHistory("Bearer $token", panelId, safeLimit, beforeId, fromMs, toMs, typesCsv)

        } catch (_: Exception) {
            HistoryResponse(false, panelId, error = "network_error")
        }
    }
}
