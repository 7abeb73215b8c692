/*
 * For each UserPrefs value, passes the stored panel id to ensureSelectedPanelOrPickFirst, then
 * applies the demo flag and interval; the demo step waits for the first.
 */
package ro.valdatra.app.data

import kotlinx.coroutines.flow.FlowCollector

internal class UserPrefsCollector(
    private val repository: ValdaTraRepository,
) : FlowCollector<UserPrefs> {
    override suspend fun emit(value: UserPrefs) {
        repository.ensureSelectedPanelOrPickFirst(value.selectedPanelId)
        repository.configureDemoGenerator(value.demoEnabled, value.demoIntervalSec)
    }
}
