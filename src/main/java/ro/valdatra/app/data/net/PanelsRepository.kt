/*
 * Fetches the panel list from the server named in the auth preferences, and reports a missing URL,
 * a missing token or a failure as an error code in PanelsResponse rather than throwing. On every
 * fetch, getApiOrNull refreshes the shared token reference and reuses one ApiService while the
 * base URL stays the same. The client's token provider reads that reference.
 */
package ro.valdatra.app.data.net

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.first
import ro.valdatra.app.data.AuthRepository

class PanelsRepository(
    private val authRepo: AuthRepository
) {

    @Volatile private var cachedApi: ApiService? = null
    @Volatile private var cachedBaseUrl: String? = null
    private val tokenRef = AtomicReference<String?>(null)

    private suspend fun getApiOrNull(): ApiService? {
        val p = authRepo.authPrefsFlow.first()

        if (p.serverBaseUrl.isBlank()) return null

        // Set before the cache check, so the provider of a reused client sees the latest token.
        tokenRef.set(p.authToken)

        val base = p.serverBaseUrl
        val cached = cachedApi
        if (cached != null && cachedBaseUrl == base) return cached

        val provider = object : ApiClient.TokenProvider {
            override fun getToken(): String? = tokenRef.get()
        }

        val created = ApiClient.create(
            baseUrlRaw = base,
            tokenProvider = provider
        )

        cachedBaseUrl = base
        cachedApi = created
        return created
    }

    suspend fun fetch(): PanelsResponse {
        val api = getApiOrNull()
            ?: return PanelsResponse(ok = false, error = "missing_server_url")

        // A token of only whitespace counts as missing.
        val token = tokenRef.get()?.trim().orEmpty()
        if (token.isEmpty()) {
            return PanelsResponse(ok = false, error = "not_logged_in")
        }

        return try {
            api.panels("Bearer $token")
        } catch (_: Exception) {
            PanelsResponse(ok = false, error = "network_error")
        }
    }
}
