/*
 * Carries the live state of one input or output point; direction defaults to input when omitted,
 * and the optional bits, mask and parent fields default to null.
 */
package ro.valdatra.app.data.net

data class LiveIoStateDto(
    val direction: String = "input",
    val ioAddr: Int = 0,
    val lineNo: Int = 0,
    val state: String = "",
    val stateBits: Long? = null,
    val faultBits: Long? = null,
    val chMask: String? = null,
    val updatedAt: String? = null,
    val ioNr: Int? = null,
    val name: String? = null,
    val parentKind: String? = null,
    val parentLineNo: Int? = null,
    val parentElementNo: Int? = null,
    val parentModuleNo: Int? = null,
    val parentName: String? = null,
    val zoneNo: Int? = null,
)
