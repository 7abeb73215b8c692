/*
 * Zone state payload; zoneNo, state and disabled have non-null defaults, and the rest default to
 * null.
 */
package ro.valdatra.app.data.net

data class ZoneDto(
    val zoneNo: Int = 0,
    val state: String = "",
    val disabled: Boolean = false,

    val faultBits: Int? = null,
    val extraBits: Int? = null,

    val updatedAt: String? = null,
    val description: String? = null
)
