package ro.valdatra.app.data.net

/**
 * Răspuns cu snapshot-ul live al panelului.
 */
data class LiveStatusResponse(
    val ok: Boolean,
    val panelId: Long,
    val panel: PanelInfoDto? = null,

    val snapshotId: Long? = null,
    val snapshotTime: String? = null,

    val status: PanelStatusDto? = null,
    val zones: ZonesSummaryDto? = null,
    val devices: DevicesSummaryDto? = null,
    val derived: DerivedFlagsDto? = null,

    val liveDevices: List<LiveDeviceStateDto> = emptyList(),
    val activeInputs: List<LiveInputStateDto> = emptyList(),
    val liveIos: List<LiveIoStateDto> = emptyList(),

    val serverTimeMs: Long? = null,
    val error: String? = null,
)
