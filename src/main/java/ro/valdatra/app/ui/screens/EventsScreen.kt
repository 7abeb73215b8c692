/*
 * Shows a titled screen that lists events from a StateFlow as cards. The flow is collected so each
 * new list redraws the screen. A card's click or acknowledge action passes that event's id to the
 * caller's callback.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.StateFlow
import ro.valdatra.app.data.EventEntity
import ro.valdatra.app.ui.LocalRRDimens
import ro.valdatra.app.ui.components.EventCard
import ro.valdatra.app.ui.components.RRScreen

@Composable
fun EventsScreen(
    title: String,
    itemsFlow: StateFlow<List<EventEntity>>,
    onEventClick: (Long) -> Unit,
    onAck: (Long) -> Unit,
) {
    // collectAsState starts from the StateFlow's current value, so the first frame already has a
    // list to show.
    val items by itemsFlow.collectAsState()
    val d = LocalRRDimens.current

    // LazyColumn does its own scrolling, so the outer screen is asked not to scroll.
    RRScreen(scrollable = false) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        // Only the exact title "Live" gets the live text. Any other title, such as "History",
        // shows "No history yet (demo)." The empty list below is still composed.
        if (items.isEmpty()) {
            Text(
                if (title == "Live") "No live events (demo)." else "No history yet (demo).",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(d.itemSpacing),
        ) {
            // Keys must be unique, so two events sharing an eventId would make LazyColumn throw.
            items(items, key = { it.eventId }) { e ->
                EventCard(
                    e = e,
                    onClick = { onEventClick(e.eventId) },
                    onAck = { onAck(e.eventId) },
                )
            }
        }
    }
}
