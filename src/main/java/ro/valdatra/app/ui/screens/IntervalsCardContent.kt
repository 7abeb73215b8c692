/*
 * Shows a collapsible card for the Live and Actions update intervals. Current values are read from
 * prefs, and slider moves are passed to the two callbacks. The open or closed flag is a
 * MutableState owned by the caller. The header is always shown with both values; the explanation
 * and sliders appear only when the flag is true.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ro.valdatra.app.data.UserPrefs
import ro.valdatra.app.ui.RRDimens

@Composable
internal fun ColumnScope.IntervalsCardContent(
    d: RRDimens,
    onLiveIntervalSec: (Int) -> Unit,
    onActionsIntervalSec: (Int) -> Unit,
    prefs: State<UserPrefs>,
    intervalsExpanded: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(d.cardPadding),
        verticalArrangement = Arrangement.spacedBy(d.itemSpacing),
    ) {
        // Header row with a collapse/expand toggle
        Box(modifier = Modifier.fillMaxWidth()) {
            // Leaves 56dp at the end so the title and summary do not run under the Show/Hide
            // button, which is aligned to the centre of the right edge.
            Column(modifier = Modifier.fillMaxWidth().padding(end = 56.dp)) {
                Text("Update intervals", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Live ${prefs.value.liveIntervalSec}s · Actions ${prefs.value.actionsIntervalSec}s",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Clicking flips the caller's flag, which recomposes this card with the sliders shown
            // or hidden.
            OutlinedButton(
                modifier = Modifier.align(Alignment.CenterEnd),
                onClick = { intervalsExpanded.value = !intervalsExpanded.value },
            ) {
                Text(if (intervalsExpanded.value) "Hide" else "Show")
            }
        }
        // When the card is collapsed, only the header row is composed.
        if (intervalsExpanded.value) {
            Text(
                "Controls background refresh for Live and Actions. Range: 4–60 seconds.",
                style = MaterialTheme.typography.bodySmall,
            )

            Text("Live: ${prefs.value.liveIntervalSec}s", style = MaterialTheme.typography.titleMedium)
            // The thumb position comes from prefs, so it moves only once prefs holds the new
            // value. With steps = 55, the range 4 to 60 splits into 56 one-second gaps, giving the
            // 57 whole values 4 through 60. roundToInt turns the snapped float, such as 17.0, into
            // the Int 17.
            Slider(
                value = prefs.value.liveIntervalSec.toFloat(),
                onValueChange = { onLiveIntervalSec(it.roundToInt()) },
                valueRange = 4f..60f,
                steps = 55,
            )

            Text("Actions: ${prefs.value.actionsIntervalSec}s", style = MaterialTheme.typography.titleMedium)
            // Same setup as the Live slider, but it reads actionsIntervalSec and reports to
            // onActionsIntervalSec.
            Slider(
                value = prefs.value.actionsIntervalSec.toFloat(),
                onValueChange = { onActionsIntervalSec(it.roundToInt()) },
                valueRange = 4f..60f,
                steps = 55,
            )
        }
    }
}
