package ro.valdatra.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ro.valdatra.app.data.net.ElementDto
import ro.valdatra.app.data.net.IoDto
import ro.valdatra.app.data.net.ZoneDto
import ro.valdatra.app.ui.ActionsViewModel
import ro.valdatra.app.ui.components.FlagPill
import ro.valdatra.app.ui.components.PillKind

@Composable
internal fun zonesHeader(list: List<ZoneDto>) = Header("Zones (${list.size})")

@Composable
internal fun elementsHeader(list: List<ElementDto>) = Header("Elements (${list.size})")

@Composable
internal fun iosHeader(list: List<IoDto>) = Header("I/O (${list.size})")

@Composable
private fun Header(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun Body(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

// Keys identify one zone, element or IO; ActionsScreen drops repeats with distinctBy on the same
// keys, so a key never appears twice in a list.
internal fun zoneKey(zone: ZoneDto): Any = "zone:${zone.zoneNo}"

internal fun elementKey(element: ElementDto): Any = "element:${element.lineNo}:${element.elementNo}"

internal fun ioKey(io: IoDto): Any =
    "io:${io.direction.lowercase()}:${io.ioAddr}:${io.parentLineNo}:${io.parentElementNo}:${io.ioNr}"

internal fun zoneItemContent(
    zones: List<ZoneDto>,
    vm: ActionsViewModel,
): @Composable LazyItemScope.(index: Int) -> Unit = { idx ->
    val z = zones[idx]
    ActionRow(
        title = "Zone ${z.zoneNo}",
        subtitle = z.description,
        state = z.state,
        disabled = z.disabled,
        onEnable = { vm.enableZone(z.zoneNo) },
        onDisable = { vm.disableZone(z.zoneNo) },
    )
}

/**
 * A click puts the IO's line, element, number and direction into the filter fields.
 */
internal fun ioItemContent(
    ios: List<IoDto>,
    lineText: MutableState<String>,
    elementText: MutableState<String>,
    ioNrText: MutableState<String>,
    dirState: MutableState<String?>,
    vm: ActionsViewModel,
): @Composable LazyItemScope.(index: Int) -> Unit = { idx ->
    val io = ios[idx]
    val line = io.parentLineNo ?: io.lineNo
    ActionRow(
        title = "${io.direction.ifBlank { "IO" }} ${io.ioNr ?: io.ioAddr}" +
            if (io.parentElementNo != null) " \u00b7 L$line / E${io.parentElementNo}" else "",
        subtitle = listOfNotNull(io.name, io.parentName, io.zoneNo?.let { "Z$it" }).joinToString(" \u00b7 "),
        state = io.state,
        disabled = io.state.equals("disabled", ignoreCase = true),
        onEnable = { vm.enableIo(io) },
        onDisable = { vm.disableIo(io) },
        onClick = {
            lineText.value = line.toString()
            elementText.value = io.parentElementNo?.toString().orEmpty()
            ioNrText.value = io.ioNr?.toString().orEmpty()
            dirState.value = io.direction.lowercase().takeIf { it.isNotBlank() }
        },
    )
}

/**
 * onEnable enables the element and onDisable disables it; only the one that applies is offered.
 */
@Composable
internal fun ElementRow(
    element: ElementDto,
    onClick: () -> Unit,
    onEnable: () -> Unit,
    onDisable: () -> Unit,
) {
    ActionRow(
        title = "L${element.lineNo} / E${element.elementNo}",
        subtitle = listOfNotNull(element.description, element.typeName, element.zoneNo?.let { "Z$it" })
            .joinToString(" \u00b7 "),
        state = element.state,
        disabled = element.state.equals("disabled", ignoreCase = true),
        onEnable = onEnable,
        onDisable = onDisable,
        onClick = onClick,
    )
}

/**
 * Puts the element's line and element number into the filter fields.
 */
internal fun elementClick(
    e: ElementDto,
    lineTextState: MutableState<String>,
    elementTextState: MutableState<String>,
): () -> Unit = {
    lineTextState.value = e.lineNo.toString()
    elementTextState.value = e.elementNo.toString()
}

/**
 * n = 1 enables the element, n = 2 disables it.
 */
internal fun elementAction(vm: ActionsViewModel, e: ElementDto, n: Int): () -> Unit = {
    if (n == 1) vm.enableElement(e.lineNo, e.elementNo) else vm.disableElement(e.lineNo, e.elementNo)
}

/**
 * The state is matched case-insensitively; any state not listed gets the Neutral pill.
 */
private fun pillKindForState(state: String): PillKind =
    when (state.lowercase()) {
        "prealarm", "fire", "alarm" -> PillKind.Danger
        "test", "fault", "disabled" -> PillKind.Warning
        "active", "on" -> PillKind.Amber
        "normal" -> PillKind.Success
        else -> PillKind.Neutral
    }

/**
 * One zone, element or IO: identity, state pill and Enable (when disabled) or Disable.
 */
@Composable
private fun ActionRow(
    title: String,
    subtitle: String?,
    state: String,
    disabled: Boolean,
    onEnable: () -> Unit,
    onDisable: () -> Unit,
    onClick: (() -> Unit)? = null,
) {
    Card(
        modifier = if (onClick != null) Modifier.fillMaxWidth().clickable(onClick = onClick) else Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            FlagPill(state.ifBlank { "?" }.uppercase(), pillKindForState(state))
            if (disabled) {
                TextButton(onClick = onEnable) { Text("Enable") }
            } else {
                TextButton(onClick = onDisable) { Text("Disable") }
            }
        }
    }
}
