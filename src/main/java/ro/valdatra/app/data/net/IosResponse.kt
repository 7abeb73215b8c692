/*
 * Carries a success flag, optional panel details, count and error alongside a list of IoDto
 * entries.
 */
package ro.valdatra.app.data.net

data class IosResponse(
    val ok: Boolean,
    val panel: PanelInfoDto? = null,
    val ios: List<IoDto> = emptyList(),
    val count: Int? = null,
    val error: String? = null
)
