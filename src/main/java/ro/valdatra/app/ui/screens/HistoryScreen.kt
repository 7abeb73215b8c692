/*
 * Shows one panel's event history as a collapsible filter card, an optional error line and an
 * outlined card holding the list. Filter edits go to a HistoryViewModel made for this panel. The
 * two date dialogs write the picked millis into it, and Apply calls refresh and collapses the
 * card. The list body comes from HistoryScreenContent, which gets the collected State holder.
 * HistoryEventRow draws a single event: a timestamp in the device zone with an optional panel
 * reference, a message, a detail line, and a pill coloured from the event kind.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import ro.valdatra.app.data.AuthRepository
import ro.valdatra.app.data.net.HistoryEventDto
import ro.valdatra.app.ui.HistoryKind
import ro.valdatra.app.ui.HistoryViewModel
import ro.valdatra.app.ui.HistoryViewModelFactory
import ro.valdatra.app.ui.LocalRRDimens
import ro.valdatra.app.ui.components.FlagPill
import ro.valdatra.app.ui.components.PillKind
import ro.valdatra.app.ui.components.RRScreen

/**
 * Entry composable for one panel's history. It owns only UI-local state (dialog visibility and
 * whether the filter card is expanded); filters, results and errors live in the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    panelId: Long,
    authRepo: AuthRepository,
) {
    // The key makes a separate view model per panel in the same store. Without it, opening another
    // panel would reuse the first instance, because the factory, and so its panelId, is only used
    // when the instance is created.
    val vm: HistoryViewModel = viewModel(
        key = "history-$panelId",
        factory = HistoryViewModelFactory(authRepo, panelId),
    )
    // The State object is kept as well as its delegated value, so the list content can be handed
    // the holder itself and do its own reads.
    val stateHolder = vm.state.collectAsState()
    val state by stateHolder

    // Remembered so the system zone is looked up once per composition, not on every recomposition.
    val zone = remember { ZoneId.systemDefault() }
    // The zone is required because an Instant has no calendar fields of its own. Formatting it
    // without a zone throws. The picker's dates are UTC midnights, so they are shown in UTC.
    val fmtDate = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC) }
    // Event timestamps are real instants, so unlike the filter dates they are shown in the
    // device's zone.
    val fmtTs = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone) }

    // Visibility flags for the two date dialogs. They are plain remember, so an open dialog is not
    // restored after recreation.
    val pickFrom = remember { mutableStateOf(false) }
    val pickTo = remember { mutableStateOf(false) }

    // Keyed on panelId, so switching panels starts from a fresh initial value instead of the
    // previous panel's expanded state.
    val filtersExpanded = rememberSaveable(panelId, init = FiltersExpandedState)

    if (pickFrom.value) {
        // Because this sits inside the if, the picker state leaves composition when the dialog
        // closes. Each opening therefore starts again from the current filter value.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = state.filters.fromMs)
        DatePickerDialog(
            onDismissRequest = { pickFrom.value = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.setFromMs(pickerState.selectedDateMillis)
                    pickFrom.value = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { pickFrom.value = false }) { Text("Cancel") } },
        ) {
            DatePicker(state = pickerState)
        }
    }
    if (pickTo.value) {
        // Mirrors the From dialog but reads and writes the upper bound.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = state.filters.toMs)
        DatePickerDialog(
            onDismissRequest = { pickTo.value = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.setToMs(pickerState.selectedDateMillis)
                    pickTo.value = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { pickTo.value = false }) { Text("Cancel") } },
        ) {
            DatePicker(state = pickerState)
        }
    }

    RRScreen(scrollable = false) {
        // Apply is the only callback here that calls refresh. The chip, date and clear callbacks
        // only edit the filter values held in the view model.
        FiltersCard(
            expanded = filtersExpanded.value,
            onExpandedChange = { filtersExpanded.value = it },
            selected = state.filters.kinds,
            fromMs = state.filters.fromMs,
            toMs = state.filters.toMs,
            fmtDate = fmtDate,
            onToggle = { vm.toggleKind(it) },
            onPickFrom = { pickFrom.value = true },
            onPickTo = { pickTo.value = true },
            onClearDates = { vm.clearDates() },
            onApply = {
                vm.refresh()
                filtersExpanded.value = false
            },
        )

        // Shown only while the state carries an error; a null error takes no space.
        state.error?.let { err ->
            Text("⚠ $err", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        OutlinedCard(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            // The remember keys are the holder, the formatter and the view model, not the state
            // value. The built content is therefore reused across state emissions and rebuilt only
            // if one of those three objects changes. It is then invoked with this card's column
            // scope as receiver.
            remember(stateHolder, fmtTs, vm) { HistoryScreenContent(stateHolder, fmtTs, vm) }.invoke(this)
        }
    }
}

/**
 * Stateless filter card: every value comes in as a parameter and every change goes out through a
 * callback, so the caller decides when filters take effect.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun FiltersCard(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    selected: Set<HistoryKind>,
    fromMs: Long?,
    toMs: Long?,
    fmtDate: DateTimeFormatter,
    onToggle: (HistoryKind) -> Unit,
    onPickFrom: () -> Unit,
    onPickTo: () -> Unit,
    onClearDates: () -> Unit,
    onApply: () -> Unit,
) {
    val d = LocalRRDimens.current
    // The full set of kinds, built once, used to detect the "everything selected" case.
    val allKinds = remember { HistoryKind.values().toSet() }
    // An empty set reads "None" and a full set reads "All". Otherwise the labels are sorted
    // alphabetically, so the order in which chips were toggled does not change the text.
    val typesSummary =
        when {
            selected.isEmpty() -> "None"
            selected.containsAll(allKinds) -> "All"
            else ->
                selected
                    .toList()
                    .sortedBy { it.label }
                    .joinToString(", ") { it.label }
        }
    // Each bound is formatted with the UTC date formatter, and a null bound becomes "Any". For
    // example, fromMs = 0 with toMs = null gives "1970-01-01 → Any".
    val range =
        run {
            val from = fromMs?.let { fmtDate.format(Instant.ofEpochMilli(it)) } ?: "Any"
            val to = toMs?.let { fmtDate.format(Instant.ofEpochMilli(it)) } ?: "Any"
            "$from → $to"
        }

    OutlinedCard(
        colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        // The collapsed card uses a fixed 8.dp gap so its two summary lines sit tighter than the
        // expanded layout.
        Column(
            modifier = Modifier.padding(d.cardPadding),
            verticalArrangement = Arrangement.spacedBy(if (expanded) d.itemSpacing else 8.dp),
        ) {
            // The title and the button row are aligned to opposite ends inside one full-width box,
            // so the buttons stay at the right edge whatever the title's width.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Text(
                    "Filters",
                    modifier = Modifier.align(Alignment.CenterStart),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Row(modifier = Modifier.align(Alignment.CenterEnd), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (expanded) {
                        // Apply is offered only while expanded, since the filters can only be
                        // edited in that mode.
                        TextButton(onClick = onApply) { Text("Apply") }
                    }
                    // Flips the expanded flag through the caller. The glyph shows the current
                    // mode, not the action.
                    IconButton(onClick = { onExpandedChange(!expanded) }) {
                        Text(
                            text = if (expanded) "∨" else ">",
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }

            // The collapsed mode shows one-line summaries only. Each is cut with an ellipsis so a
            // long type list cannot grow the card.
            if (!expanded) {
                Text(
                    "Types: $typesSummary",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "Range: $range",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Leaves the column lambda early, so neither the chips nor the date buttons are
                // composed while collapsed.
                return@Column
            }

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Chips follow the enum's declaration order, unlike the summary, which sorts by
                // label.
                HistoryKind.values().forEach { k ->
                    FilterChip(
                        selected = k in selected,
                        onClick = { onToggle(k) },
                        label = { Text(k.label) },
                    )
                }
            }

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Uses the same UTC formatting and "Any" fallback as the collapsed range summary.
                TextButton(onClick = onPickFrom) { Text("From: ${fromMs?.let { fmtDate.format(Instant.ofEpochMilli(it)) } ?: "Any"}") }
                TextButton(onClick = onPickTo) { Text("To: ${toMs?.let { fmtDate.format(Instant.ofEpochMilli(it)) } ?: "Any"}") }
                // Clears both bounds at once through the view model; the bounds have no separate
                // reset.
                IconButton(onClick = onClearDates) { Text("⟲") }
            }
        }
    }
}

/**
 * Maps the event kind, ignoring case, to a pill colour. For example "FIRE" becomes Danger and
 * "Service" becomes Warning. Any kind not listed, including an empty one, falls back to Neutral.
 */
