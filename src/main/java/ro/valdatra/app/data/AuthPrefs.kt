package ro.valdatra.app.data

/**
 * Token and email are null when no user is signed in.
 */
data class AuthPrefs(val serverBaseUrl: String, val authToken: String?, val authEmail: String?)
