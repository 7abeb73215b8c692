/*
 * Carries one input's live state as plain values; every field has a default, so the class can be
 * built with no arguments, and optional fields such as fault bits stay null.
 */
package ro.valdatra.app.data.net

data class LiveInputStateDto(
    val lineNo: Int = 0,
    val ioAddr: Int = 0,
    val state: String = "",
    val label: String? = null,
    val chMask: String? = null,
    val stateBits: Long? = null,
    val faultBits: Long? = null,
    val updatedAt: String? = null,
    val ioNr: Int? = null,
    val name: String? = null,
    val parentLineNo: Int? = null,
    val parentElementNo: Int? = null,
    val parentModuleNo: Int? = null,
    val parentName: String? = null,
    val zoneNo: Int? = null,
)
