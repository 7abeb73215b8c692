/*
 * DataStore Preferences keys for panel selection, demo mode, refresh intervals, notification
 * toggles, server address, sign-in details and the biometric gate. Each name string is the stored
 * key, so renaming one loses the value already saved under it.
 */
package ro.valdatra.app.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object PrefKeys {
    /**
     * Keys carry no default, so reading one before anything is written yields null and readers
     * must supply a fallback.
     */
    val SELECTED_PANEL_ID: Preferences.Key<Long> = longPreferencesKey("selected_panel_id")
    val DEMO_ENABLED: Preferences.Key<Boolean> = booleanPreferencesKey("demo_enabled")
    val DEMO_INTERVAL_SEC: Preferences.Key<Int> = intPreferencesKey("demo_interval_sec")

    // Auto-refresh intervals
    val LIVE_INTERVAL_SEC: Preferences.Key<Int> = intPreferencesKey("live_interval_sec")
    val ACTIONS_INTERVAL_SEC: Preferences.Key<Int> = intPreferencesKey("actions_interval_sec")

    // Notification toggles (stored in DataStore)
    val NOTIF_FIRE: Preferences.Key<Boolean> = booleanPreferencesKey("notif_fire")
    val NOTIF_FAULT: Preferences.Key<Boolean> = booleanPreferencesKey("notif_fault")
    val NOTIF_DISABLE: Preferences.Key<Boolean> = booleanPreferencesKey("notif_disable")
    val NOTIF_IO: Preferences.Key<Boolean> = booleanPreferencesKey("notif_io")

    val NOTIF_LAST_SITE_ID: Preferences.Key<Long> = longPreferencesKey("notif_last_site_id")

    val SERVER_BASE_URL: Preferences.Key<String> = stringPreferencesKey("server_base_url")

    val AUTH_TOKEN: Preferences.Key<String> = stringPreferencesKey("auth_token")
    val AUTH_EMAIL: Preferences.Key<String> = stringPreferencesKey("auth_email")

    // Biometric lock (app gate)
    val BIO_ENABLED: Preferences.Key<Boolean> = booleanPreferencesKey("bio_enabled")
    /**
     * By name this key holds an Int in minutes, while BIO_LAST_BG_AT_MS holds a Long in
     * milliseconds, so comparing the two needs a unit conversion.
     */
    val BIO_TIMEOUT_MIN: Preferences.Key<Int> = intPreferencesKey("bio_timeout_min")
    val BIO_LAST_BG_AT_MS: Preferences.Key<Long> = longPreferencesKey("bio_last_bg_at_ms")
}
