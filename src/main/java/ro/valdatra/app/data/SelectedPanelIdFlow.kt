/*
 * Maps each UserPrefs value from the source to its selectedPanelId, emitting once per value,
 * repeats included.
 */
package ro.valdatra.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedPanelIdFlow(private val source: Flow<UserPrefs>) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        source.collect { prefs -> collector.emit(prefs.selectedPanelId) }
    }
}
