/*
 * Carries the addressing a command resolved to, mirroring CmdRequest's target, line, element, zone
 * and IO fields, plus resolvedFrom.
 */
package ro.valdatra.app.data.net

data class CmdResolvedDto(
    val panelId: Long? = null,
    val target: String? = null,
    val command: String? = null,

    val lineNo: Int? = null,
    val elementNo: Int? = null,
    val zoneNo: Int? = null,

    val direction: String? = null,
    val ioAddr: Int? = null,
    val ioNr: Int? = null,

    val resolvedFrom: String? = null
)
