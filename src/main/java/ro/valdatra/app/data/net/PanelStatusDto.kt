/*
 * Panel status payload; every field is nullable and defaults to null.
 */
package ro.valdatra.app.data.net

data class PanelStatusDto(
    val mode: String? = null,
    val flags: Long? = null,
    val version: String? = null,
    val updatedAt: String? = null
)
