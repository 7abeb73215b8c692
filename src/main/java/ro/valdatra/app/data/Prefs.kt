/*
 * Keeps panel selection, polling intervals, notification toggles, biometric lock settings and
 * sign-in data in one Preferences DataStore and exposes them as two mapped flows. Each setter runs
 * one edit transaction, and both flows re-emit after every edit. Interval and timeout ranges are
 * clamped both when written and when read, so a stored value outside the range still reaches
 * callers inside it.
 */
package ro.valdatra.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate gives every Prefs instance in the process the same DataStore for this
 * file.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "valdatra_prefs")

/** Persists and retrieves user selection + app settings. */
class Prefs(private val context: Context) {
    /** Reactive stream of persisted user prefs. */
    val flow = context.dataStore.data.map {
        // Missing keys fall back to defaults, except the selected panel, last site id and last
        // background time, which stay null.
        UserPrefs(
            selectedPanelId = it[PrefKeys.SELECTED_PANEL_ID],
            demoEnabled = it[PrefKeys.DEMO_ENABLED] ?: false,
            demoIntervalSec = (it[PrefKeys.DEMO_INTERVAL_SEC] ?: 5).coerceIn(2, 60),
            liveIntervalSec = (it[PrefKeys.LIVE_INTERVAL_SEC] ?: 5).coerceIn(4, 60),
            actionsIntervalSec = (it[PrefKeys.ACTIONS_INTERVAL_SEC] ?: 10).coerceIn(4, 60),
            notifFire = it[PrefKeys.NOTIF_FIRE] ?: false,
            notifFault = it[PrefKeys.NOTIF_FAULT] ?: false,
            notifDisable = it[PrefKeys.NOTIF_DISABLE] ?: false,
            notifIo = it[PrefKeys.NOTIF_IO] ?: false,
            notifLastSiteId = it[PrefKeys.NOTIF_LAST_SITE_ID],

            bioEnabled = it[PrefKeys.BIO_ENABLED] ?: false,
            bioTimeoutMin = (it[PrefKeys.BIO_TIMEOUT_MIN] ?: 5)
                .coerceIn(0, 10),
            bioLastBgAtMs = it[PrefKeys.BIO_LAST_BG_AT_MS]
        )
    }

    /** Reactive stream of persisted auth preferences. */
    val authFlow = context.dataStore.data.map {
        AuthPrefs(
            serverBaseUrl = (it[PrefKeys.SERVER_BASE_URL] ?: "").trim(),
            authToken = it[PrefKeys.AUTH_TOKEN],
            authEmail = it[PrefKeys.AUTH_EMAIL],
        )
    }

    /** Persist the selected panel id. */
    suspend fun setSelectedPanel(panelId: Long)
    { context.dataStore.edit { it[PrefKeys.SELECTED_PANEL_ID] = panelId } }

    /** Enable/disable demo mode. */
    suspend fun setDemoEnabled(enabled: Boolean)
    { context.dataStore.edit { it[PrefKeys.DEMO_ENABLED] = enabled } }

    /** Persist demo mode polling interval (seconds). */
    suspend fun setDemoIntervalSec(seconds: Int) {
        context.dataStore.edit {
            // Uses the same 2..60 range as the reader, so a request for 0 is stored as 2.
            it[PrefKeys.DEMO_INTERVAL_SEC] = seconds.coerceIn(2, 60)
        }
    }

    /** Persist live mode polling interval (seconds). */
    suspend fun setLiveIntervalSec(seconds: Int) {
        context.dataStore.edit {
            it[PrefKeys.LIVE_INTERVAL_SEC] = seconds.coerceIn(4, 60)
        }
    }

    /** Persist actions polling interval (seconds). */
    suspend fun setActionsIntervalSec(seconds: Int) {
        context.dataStore.edit {
            it[PrefKeys.ACTIONS_INTERVAL_SEC] = seconds.coerceIn(4, 60)
        }
    }

    /** Persist server base url (stored as trimmed). */
    suspend fun setServerBaseUrl(url: String) {
        context.dataStore.edit { it[PrefKeys.SERVER_BASE_URL] = url.trim() }
    }

    /** Persist auth token and email. */
    suspend fun setAuth(token: String, email: String) {
        // Both keys change in one transaction, so an authFlow collector never sees a new token
        // paired with an old email.
        context.dataStore.edit {
            it[PrefKeys.AUTH_TOKEN] = token
            it[PrefKeys.AUTH_EMAIL] = email
        }
    }

    /** Clear auth token and email. */
    suspend fun clearAuth() {
        // Removing the keys makes authFlow emit null for both fields.
        context.dataStore.edit {
            it.remove(PrefKeys.AUTH_TOKEN)
            it.remove(PrefKeys.AUTH_EMAIL)
        }
    }

    suspend fun setBioEnabled(enabled: Boolean) {
        context.dataStore.edit { it[PrefKeys.BIO_ENABLED] = enabled }
    }

    // Out-of-range input is pinned to the nearest bound, so 15 is stored as 10 and -3 as 0.
    suspend fun setBioTimeoutMin(minutes: Int) {
        context.dataStore.edit {
            it[PrefKeys.BIO_TIMEOUT_MIN] = minutes.coerceIn(0, 10)
        }
    }

    // Read back through the flow as bioLastBgAtMs, which is null until this is called or after
    // clearBioLastBackgroundAtMs.
    suspend fun setBioLastBackgroundAtMs(tsMs: Long) {
        context.dataStore.edit { it[PrefKeys.BIO_LAST_BG_AT_MS] = tsMs }
    }

    suspend fun clearBioLastBackgroundAtMs() {
        context.dataStore.edit { it.remove(PrefKeys.BIO_LAST_BG_AT_MS) }
    }

    suspend fun setNotifFire(enabled: Boolean) {
        context.dataStore.edit { it[PrefKeys.NOTIF_FIRE] = enabled }
    }

    suspend fun setNotifFault(enabled: Boolean) {
        context.dataStore.edit { it[PrefKeys.NOTIF_FAULT] = enabled }
    }

    suspend fun setNotifDisable(enabled: Boolean) {
        context.dataStore.edit { it[PrefKeys.NOTIF_DISABLE] = enabled }
    }

    suspend fun setNotifIo(enabled: Boolean) {
        context.dataStore.edit { it[PrefKeys.NOTIF_IO] = enabled }
    }

    suspend fun setNotifLastSiteId(siteId: Long) {
        context.dataStore.edit { it[PrefKeys.NOTIF_LAST_SITE_ID] = siteId }
    }

    // After removal, notifLastSiteId in the flow is null.
    suspend fun clearNotifLastSiteId() {
        context.dataStore.edit { it.remove(PrefKeys.NOTIF_LAST_SITE_ID) }
    }
}
