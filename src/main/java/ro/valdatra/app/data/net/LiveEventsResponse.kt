/*
 * Carries an event list with an optional panel id, server time, maximum event timestamp, count and
 * error text.
 */
package ro.valdatra.app.data.net

data class LiveEventsResponse(
    val ok: Boolean,
    val error: String? = null,
    val panelId: Long? = null,
    val serverTimeMs: Long? = null,
    val maxEventTsMs: Long? = null,
    val count: Int? = null,
    val events: List<LiveEventDto> = emptyList(),
)
