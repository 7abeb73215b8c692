/*
 * Shows the details of one event taken from a StateFlow, with a loading text until the flow holds
 * a non-null event. Going back and acknowledging are left to the caller's callbacks. The screen
 * never changes the event itself, so the acknowledged state it shows only updates when the flow
 * emits a new value.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.StateFlow
import ro.valdatra.app.data.EventEntity
import ro.valdatra.app.ui.LocalRRDimens
import ro.valdatra.app.ui.components.RRScreen
import ro.valdatra.app.ui.components.SeverityChip
import ro.valdatra.app.ui.formatTs

@Composable
fun EventDetailScreen(
    eventFlow: StateFlow<EventEntity?>,
    onAck: () -> Unit,
    onBack: () -> Unit
) {
    // Each emission of the flow triggers recomposition, so the null or non-null branch below is
    // chosen again whenever the event changes.
    val eventState = eventFlow.collectAsState()
    val d = LocalRRDimens.current

    RRScreen {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Row {
                IconButton(onClick = onBack) { Text("←") }
                Text("Event", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 10.dp))
            }
        }

        // The value is read once into a local so the smart cast to non-null holds across the whole
        // else branch.
        val e = eventState.value
        if (e == null) {
            Text("Loading…")
        } else {
            OutlinedCard {
                Column(Modifier.padding(d.cardPadding), verticalArrangement = Arrangement.spacedBy(d.itemSpacing)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SeverityChip(e.severity)
                        Text(e.type.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    }

                    Text(e.message, style = MaterialTheme.typography.bodyLarge)

                    Text("Time: ${formatTs(e.createdAtMs)}", style = MaterialTheme.typography.bodyMedium)
                    Text("Panel ID: ${e.panelId}", style = MaterialTheme.typography.bodyMedium)
                    // A missing zone is shown as a dash; for example, an event with zoneNo null
                    // reads "Zone: -".
                    Text("Zone: ${e.zoneNo ?: "-"}", style = MaterialTheme.typography.bodyMedium)
                    Text("Source: ${e.source}", style = MaterialTheme.typography.bodyMedium)

                    Spacer(Modifier.height(6.dp))

                    // While the event is unacknowledged, a working button calls onAck. Afterwards,
                    // a disabled button with an empty handler fills the same full-width slot, so
                    // acknowledging again cannot be triggered here.
                    if (!e.acknowledged) {
                        Button(onClick = onAck, modifier = Modifier.fillMaxWidth()) { Text("Acknowledge") }
                    } else {
                        OutlinedButton(onClick = {}, enabled = false, modifier = Modifier.fillMaxWidth()) { Text("Acknowledged") }
                    }
                }
            }

            // This note appears only once an event has loaded, not during the loading state.
            Text("This is demo-only. No real VALDATRA connection yet.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
