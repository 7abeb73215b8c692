/*
 * Maps each PillKind to a background and text color pair and draws a small rounded label in them.
 * FlagPill asks pillColors for the pair, gives the first color to the Surface as its fill and the
 * second as its content color, so the Text inside takes the foreground without being told.
 */
package ro.valdatra.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun pillColors(kind: PillKind): Pair<Color, Color> = when (kind) {
    PillKind.Danger -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
    PillKind.Warning -> MaterialTheme.colorScheme.tertiaryContainer to MaterialTheme.colorScheme.onTertiaryContainer
    PillKind.Success -> MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.onPrimaryContainer
    PillKind.Neutral -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    // Amber is the one kind with fixed colors rather than theme roles, so it looks the same in
    // light and dark themes.
    PillKind.Amber -> Color(0xFFFFB300) to Color(0xFF1B1B1B)  // amber background, near-black text
}

@Composable
fun FlagPill(text: String, kind: PillKind, modifier: Modifier = Modifier) {
    val (c, fg) = pillColors(kind)
    Surface(shape = MaterialTheme.shapes.small, color = c, contentColor = fg) {
        // The caller's modifier goes on the Text, not the Surface, with the padding added after
        // it, so modifiers passed in act inside the colored shape.
        Text(
            text,
            modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
