/*
 * Holds one recorded history event: only id and tsMs must be given, and every other field is
 * optional, with kind, severity and category defaulting to "info" and entityType to "panel".
 */
package ro.valdatra.app.data.net

/**
 * State and the fault and extra bit fields each come as an old and new value pair, and any of them
 * may be null.
 */
data class HistoryEventDto(
    val id: Long,
    val tsMs: Long,
    val tsUtc: String? = null,

    val kind: String = "info",
    val severity: String = "info",
    val entityType: String = "panel",
    val category: String = "info",
    val rawCode: Int? = null,
    val text: String? = null,

    val zoneNo: Int? = null,
    val lineNo: Int? = null,
    val addrNo: Int? = null,
    val ioAddr: Int? = null,
    val groupNo: Int? = null,

    val oldState: String? = null,
    val newState: String? = null,

    val oldFaultBits: Int? = null,
    val newFaultBits: Int? = null,
    val oldExtraBits: Int? = null,
    val newExtraBits: Int? = null,

    val source: String? = null
)
