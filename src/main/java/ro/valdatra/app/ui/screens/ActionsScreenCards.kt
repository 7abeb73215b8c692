/*
 * Builds the Actions screen's filter card and the body of its list card. The filter composable
 * reads and assigns state holders that its caller owns, so typing in a field or tapping a chip
 * changes the caller's state directly and triggers recomposition. The view model is called only
 * through the two clear actions. When collapsed, the card shows two summary lines derived from
 * those same states; when expanded, it shows text fields, direction chips, a switch and state
 * chips. The list card is a class that acts as a composable content lambda, and it hands its
 * filtered lists and states on to ActionsScreenLazyListContent.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import ro.valdatra.app.ui.RRDimens

/**
 * Draws the filter card inside the caller's ColumnScope. Every parameter except d, unionStates and
 * vm is a caller-owned MutableState that this function only reads or overwrites. unionStates
 * supplies the state chip labels, and an empty list hides the whole state section.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.ActionsFiltersCardContent(
    d: RRDimens,
    filtersExpanded: MutableState<Boolean>,
    unionStates: List<String>,
    vm: ActionsViewModel,
    lineText: MutableState<String>,
    elementText: MutableState<String>,
    ioNrText: MutableState<String>,
    zoneText: MutableState<String>,
    dir: MutableState<String?>,
    allButNormal: MutableState<Boolean>,
    stateFilter: MutableState<String>,
    searchText: MutableState<String>
) {
    // Spacing drops to 8 dp while collapsed so the two summary lines sit close together; when
    // expanded it uses the theme's itemSpacing.
    Column(
        modifier = Modifier.padding(d.cardPadding),
        verticalArrangement = Arrangement.spacedBy(if (filtersExpanded.value) d.itemSpacing else 8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A Box rather than a Row lets the title align to the start edge and the button group
        // align to the end edge independently, both vertically centred.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Text(
                text = "Filters",
                modifier = Modifier.align(Alignment.CenterStart),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )

            Row(
                modifier = Modifier.align(Alignment.CenterEnd),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Only offered while the filter editor is expanded.
                if (filtersExpanded.value) {
                    // Resets every filter except the search text, clears the view model's filters
                    // and closes the editor, in that order.
                    TextButton(
                        onClick = {
                            ActionsScreenClearAndCollapseAction(vm, lineText, elementText, ioNrText, zoneText, dir, allButNormal, stateFilter, filtersExpanded)
                        }
                    ) { Text("Clear filters") }
                }

                // Always shown, expanded or not. It also empties the search text, but it leaves
                // the expanded flag as it is.
                IconButton(
                    onClick = {
                        ActionsScreenClearAction(vm, lineText, elementText, ioNrText, zoneText, dir, allButNormal, stateFilter, searchText)
                    }
                ) { Icon(imageVector = Icons.Filled.Clear, contentDescription = "Clear filters") }

                // The icon and its content description both follow the current expanded flag:
                // ExpandLess with "Collapse filters" when open, ExpandMore with "Expand filters"
                // when closed.
                IconButton(
                    onClick = { ActionsScreenToggleExpandedAction(filtersExpanded) }
                ) {
                    Icon(
                        imageVector = if (filtersExpanded.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        contentDescription = if (filtersExpanded.value) "Collapse filters" else "Expand filters"
                    )
                }
            }
        }

        // Summary values are trimmed, and any blank value is shown as "Any", so a field holding
        // only spaces also reads "Any". For example, "  L3 " displays as "L3".
        val lineTxt = lineText.value.trim().ifBlank { "Any" }
        val elTxt = elementText.value.trim().ifBlank { "Any" }
        val ioTxt = ioNrText.value.trim().ifBlank { "Any" }
        val zoneTxt = zoneText.value.trim().ifBlank { "Any" }
        // dir is nullable, so both null and a blank string become "Any". Otherwise the raw value
        // is shown, so a chosen direction appears as "input" or "output" in lower case.
        val dirTxt = dir.value?.trim()?.ifBlank { "Any" } ?: "Any"
        val stTxt = stateFilter.value.trim().ifBlank { "Any" }
        val abnTxt = if (allButNormal.value) "On" else "Off"
        // ifBlank with "" turns a whitespace-only search into an empty string, so the Search
        // segment below is appended only for real text.
        val qTxt = searchText.value.trim().ifBlank { "" }

        // Collapsed view: two single-line summaries in bodySmall, each cut with an ellipsis when
        // it is wider than the card.
        if (!filtersExpanded.value) {
            Text(
                text = "Line: $lineTxt \u00b7 Element: $elTxt \u00b7 IO: $ioTxt \u00b7 Zone: $zoneTxt",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
            // Example: dir "output", a blank state filter, the switch off and search "pump" give
            // "Dir: output · State: Any · All but normal: Off · Search: pump".
            val secondLine = buildString {
                append("Dir: $dirTxt \u00b7 State: $stTxt \u00b7 All but normal: $abnTxt")
                if (qTxt.isNotBlank()) append(" \u00b7 Search: $qTxt")
            }
            Text(
                text = secondLine,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            // The four field boxes wrap onto further rows only when the width runs out, because
            // maxItemsInEachRow is Int.MAX_VALUE. Each box stays between 120 and 200 dp wide.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                maxItemsInEachRow = Int.MAX_VALUE
            ) {
                // The field stores the untrimmed text exactly as typed; trimming happens only when
                // the collapsed summary is built.
                OutlinedTextField(
                    value = lineText.value,
                    onValueChange = { lineText.value = it },
                    modifier = Modifier.widthIn(min = 120.dp, max = 200.dp),
                    textStyle = MaterialTheme.typography.bodySmall,
                    singleLine = true,
                    label = { Text("Line") }
                )

                OutlinedTextField(
                    value = elementText.value,
                    onValueChange = { elementText.value = it },
                    modifier = Modifier.widthIn(min = 120.dp, max = 200.dp),
                    textStyle = MaterialTheme.typography.bodySmall,
                    singleLine = true,
                    label = { Text("Element") }
                )

                OutlinedTextField(
                    value = ioNrText.value,
                    onValueChange = { ioNrText.value = it },
                    modifier = Modifier.widthIn(min = 120.dp, max = 200.dp),
                    textStyle = MaterialTheme.typography.bodySmall,
                    singleLine = true,
                    label = { Text("IO") }
                )

                OutlinedTextField(
                    value = zoneText.value,
                    onValueChange = { zoneText.value = it },
                    modifier = Modifier.widthIn(min = 120.dp, max = 200.dp),
                    textStyle = MaterialTheme.typography.bodySmall,
                    singleLine = true,
                    label = { Text("Zone") }
                )
            }

            // Search spans the full width outside the FlowRow, so it always gets its own row below
            // the four fields.
            OutlinedTextField(
                value = searchText.value,
                onValueChange = { searchText.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodySmall,
                singleLine = true,
                label = { Text("Search") }
            )

            // SpaceBetween pushes the direction chips to the start edge and the switch to the end
            // edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Direction", style = MaterialTheme.typography.bodySmall)
                    // Direction is single-select: null means any direction, otherwise the value is
                    // exactly "input" or "output". Tapping a chip replaces the previous choice.
                    FilterChip(
                        selected = dir.value == null,
                        onClick = { dir.value = null },
                        label = { Text("Any") },
                        modifier = Modifier.height(32.dp)
                    )
                    FilterChip(
                        selected = dir.value == "input",
                        onClick = { dir.value = "input" },
                        label = { Text("Input") },
                        modifier = Modifier.height(32.dp)
                    )
                    FilterChip(
                        selected = dir.value == "output",
                        onClick = { dir.value = "output" },
                        label = { Text("Output") },
                        modifier = Modifier.height(32.dp)
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("All but normal", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.width(8.dp))
                    // The end padding keeps the switch clear of the card edge.
                    Switch(
                        checked = allButNormal.value,
                        onCheckedChange = { allButNormal.value = it },
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }
            }

            // The label and the whole chip row are skipped when no states are available, so
            // stateFilter can only be changed here when unionStates has entries.
            if (unionStates.isNotEmpty()) {
                Text("State", style = MaterialTheme.typography.bodySmall)
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    maxItemsInEachRow = Int.MAX_VALUE
                ) {
                    // "Any" counts as selected whenever stateFilter is blank, including
                    // whitespace-only text, and tapping it stores an empty string.
                    FilterChip(
                        selected = stateFilter.value.isBlank(),
                        onClick = { stateFilter.value = "" },
                        label = { Text("Any") },
                        modifier = Modifier.height(32.dp)
                    )
                    for (s in unionStates) {
                        // Selection compares ignoring case, so a stored "ALARM" highlights a chip
                        // labelled "alarm". Tapping a chip stores that chip's own spelling.
                        FilterChip(
                            selected = stateFilter.value.equals(s, ignoreCase = true),
                            onClick = { stateFilter.value = s },
                            label = { Text(s) },
                            modifier = Modifier.height(32.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Empties every filter field except the search text, clears the view model's filters and collapses
 * the card.
 */
