package ro.valdatra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import ro.valdatra.app.data.AuthRepository
import ro.valdatra.app.data.ValdaTraRepository
import ro.valdatra.app.ui.components.FlagPill
import ro.valdatra.app.ui.components.PillKind
import ro.valdatra.app.ui.screens.EventsScreen

/**
 * The Live tab: the panel's status and current devices, polled at the Live interval, above the
 * live events, which are stored through the repository and listed from the database.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LiveRoute(
    panelId: Long?,
    authRepo: AuthRepository,
    repo: ValdaTraRepository,
    liveIntervalSec: Int,
    nav: NavHostController,
) {
    if (panelId == null) return NoPanelSelected()
    val owner = rememberRouteViewModelStoreOwner(panelId, liveIntervalSec)
    val pollMs = liveIntervalSec * 1000L
    val statusVm: LiveStatusViewModel =
        viewModel(viewModelStoreOwner = owner, factory = LiveStatusViewModelFactory(authRepo, panelId, pollMs))
    val currVm: LiveCurrViewModel = viewModel(viewModelStoreOwner = owner, factory = LiveCurrViewModelFactory(authRepo, panelId))
    val liveEventsVm: LiveEventsViewModel =
        viewModel(viewModelStoreOwner = owner, factory = LiveEventsViewModelFactory(authRepo, repo, panelId, pollMs))
    val eventsVm: EventsViewModel = viewModel(viewModelStoreOwner = owner, factory = EventsViewModelFactory(repo, panelId))

    val status by statusVm.state.collectAsState()
    val curr by currVm.state.collectAsState()
    val liveEvents by liveEventsVm.state.collectAsState()
    val d = LocalRRDimens.current

    Column(Modifier.fillMaxSize()) {
        OutlinedCard(Modifier.fillMaxWidth().padding(start = d.pagePadding, end = d.pagePadding, top = d.pagePadding)) {
            Column(Modifier.padding(d.cardPadding), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Status", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                val data = status.data
                if (data == null) {
                    Text(if (status.loading) "Loading…" else "No status yet", style = MaterialTheme.typography.bodySmall)
                } else {
                    val f = data.derived
                    val flags = listOfNotNull(
                        "FIRE".takeIf { f?.fire == true }?.let { it to PillKind.Danger },
                        "FAULT".takeIf { f?.fault == true }?.let { it to PillKind.Warning },
                        "DISABLED".takeIf { f?.disabled == true }?.let { it to PillKind.Warning },
                        "TEST".takeIf { f?.test == true }?.let { it to PillKind.Amber },
                        "SERVICE".takeIf { f?.service == true }?.let { it to PillKind.Amber },
                        "ACK".takeIf { f?.ack == true }?.let { it to PillKind.Neutral },
                    ).ifEmpty { listOf("NORMAL" to PillKind.Success) }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        flags.forEach { (text, kind) -> FlagPill(text, kind) }
                    }
                    data.zones?.let { z ->
                        Text("Zones: ${z.total} · alarm ${z.alarm} · prealarm ${z.prealarm} · disabled ${z.disabled}", style = MaterialTheme.typography.bodySmall)
                    }
                    data.devices?.let { v ->
                        Text("Devices: ${v.total} · alarm ${v.alarm} · fault ${v.fault} · disabled ${v.disabled}", style = MaterialTheme.typography.bodySmall)
                    }
                    data.snapshotTime?.let { Text("Snapshot: $it", style = MaterialTheme.typography.bodySmall) }
                }
                listOfNotNull(status.error, curr.lastError, liveEvents.lastError).distinct().forEach {
                    Text("⚠ $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // Current non-normal devices and inputs, one line each.
                val current = curr.devices.map { "L${it.lineNo} / E${it.addrNo} ${it.label ?: it.klass}: ${it.state}" } +
                    curr.inputs.map { "IO ${it.ioAddr} ${it.name ?: it.label ?: ""}: ${it.state}" }
                if (current.isNotEmpty()) {
                    Text("Current", style = MaterialTheme.typography.titleSmall)
                    current.take(8).forEach { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1) }
                }
            }
        }
        Box(Modifier.weight(1f)) {
            EventsScreen(
                title = "Live",
                itemsFlow = eventsVm.liveEvents,
                onEventClick = { id -> nav.navigate(Dest.EventDetail.route.replace("{eventId}", id.toString())) },
                onAck = eventsVm::acknowledge,
            )
        }
    }
}
