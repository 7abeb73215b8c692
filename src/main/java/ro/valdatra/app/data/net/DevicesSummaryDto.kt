/*
 * Holds device counts by state, with every count defaulting to zero.
 */
package ro.valdatra.app.data.net

data class DevicesSummaryDto(
    val total: Int = 0,
    val alarm: Int = 0,
    val prealarm: Int = 0,
    val fault: Int = 0,
    val disabled: Int = 0,
    val test: Int = 0,
    val on: Int = 0,
)
