/*
 * Shows the panels the user can choose from, under a header that reports the sync state and offers
 * a refresh button. The caller owns all state: the panel list, the selected id and the sync status
 * come in as parameters, and taps go back out through onSelect and onRefresh, so the screen keeps
 * nothing of its own. The header line is picked from the sync state. An empty list adds a notice
 * card, and each panel gets a clickable card that is tinted when its id matches the selection.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ro.valdatra.app.data.PanelEntity
import ro.valdatra.app.ui.PanelsUiState
import ro.valdatra.app.ui.components.RRScreen

/**
 * selectedPanelId may be null, and then no card is marked selected, because a panel's Long id
 * never equals null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PanelPickerScreen(
    panels: List<PanelEntity>,
    selectedPanelId: Long?,
    onSelect: (panelId: Long) -> Unit,
    ui: PanelsUiState,
    onRefresh: () -> Unit
) {
    // Not scrollable: the LazyColumn below scrolls by itself and needs a bounded height.
    RRScreen(scrollable = false) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column {
                Text("Panels", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                // The branch order sets priority: loading beats an error, and an error beats a
                // past sync. A state with loading true and a non-null error still reads "Syncing
                // from server…", and the error text only appears once loading ends.
                val line = when {
                    ui.loading -> "Syncing from server…"
                    ui.error != null -> "Sync failed: ${ui.error}"
                    ui.lastSyncMs != null -> "Synced"
                    else -> "Not synced yet"
                }
                Text(line, style = MaterialTheme.typography.bodyMedium)
            }
            // The button is disabled while loading is true, so a tap cannot ask for another
            // refresh during a sync in progress.
            TextButton(onClick = onRefresh, enabled = !ui.loading) { Text("Refresh") }
        }

        // The notice is drawn in addition to the LazyColumn, which then has no items, so only the
        // header and this card are visible.
        if (panels.isEmpty()) {
            OutlinedCard(colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Text("No panels available for this account.", modifier = Modifier.padding(14.dp))
            }
        }

        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keying by panelId keeps each item's composition tied to its panel when the list
            // changes order. LazyColumn needs keys to be unique, so two panels with the same id
            // would fail at runtime.
            items(panels, key = { it.panelId }) { panel ->
                val isSelected = panel.panelId == selectedPanelId
                // A tap only reports the panel's id. The highlight moves only when the caller
                // passes back a new selectedPanelId.
                OutlinedCard(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.outlinedCardColors(
                        containerColor = if (isSelected) {
                            // The selected card gets the primary color at 12% opacity, and all
                            // other cards use the plain surface color.
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                        } else {
                            MaterialTheme.colorScheme.surface
                        }
                    ),
                    onClick = { onSelect(panel.panelId) }
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(panel.name, fontWeight = FontWeight.SemiBold)
                            if (isSelected) {
                                Text(
                                    "SELECTED",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                        Text(
                            panel.model,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // An ip that is empty or only whitespace hides this line instead of
                        // leaving a blank row. A long value wraps to at most two lines and then
                        // ends with an ellipsis.
                        if (panel.ip.isNotBlank()) {
                            Text(
                                panel.ip,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}