private fun ActionsScreenClearAndCollapseAction(
    vm: ActionsViewModel,
    lineText: MutableState<String>,
    elementText: MutableState<String>,
    ioNrText: MutableState<String>,
    zoneText: MutableState<String>,
    dir: MutableState<String?>,
    allButNormal: MutableState<Boolean>,
    stateFilter: MutableState<String>,
    filtersExpanded: MutableState<Boolean>
) {
    // The local fields are reset before vm.clearFilters(), and the card collapses last. searchText
    // is not a parameter, so the search text survives this action.
    lineText.value = ""
    elementText.value = ""
    ioNrText.value = ""
    zoneText.value = ""
    dir.value = null
    allButNormal.value = false
    stateFilter.value = ""
    vm.clearFilters()
    filtersExpanded.value = false
}

/**
 * Empties every filter field, the search text included, and clears the view model's filters.
 */
private fun ActionsScreenClearAction(
    vm: ActionsViewModel,
    lineText: MutableState<String>,
    elementText: MutableState<String>,
    ioNrText: MutableState<String>,
    zoneText: MutableState<String>,
    dir: MutableState<String?>,
    allButNormal: MutableState<Boolean>,
    stateFilter: MutableState<String>,
    searchText: MutableState<String>
) {
    // Performs the same reset as the collapse action but also empties the search text.
    // filtersExpanded is not a parameter, so the card stays open or closed as it was.
    lineText.value = ""
    elementText.value = ""
    ioNrText.value = ""
    zoneText.value = ""
    dir.value = null
    allButNormal.value = false
    stateFilter.value = ""
    searchText.value = ""
    vm.clearFilters()
}

