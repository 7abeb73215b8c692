package ro.valdatra.app.data

/**
 * On-device persisted auth/session state (server URL, token, and account email).
 *
 * Token and email are null when no user is signed in.
 */
data class AuthPrefs(val serverBaseUrl: String, val authToken: String?, val authEmail: String?)
