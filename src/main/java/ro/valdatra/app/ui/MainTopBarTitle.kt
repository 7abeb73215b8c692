/*
 * Lays out the top bar title area in one full-width Box. The left side holds a one-line title and
 * an optional one-line subtitle. The right side shows the current destination's label, but only
 * for the four listed top-level routes and only when no back button is shown.
 */
package ro.valdatra.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun MainTopBarTitle(
    route: String?,
    showBack: Boolean,
    panelTitleText: String,
    panelSubtitleText: String,
) {
  Box(modifier = Modifier.fillMaxWidth()) {
    Column(
      modifier = Modifier
        .align(Alignment.CenterStart)
        .padding(end = 72.dp)
    ) {
      Text(text = panelTitleText, style = MaterialTheme.typography.titleMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
      // Whitespace-only subtitles are skipped as well as empty ones.
      if (!panelSubtitleText.isBlank()) {
        Text(text = panelSubtitleText, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
      }
    }
    // Label of the current top-level destination, shown on the right when there is no back button
    val topRightLabel: String? = when (route) {
      // For example, Dest.History.route gives Dest.History.label; any other route, including null,
      // gives null and no label.
      Dest.Live.route -> Dest.Live.label
      Dest.History.route -> Dest.History.label
      Dest.Actions.route -> Dest.Actions.label
      Dest.Settings.route -> Dest.Settings.label
      else -> null
    }
    if (!showBack && topRightLabel != null) {
      Text(
        text = topRightLabel,
        modifier = Modifier.align(Alignment.CenterEnd),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge
      )
    }
  }
}