private fun pillKindForHistory(e: HistoryEventDto): PillKind =
    when (e.kind.lowercase()) {
        "prealarm", "fire", "alarm" -> PillKind.Danger
        "test", "fault", "disabled", "disable", "service" -> PillKind.Warning
        "active", "on" -> PillKind.Amber
        "enable" -> PillKind.Success
        else -> PillKind.Neutral
    }

/**
 * Draws one event as a flat card with a text column on the left and the kind pill on the right.
 */
@Composable
internal fun HistoryEventRow(e: HistoryEventDto, fmtTs: DateTimeFormatter) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the text column take all width left after the pill, so long text
            // wraps or ellipsizes instead of pushing the pill off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Interpreted with the device-zone formatter passed in by the caller.
                val ts = fmtTs.format(Instant.ofEpochMilli(e.tsMs))
                // Panel reference: loop/address, IO address and zone, when present
                val refParts =
                    buildList {
                        if (e.lineNo != null && e.addrNo != null) {
                            add("L${e.lineNo} / E${e.addrNo}")
                        } else if (e.lineNo != null) {
                            add("Line ${e.lineNo}")
                        }
                        if (e.ioAddr != null) add("IO ${e.ioAddr}")
                        if (e.zoneNo != null) add("Z${e.zoneNo}")
                    }
                // For example, a timestamp plus lineNo 2, addrNo 5 and zoneNo 7 gives "<ts> · L2 /
                // E5 · Z7". With no reference fields only the timestamp is shown.
                Text(
                    ts + if (refParts.isNotEmpty()) " · " + refParts.joinToString(" · ") else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // A null or whitespace-only text falls back to a generated line built from the
                // entity type and the new state, or the severity when the new state is null.
                val msg =
                    (e.text ?: "").trim().ifBlank { "Event (${e.entityType}): ${e.newState ?: e.severity}" }
                Text(
                    msg,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )

                // Blank or null parts are skipped before joining. For example, category "X", no
                // source, oldState "a" and newState "b" give "X · old=a · new=b".
                val details =
                    listOfNotNull(
                        e.category.takeIf { it.isNotBlank() },
                        e.source?.takeIf { it.isNotBlank() },
                        e.oldState?.takeIf { it.isNotBlank() }?.let { "old=$it" },
                        e.newState?.takeIf { it.isNotBlank() }?.let { "new=$it" },
                    ).joinToString(" · ")
                // Omitted entirely when every part was skipped, so the row does not keep an empty
                // line.
                if (details.isNotBlank()) {
                    Text(
                        details,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The pill shows the kind upper-cased, while its colour comes from the same kind read
            // case-insensitively.
            FlagPill(e.kind.uppercase(), pillKindForHistory(e))
        }
    }
}
