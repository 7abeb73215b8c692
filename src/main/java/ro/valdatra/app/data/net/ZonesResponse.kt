/*
 * Zone-list reply: success flag, optional panel info, zones defaulting empty, count, error.
 */
package ro.valdatra.app.data.net

data class ZonesResponse(
    val ok: Boolean,
    val panel: PanelInfoDto? = null,
    val zones: List<ZoneDto> = emptyList(),
    val count: Int? = null,
    val error: String? = null
)
