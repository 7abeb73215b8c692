package ro.valdatra.app.data.net

/**
 * Only panelId is required; every other field defaults to null, so callers set just the addressing
 * style they use.
 */
data class CmdRequest(
    val panelId: Long,

    // Optional "target string" support
    val command: String? = null,
    val target: String? = null,

    // Explicit semantic action
    val action: String? = null,

    // Semantic addressing
    val lineNo: Int? = null,
    val elementNo: Int? = null,
    val zoneNo: Int? = null,

    // IO semantics
    val direction: String? = null,
    val ioAddr: Int? = null,
    val ioNr: Int? = null
)
