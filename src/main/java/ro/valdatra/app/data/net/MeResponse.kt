/*
 * Carries an ok flag plus an optional user and error, both defaulting to null.
 */
package ro.valdatra.app.data.net

data class MeResponse(
    val ok: Boolean,
    val user: UserDto? = null,
    val error: String? = null,
)
