/*
 * Builds the scrollable list body for the actions screen from whichever segment is selected:
 * zones, elements or IO. The chosen segment gets a header item, followed by either a single
 * empty-state message or one keyed row per filtered entry. An 80 dp spacer is always appended
 * last. The filtered lists are fixed when the object is built, while the segment and the screen's
 * input fields are passed as shared MutableState holders that the rows receive.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.valdatra.app.data.net.ElementDto
import ro.valdatra.app.data.net.IoDto
import ro.valdatra.app.data.net.ZoneDto
import ro.valdatra.app.ui.ActionsViewModel

/**
 * Segment-specific list content for [ActionsScreen].
 */
internal class ActionsScreenLazyListContent(
    private val filteredZones: List<ZoneDto>,
    private val filteredElements: List<ElementDto>,
    private val filteredIos: List<IoDto>,
    private val segmentState: MutableState<ActionsSegment>,
    private val vm: ActionsViewModel,
    private val lineTextState: MutableState<String>,
    private val elementTextState: MutableState<String>,
    private val ioNrTextState: MutableState<String>,
    private val dirState: MutableState<String?>,
) : (LazyListScope) -> Unit {
    /**
     * segmentState.value is read once per call, so each build emits the items of exactly one
     * segment, plus the trailing spacer.
     */
    override fun invoke(listScope: LazyListScope) {
        when (segmentState.value) {
        ActionsSegment.ZONES -> {
            // ── Zones ──
            listScope.item { zonesHeader(filteredZones) }

            // An empty filtered list gets one placeholder text item instead of rows, so the header
            // still shows above it.
            if (filteredZones.isEmpty()) {
                listScope.item { Body("Nu există zone.") }
            } else {
                // Each row is keyed by zoneKey; lazy lists require unique keys, so two zones
                // producing the same key would fail at runtime. contentType is null for every row.
                listScope.items(
                    count = filteredZones.size,
                    key = { idx -> zoneKey(filteredZones[idx]) },
                    contentType = { null },
                    itemContent = zoneItemContent(filteredZones, vm)
                )
            }
        }
        ActionsSegment.ELEMENTS -> {
            // ── Elements ──
            listScope.item { elementsHeader(filteredElements) }

            if (filteredElements.isEmpty()) {
                listScope.item { Body("Nu există elemente.") }
            } else {
                // Both count and the index-based key read filteredElements, so rows and keys
                // always come from the same list.
                listScope.items(
                    count = filteredElements.size,
                    key = { idx -> elementKey(filteredElements[idx]) },
                    contentType = { null }
                ) { idx ->
                    val e = filteredElements[idx]
                    // onEnable and onDisable call the same elementAction helper and differ only in
                    // the trailing argument, 1 versus 2.
                    ElementRow(
                        element = e,
                        onClick = remember(lineTextState, e, elementTextState) {
                            elementClick(e, lineTextState, elementTextState)
                        },
                        onEnable = elementAction(vm, e, 1),
                        onDisable = elementAction(vm, e, 2),
                    )
                }
            }
        }
        ActionsSegment.IOS -> {
            // ── IO ──
            listScope.item { iosHeader(filteredIos) }

            if (filteredIos.isEmpty()) {
                listScope.item { Body("Nu există IO.") }
            } else {
                // IO rows receive all four input state holders, including the nullable direction,
                // so the row factory can read or set them.
                listScope.items(
                    count = filteredIos.size,
                    key = { idx -> ioKey(filteredIos[idx]) },
                    contentType = { null },
                    itemContent = ioItemContent(
                        filteredIos,
                        lineTextState,
                        elementTextState,
                        ioNrTextState,
                        dirState,
                        vm)
                )
            }
        }
        }

        // spacer pentru scroll
        listScope.item { Spacer(Modifier.height(80.dp)) }
    }
}
