/*
 * Carries a login result, where every field except ok defaults to null when absent.
 */
package ro.valdatra.app.data.net

data class LoginResponse(
    val ok: Boolean,
    val token: String? = null,
    val expiresAt: String? = null,
    val user: UserDto? = null,
    val error: String? = null,
)
