/*
 * Stateless singleton factory: every call creates a new, separate Compose Boolean state starting
 * at false.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object FiltersExpandedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
