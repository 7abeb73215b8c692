/*
 * Immutable UI state holding loading and error status, last sync time, and lists of live devices
 * and inputs.
 */
package ro.valdatra.app.ui

import ro.valdatra.app.data.net.LiveDeviceStateDto
import ro.valdatra.app.data.net.LiveInputStateDto

data class LiveCurrUiState(
    val isLoading: Boolean = false,
    val lastError: String? = null,
    val lastSyncMs: Long? = null,
    val devices: List<LiveDeviceStateDto> = emptyList(),
    val inputs: List<LiveInputStateDto> = emptyList(),
)
