/*
 * Wraps a list of history events with an ok flag; events defaults to empty, and each other field
 * may be null.
 */
package ro.valdatra.app.data.net

data class HistoryResponse(
    val ok: Boolean,
    val panelId: Long? = null,
    val panel: PanelInfoDto? = null,
    val count: Int? = null,
    val nextBeforeId: Long? = null,
    val serverTimeMs: Long? = null,
    val events: List<HistoryEventDto> = emptyList(),
    val error: String? = null
)
