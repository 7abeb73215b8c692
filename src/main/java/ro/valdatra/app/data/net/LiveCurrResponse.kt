/*
 * Carries live device and input state lists with an optional panel id, counts, server time and
 * error text; every field except ok has a default.
 */
package ro.valdatra.app.data.net

data class LiveCurrResponse(
    val ok: Boolean,
    val panelId: Long? = null,
    val serverTimeMs: Long? = null,
    val devices: List<LiveDeviceStateDto> = emptyList(),
    val inputs: List<LiveInputStateDto> = emptyList(),
    val countDevices: Int? = null,
    val countInputs: Int? = null,
    val error: String? = null,
)
