/*
 * Wraps the panel endpoints (elements, zones, IOs, commands) so that each call returns its result
 * paired with an error string instead of throwing. Each public call first resolves a client
 * through getApiOrNull, which also refreshes the shared token from the current auth preferences.
 * It then builds a Bearer header from that token. The client's token provider reads tokenRef each
 * time it is asked, so a cached client sees tokens stored after it was built. Cancellation is
 * rethrown, and any other failure becomes an empty list or null result with a message.
 */
package ro.valdatra.app.data.net

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.first
import ro.valdatra.app.data.AuthRepository

class PanelActionsRepository(
    private val authRepo: AuthRepository
) {
    // API client is cached per base URL and rebuilt only when the URL changes.
    @Volatile private var cachedBaseUrl: String? = null
    @Volatile private var cachedApi: ApiService? = null
    /**
     * Latest auth token, written by getApiOrNull and read by both the client's token provider and
     * authHeaderOrNull, so getApiOrNull must run before authHeaderOrNull.
     */
    private val tokenRef = AtomicReference<String?>(null)

    private suspend fun getApiOrNull(): ApiService? {
        val prefs = authRepo.authPrefsFlow.first()
        val baseUrl = prefs.serverBaseUrl
        // A blank URL returns before the token is stored, so tokenRef keeps its previous value.
        if (baseUrl.isBlank()) return null

        tokenRef.set(prefs.authToken)
        val cached = cachedApi
        // The cached client is reused only when the URL string matches exactly; any other URL
        // builds a new client that replaces both cached fields.
        if (cached != null && cachedBaseUrl == baseUrl) return cached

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

    private suspend fun authHeaderOrNull(): String? {
        // Surrounding whitespace is trimmed, so "  abc " becomes "Bearer abc"; a null or blank
        // token yields null, which callers report as "not_logged_in".
        val token = tokenRef.get()?.trim().orEmpty()
        if (token.isEmpty()) return null
        return "Bearer $token"
    }

    suspend fun fetchElements(
        panelId: Long,
        lineNo: Int? = null,
        state: String? = null
    ): Pair<List<ElementDto>, String?> {
        return try {
            val api = getApiOrNull() ?: return emptyList<ElementDto>() to "missing_server_url"
            val auth = authHeaderOrNull() ?: return emptyList<ElementDto>() to "not_logged_in"
            val res = api.elements(auth, panelId, lineNo, state)
            // A response with ok false and no error text is reported as "server_error".
            if (!res.ok) emptyList<ElementDto>() to (res.error ?: "server_error")
            else res.elements to null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other throwable becomes an empty list and an error string; the exception message
            // is used when present. Cancellation is rethrown so the caller stops.
            emptyList<ElementDto>() to (e.message ?: "network_error")
        }
    }

    suspend fun fetchZones(
        panelId: Long,
        state: String? = null,
        disabled: Boolean? = null
    ): Pair<List<ZoneDto>, String?> {
        return try {
            val api = getApiOrNull() ?: return emptyList<ZoneDto>() to "missing_server_url"
            val auth = authHeaderOrNull() ?: return emptyList<ZoneDto>() to "not_logged_in"
            val res = api.zones(auth, panelId, state, disabled.toBoolInt())
            if (!res.ok) emptyList<ZoneDto>() to (res.error ?: "server_error")
            else res.zones to null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList<ZoneDto>() to (e.message ?: "network_error")
        }
    }

    suspend fun fetchIos(
        panelId: Long,
        direction: String? = null,
        lineNo: Int? = null,
        elementNo: Int? = null,
        ioNr: Int? = null,
        state: String? = null,
        onlyNonNormal: Boolean? = null
    ): Pair<List<IoDto>, String?> {
        return try {
            val api = getApiOrNull() ?: return emptyList<IoDto>() to "missing_server_url"
            val auth = authHeaderOrNull() ?: return emptyList<IoDto>() to "not_logged_in"
            // onlyNonNormal is sent as 1, 0 or null through toBoolInt.
            val res = api.ios(auth, panelId, direction, lineNo, elementNo, ioNr, state, onlyNonNormal.toBoolInt())
            if (!res.ok) emptyList<IoDto>() to (res.error ?: "server_error")
            else res.ios to null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList<IoDto>() to (e.message ?: "network_error")
        }
    }

    suspend fun sendCmd(req: CmdRequest): Pair<CmdResponse?, String?> {
        return try {
            val api = getApiOrNull() ?: return null to "missing_server_url"
            val auth = authHeaderOrNull() ?: return null to "not_logged_in"
            val res = api.sendCmd(auth, req)
            // On success the whole response object is returned, not just one field of it.
            if (!res.ok) null to (res.error ?: "server_error")
            else res to null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null to (e.message ?: "network_error")
        }
    }

    /**
     * Maps true to 1 and false to 0; null stays null.
     */
    private fun Boolean?.toBoolInt(): Int? = this?.let { if (it) 1 else 0 }
}
