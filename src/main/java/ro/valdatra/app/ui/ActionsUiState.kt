/*
 * Immutable snapshot of the actions screen: loading and sending flags, separate load and command
 * errors, the last command reply, active filters and the loaded zones, elements and IOs.
 */
package ro.valdatra.app.ui

import ro.valdatra.app.data.net.CmdResponse
import ro.valdatra.app.data.net.ElementDto
import ro.valdatra.app.data.net.IoDto
import ro.valdatra.app.data.net.ZoneDto

data class ActionsUiState(
    val loading: Boolean = false,
    val sending: Boolean = false,
    val error: String? = null,
    val cmdError: String? = null,
    val lastCmd: CmdResponse? = null,
    val filters: ActionsFilters = ActionsFilters(),
    val zones: List<ZoneDto> = emptyList(),
    val elements: List<ElementDto> = emptyList(),
    val ios: List<IoDto> = emptyList()
)
