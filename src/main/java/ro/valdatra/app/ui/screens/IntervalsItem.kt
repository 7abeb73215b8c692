/*
 * Wraps the interval settings in an outlined card as one item of a lazy list, and passes its
 * captured callbacks, preferences state and expansion flag straight to IntervalsCardContent.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ro.valdatra.app.data.UserPrefs
import ro.valdatra.app.ui.RRDimens

/**
 * intervalsExpanded is a MutableState owned by the caller, so the expanded state survives even
 * though the list builds a fresh holder each time the item is composed.
 */
internal class IntervalsItem(
    private val d: RRDimens,
    private val onLiveIntervalSec: (Int) -> Unit,
    private val onActionsIntervalSec: (Int) -> Unit,
    private val prefs: State<UserPrefs>,
    private val intervalsExpanded: MutableState<Boolean>
) {
    @Composable
    fun Content(scope: LazyItemScope) {
      OutlinedCard {
                IntervalsCardContent(
                    d = d,
                    onLiveIntervalSec = onLiveIntervalSec,
                    onActionsIntervalSec = onActionsIntervalSec,
                    prefs = prefs,
                    intervalsExpanded = intervalsExpanded
                )
            }
    }
}
