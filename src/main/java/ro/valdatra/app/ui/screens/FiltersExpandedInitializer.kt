/*
 * Function object that makes a new mutable Compose Boolean state, starting at false, on each call.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object FiltersExpandedInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
