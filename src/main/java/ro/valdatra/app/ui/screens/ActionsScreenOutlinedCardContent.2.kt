package ro.valdatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ro.valdatra.app.data.net.ElementDto
import ro.valdatra.app.data.net.IoDto
import ro.valdatra.app.data.net.ZoneDto
import ro.valdatra.app.ui.ActionsViewModel
import ro.valdatra.app.ui.RRDimens

/**
 * Card body for [ActionsScreen] (Compose `content` lambda).
 */
internal class ActionsScreenOutlinedCardContent(
    private val dimens: RRDimens,
    private val filteredZones: List<ZoneDto>,
    private val filteredElements: List<ElementDto>,
    private val filteredIos: List<IoDto>,
    private val segmentState: MutableState<ActionsSegment>,
    private val vm: ActionsViewModel,
    private val lineTextState: MutableState<String>,
    private val elementTextState: MutableState<String>,
    private val ioNrTextState: MutableState<String>,
    private val dirState: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

        // Padding sits on the LazyColumn itself, so rows scroll inside the padded area. spacedBy
        // also puts itemSpacing between the header, the empty message and the trailing spacer.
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
