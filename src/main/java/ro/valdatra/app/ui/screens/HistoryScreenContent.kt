/*
 * Renders a history panel body inside a column. When no events are loaded it shows a status line,
 * plus a spinner while loading. Otherwise it shows a lazy list of event rows. Every branch reads
 * the same HistoryUiState through the State, so recomposition follows changes to events, loading
 * and nextBeforeId. The list body comes from historyEventsContent, which also adds a paging button
 * that calls the view model's loadMore.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import ro.valdatra.app.ui.HistoryUiState
import ro.valdatra.app.ui.HistoryViewModel
import ro.valdatra.app.ui.LocalRRDimens

internal class HistoryScreenContent(
    private val state: State<HistoryUiState>,
    private val fmtTs: DateTimeFormatter,
    private val vm: HistoryViewModel,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // An empty list with loading true and an empty result after filtering both take this
        // branch and differ only in the text and spinner below.
        if (state.value.events.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(LocalRRDimens.current.cardPadding),
                verticalArrangement = Arrangement.spacedBy(LocalRRDimens.current.itemSpacing),
            ) {
                Text(
                    if (state.value.loading) {
                        "Loading\u2026"
                    } else {
                        "No events for selected filters"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (state.value.loading) {
                    CircularProgressIndicator(modifier = Modifier.padding(top = 6.dp))
                }
            }
        } else {
            // Rows are keyed by event id, so appending an older page keeps the identity of
            // existing rows; a repeated id would make the lazy list throw.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(LocalRRDimens.current.itemSpacing),
                content = historyEventsContent(state, fmtTs, vm),
            )
        }
    }
}

/**
 * One row per loaded event, then "Load more" while the server reports an older page.
 */
private fun historyEventsContent(
    state: State<HistoryUiState>,
    fmtTs: DateTimeFormatter,
    vm: HistoryViewModel,
): LazyListScope.() -> Unit = {
    items(state.value.events, key = { it.id }) { e -> HistoryEventRow(e, fmtTs) }
    if (state.value.nextBeforeId != null) {
        // This button appears only while nextBeforeId is non-null, so once the server reports no
        // older page the list ends at the last row.
        item { TextButton(onClick = { vm.loadMore() }) { Text("Load more") } }
    }
}
