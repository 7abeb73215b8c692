/*
 * User account payload; only company, site, name, display name and phone may be null.
 */
package ro.valdatra.app.data.net

data class UserDto(
    val id: Long,
    val companyId: Long?,
    val siteId: Long?,
    val email: String,
    val name: String?,
    val displayName: String?,
    val phone: String?,
    val isAdmin: Boolean,
    val active: Boolean,
    val forceChange: Boolean
)
