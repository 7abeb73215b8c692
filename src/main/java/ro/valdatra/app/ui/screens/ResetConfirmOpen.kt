/*
 * Callable that sets the shared showResetConfirm state to true, opening the reset confirmation.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.runtime.MutableState

class ResetConfirmOpen(
    private val showResetConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showResetConfirm.value = true
    }
}
