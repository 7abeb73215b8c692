/*
 * Wraps an element list with an ok flag, optional panel, count and error.
 */
package ro.valdatra.app.data.net

data class ElementsResponse(
    val ok: Boolean,
    val panel: PanelInfoDto? = null,
    val elements: List<ElementDto> = emptyList(),
    val count: Int? = null,
    val error: String? = null,
)
