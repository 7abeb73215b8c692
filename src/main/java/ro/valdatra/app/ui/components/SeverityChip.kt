/*
 * Shows an event severity as a colored Material assist chip with an uppercase label. The when
 * picks a label and a container and label color pair from the theme for each EventSeverity value,
 * then one AssistChip draws the result.
 */
package ro.valdatra.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.valdatra.app.data.EventSeverity

@Composable
fun SeverityChip(sev: EventSeverity) {
    // The when has no else branch, so a new severity value will not compile until it gets a label
    // and colors here.
    val (label, colors) = when (sev) {
        EventSeverity.ALARM ->
            "ALARM" to AssistChipDefaults.assistChipColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                labelColor = MaterialTheme.colorScheme.onErrorContainer,
            )
        EventSeverity.WARNING ->
            "WARNING" to AssistChipDefaults.assistChipColors(
                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                labelColor = MaterialTheme.colorScheme.onTertiaryContainer,
            )
        EventSeverity.INFO ->
            "INFO" to AssistChipDefaults.assistChipColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                labelColor = MaterialTheme.colorScheme.onSecondaryContainer,
            )
    }
    // onClick does nothing, so the chip only labels; the end padding leaves 8 dp after it when
    // chips sit in a row.
    AssistChip(onClick = {}, label = { Text(label) }, colors = colors, modifier = Modifier.padding(end = 8.dp))
}
