/*
 * Describes one input/output point: its direction, address, line number and state, plus optional
 * bit fields, channel mask and details of the parent element, module and zone.
 */
package ro.valdatra.app.data.net

/**
 * Every field has a default, so an instance can be built with no arguments; non-null fields fall
 * back to an empty string or 0.
 */
data class IoDto(
    val direction: String = "",
    val ioAddr: Int = 0,
    val lineNo: Int = 0,
    val state: String = "",
    val stateBits: Int? = null,
    val faultBits: Int? = null,
    val chMask: String? = null,
    val updatedAt: String? = null,
    val ioNr: Int? = null,
    val name: String? = null,
    val parentKind: String? = null,
    val parentId: Int? = null,
    val parentLineNo: Int? = null,
    val parentElementNo: Int? = null,
    val parentName: String? = null,
    val parentModuleNo: Int? = null,
    val parentModuleType: String? = null,
    val zoneNo: Int? = null,
    val zoneDesc: String? = null,
    val parentTypeCode: Int? = null,
    val parentTypeName: String? = null,
    val parentSerialNr: Long? = null
)
