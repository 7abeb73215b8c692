/*
 * Panels result; error holds a code when ok is false.
 */
package ro.valdatra.app.data.net

data class PanelsResponse(
    val ok: Boolean,
    val panels: List<PanelListItemDto> = emptyList(),
    val count: Int? = null,
    val error: String? = null
)