/**
 * Flips the flag, which switches the card between the summary view and the editor on the next
 * recomposition.
 */
private fun ActionsScreenToggleExpandedAction(filtersExpanded: MutableState<Boolean>) {
    filtersExpanded.value = !filtersExpanded.value
}

/**
 * Card body for [ActionsScreen] (Compose `content` lambda).
 */
internal class ActionsListCardContent(
    private val dimens: RRDimens,
    private val filteredZones: List<ZoneDto>,
    private val filteredElements: List<ElementDto>,
    private val filteredIos: List<IoDto>,
    private val segmentState: MutableState<ActionsSegment>,
    private val vm: ActionsViewModel,
    private val lineTextState: MutableState<String>,
    private val elementTextState: MutableState<String>,
    private val ioNrTextState: MutableState<String>,
    private val dirState: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Because the class implements a composable (ColumnScope) -> Unit, an instance can be passed
     * wherever a card expects a content lambda. cardScope is not used; the list is placed in its
     * own full-width Column instead.
     */
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

        // The list is padded by cardPadding, and items are spaced by itemSpacing. Its items come
        // from ActionsScreenLazyListContent, which receives the filtered zones, elements and IOs
        // together with the segment state, the view model and the line, element, IO and direction
        // states.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(dimens.cardPadding),
            verticalArrangement = Arrangement.spacedBy(dimens.itemSpacing),
            content = ActionsScreenLazyListContent(
                filteredZones,
                filteredElements,
                filteredIos,
                segmentState,
                vm,
                lineTextState,
                elementTextState,
                ioNrTextState,
                dirState,
        )
        )
        }
    }
}
