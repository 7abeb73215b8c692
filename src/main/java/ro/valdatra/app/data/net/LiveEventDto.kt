/*
 * Holds one event record; only zoneNo is nullable, and no field has a default.
 */
package ro.valdatra.app.data.net

data class LiveEventDto(
    val id: Long,
    val tsMs: Long,
    val type: String,
    val severity: String,
    val zoneNo: Int?,
    val text: String,
    val acknowledged: Boolean,
)
