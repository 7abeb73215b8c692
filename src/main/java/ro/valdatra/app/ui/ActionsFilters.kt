/*
 * Filter criteria for the actions screen; each field is optional and starts unset.
 */
package ro.valdatra.app.ui

data class ActionsFilters(
    val lineNo: Int? = null,
    val elementNo: Int? = null,
    val ioNr: Int? = null,
    val ioDirection: String? = null,
    val zoneNo: Int? = null,
    val state: String? = null,
    val allButNormal: Boolean = false
)
