/*
 * Describes one element, identified by line and element number, with its state text, optional bit
 * fields, zone, type and description.
 */
package ro.valdatra.app.data.net

/**
 * Only lineNo, elementNo and state are non-null.
 */
data class ElementDto(
    val lineNo: Int = 0,
    val elementNo: Int = 0,
    val klass: String? = null,
    val state: String = "",
    val stateBits: Int? = null,
    val faultBits: Int? = null,
    val extraBits: Int? = null,
    val updatedAt: String? = null,
    val zoneNo: Int? = null,
    val zoneDesc: String? = null,
    val typeCode: Int? = null,
    val typeName: String? = null,
    val serialNr: Long? = null,
    val description: String? = null,
    val type: ElementTypeDto? = null,
)
