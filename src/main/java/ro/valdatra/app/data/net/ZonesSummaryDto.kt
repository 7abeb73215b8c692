/*
 * Zone counts by state; every missing field defaults to zero.
 */
package ro.valdatra.app.data.net

data class ZonesSummaryDto(
    val total: Int = 0,
    val alarm: Int = 0,
    val prealarm: Int = 0,
    val disabled: Int = 0
)
