package ro.valdatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ro.valdatra.app.ui.ActionsViewModel
import ro.valdatra.app.ui.LocalRRDimens
import ro.valdatra.app.ui.components.RRScreen

@Composable
fun ActionsScreen(vm: ActionsViewModel) {
    val state by vm.state.collectAsState()
    val d = LocalRRDimens.current

    // Keyed on vm, so another panel starts with empty filters.
    val filtersExpanded = rememberSaveable(vm) { mutableStateOf(false) }
    val lineText = rememberSaveable(vm) { mutableStateOf("") }
    val elementText = rememberSaveable(vm) { mutableStateOf("") }
    val ioNrText = rememberSaveable(vm) { mutableStateOf("") }
    val zoneText = rememberSaveable(vm) { mutableStateOf("") }
    val dir = rememberSaveable(vm) { mutableStateOf<String?>(null) }
    val allButNormal = rememberSaveable(vm) { mutableStateOf(false) }
    val stateFilter = rememberSaveable(vm) { mutableStateOf("") }
    val searchText = rememberSaveable(vm) { mutableStateOf("") }
    val segment = rememberSaveable(vm) { mutableStateOf(ActionsSegment.ZONES) }
    val showAckConfirm = remember { mutableStateOf(false) }
    val showResetConfirm = remember { mutableStateOf(false) }

    // Zero and negative numbers mean no filter, as in the view model's setters.
    val lineNo = lineText.value.trim().toIntOrNull()?.takeIf { it > 0 }
    val elementNo = elementText.value.trim().toIntOrNull()?.takeIf { it > 0 }
    val ioNr = ioNrText.value.trim().toIntOrNull()?.takeIf { it > 0 }
    val zoneNo = zoneText.value.trim().toIntOrNull()?.takeIf { it > 0 }
    val dirV = dir.value
    val st = stateFilter.value.trim()
    val abn = allButNormal.value
    val q = searchText.value.trim()

    // The same narrowing goes to the view model, so its polls ask the server for it. Each change
    // restarts the effect, so typing settles before the fetch, which runs only on a real change.
    LaunchedEffect(vm, lineNo, elementNo, ioNr, dirV, zoneNo, st, abn) {
        delay(300)
        val before = vm.state.value.filters
        vm.setLineNo(lineNo)
        vm.setElementNo(elementNo)
        vm.setIoNr(ioNr)
        vm.setIoDirection(dirV)
        vm.setZoneNo(zoneNo)
        vm.setState(st)
        vm.setAllButNormal(abn)
        if (vm.state.value.filters != before) vm.applyFilters()
    }

    fun keep(s: String, vararg texts: String?): Boolean =
        (st.isEmpty() || s.equals(st, ignoreCase = true)) &&
            !(abn && s.equals("normal", ignoreCase = true)) &&
            (q.isEmpty() || s.contains(q, ignoreCase = true) || texts.any { it?.contains(q, ignoreCase = true) == true })

    val filteredZones = state.zones.filter { z ->
        (zoneNo == null || z.zoneNo == zoneNo) && keep(z.state, z.description)
    }.distinctBy(::zoneKey)
    val filteredElements = state.elements.filter { e ->
        (lineNo == null || e.lineNo == lineNo) && (elementNo == null || e.elementNo == elementNo) &&
            (zoneNo == null || e.zoneNo == zoneNo) && keep(e.state, e.description, e.typeName, e.zoneDesc)
    }.distinctBy(::elementKey)
    val filteredIos = state.ios.filter { io ->
        (lineNo == null || (io.parentLineNo ?: io.lineNo) == lineNo) && (elementNo == null || io.parentElementNo == elementNo) &&
            (ioNr == null || io.ioNr == ioNr) && (dirV == null || io.direction.equals(dirV, ignoreCase = true)) &&
            (zoneNo == null || io.zoneNo == zoneNo) && keep(io.state, io.name, io.parentName, io.zoneDesc)
    }.distinctBy(::ioKey)
    val unionStates = (state.zones.map { it.state } + state.elements.map { it.state } + state.ios.map { it.state })
        .filter { it.isNotBlank() }
        .distinct()

    if (showAckConfirm.value) {
        AlertDialog(
            onDismissRequest = AckConfirmDismiss(showAckConfirm),
            confirmButton = { TextButton(onClick = AckConfirmAction(vm, showAckConfirm)) { Text("Confirm") } },
            dismissButton = { TextButton(onClick = AckConfirmDismiss(showAckConfirm)) { Text("Cancel") } },
            title = { Text("Send ACK?") },
            text = { Text("The ACK command will be sent to the panel.") },
        )
    }
    if (showResetConfirm.value) {
        AlertDialog(
            onDismissRequest = ResetConfirmDismiss(showResetConfirm),
            confirmButton = { TextButton(onClick = ResetConfirmAction(vm, showResetConfirm)) { Text("Confirm") } },
            dismissButton = { TextButton(onClick = ResetConfirmDismiss(showResetConfirm)) { Text("Cancel") } },
            title = { Text("Send RESET?") },
            text = { Text("The RESET command will be sent to the panel.") },
        )
    }

    RRScreen(scrollable = false) {
        OutlinedCard(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            ActionsFiltersCardContent(
                d, filtersExpanded, unionStates, vm, lineText, elementText, ioNrText, zoneText, dir, allButNormal, stateFilter, searchText
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (s in ActionsSegment.entries) {
                FilterChip(selected = segment.value == s, onClick = { segment.value = s }, label = { Text(s.label) })
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = AckConfirmOpen(showAckConfirm), enabled = !state.sending) { Text("ACK") }
            OutlinedButton(onClick = ResetConfirmOpen(showResetConfirm), enabled = !state.sending) { Text("RESET") }
            if (state.sending) Text("Sending\u2026", style = MaterialTheme.typography.bodySmall)
        }

        state.error?.let { err ->
            Text("⚠ $err", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        state.cmdError?.let { err ->
            Text("Command failed: $err", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        state.lastCmd?.let { r ->
            Text(
                listOfNotNull(if (r.ok) "Command OK" else "Command not OK", r.cmdId?.let { "cmdId $it" }, r.action)
                    .joinToString(" \u00b7 "),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        OutlinedCard(
            modifier = Modifier.fillMaxWidth().weight(1f),
            colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            ActionsListCardContent(
                d, filteredZones, filteredElements, filteredIos, segment, vm, lineText, elementText, ioNrText, dir
            ).invoke(this)
        }
    }
}
